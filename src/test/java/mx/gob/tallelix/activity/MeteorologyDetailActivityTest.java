package mx.gob.tallelix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mx.gob.tallelix.R;
import mx.gob.tallelix.adapter.model.CardDataItem;
import mx.gob.tallelix.util.UtilApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeteorologyDetailActivityTest {

    @Test
    public void showsTheCardClearsItsCounterAndBackAnswersOk() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("alertCounter:gulf:wind", 3).commit();
        CardDataItem card = new CardDataItem("wind", "Viento", R.drawable.ic_wind, "#00838F");
        card.setIdOcean("gulf");
        card.setAlarmCounter(3);
        card.setLastPublishedDate(1797071400000L);
        // A closed port on this machine: nothing leaves it.
        card.setUrl("http://127.0.0.1:9/alertas/img/gulf/wind.jpg");
        Intent intent = new Intent(context, MeteorologyDetailActivity.class)
                .putExtra(CardDataItem.class.getName(), card)
                .putExtra("ocean_description", "Golfo de México");

        MeteorologyDetailActivity activity = Robolectric.buildActivity(MeteorologyDetailActivity.class, intent).create().get();

        assertEquals("Golfo de México Viento", activity.getSupportActionBar().getTitle());
        TextView description = activity.findViewById(R.id.tvDescription);
        assertTrue(description.getText().toString().endsWith(UtilApp.getDate(1797071400000L, "dd/MM/yyyy HH:mm:ss")));
        assertEquals(0, prefs.getInt("alertCounter:gulf:wind", -1));

        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
