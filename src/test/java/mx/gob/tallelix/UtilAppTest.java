package mx.gob.tallelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.gob.tallelix.adapter.model.CardDataItem;
import mx.gob.tallelix.util.UtilApp;

import static mx.gob.tallelix.util.AppConstants.BASE_IMAGE_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The alert counters that the cards and the notifications rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilAppTest {

    private static final String[] OCEANS = {"gulf", "caribean", "pacific"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private static Map<String, String> alert(String ocean, String metereology, String publishedDate) {
        Map<String, String> data = new HashMap<>();
        data.put("ocean", ocean);
        data.put("metereology", metereology);
        data.put("publishedDate", publishedDate);
        return data;
    }

    @Test
    public void anAlertForOneOceanBumpsOnlyItsCounterAndStoresItsDate() {
        prefs.edit().putInt("alertCounter:gulf:wind", 2).commit();

        UtilApp.updateMetereologyKeys(context, alert("gulf", "wind", "1000"));

        assertEquals(3, prefs.getInt("alertCounter:gulf:wind", 0));
        assertEquals(1000L, prefs.getLong("publishedDate:gulf:wind", 0));
        assertEquals(0, prefs.getInt("alertCounter:pacific:wind", 0));
        assertEquals(0, prefs.getInt("alertCounter:gulf:swell", 0));
    }

    @Test
    public void aGeneralAlertBumpsEveryOceanAndItsCardsTakeTheGeneralImages() {
        UtilApp.updateMetereologyKeys(context, alert("general", "swell", "2000"));

        for (String ocean : OCEANS) {
            assertEquals(1, prefs.getInt("alertCounter:" + ocean + ":swell", 0));
        }
        List<CardDataItem> cards = UtilApp.updateMetereologyKeys(context, "pacific", Arrays.asList(
                new CardDataItem("swell", "Oleaje", 0, "#2E7D32"),
                new CardDataItem("wind", "Viento", 0, "#00838F")));
        assertEquals(1, cards.get(0).getAlarmCounter());
        assertEquals(2000L, cards.get(0).getLastPublishedDate());
        assertEquals("general", cards.get(0).getIdOcean());
        assertEquals(BASE_IMAGE_URL + "/general/swell.jpg", cards.get(0).getUrl());
        assertEquals(BASE_IMAGE_URL + "/pacific/wind.jpg", cards.get(1).getUrl());
    }

    @Test
    public void anAlertWithAMissingOrEmptyKeyChangesNothing() {
        Map<String, String> noDate = alert("gulf", "wind", "1000");
        noDate.remove("publishedDate");

        UtilApp.updateMetereologyKeys(context, noDate);
        UtilApp.updateMetereologyKeys(context, alert("gulf", "", "1000"));

        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void resettingGeneralZeroesEveryOcean() {
        UtilApp.updateMetereologyKeys(context, alert("general", "wind", "1"));
        UtilApp.updateMetereologyKeys(context, alert("gulf", "wind", "2"));

        UtilApp.resetAlertCounter(context, "general", "wind");

        for (String ocean : OCEANS) {
            assertEquals(0, prefs.getInt("alertCounter:" + ocean + ":wind", -1));
        }
    }
}
