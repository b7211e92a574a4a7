/*
 * Drives the settings screen under Robolectric, from the main activity's menu to the ocean
 * multi-select preference. It checks that the preference's summary lists the chosen oceans, and
 * that a change is both stored in the default shared preferences and re-summarised.
 */
package mx.gob.tallelix.activity;

import android.content.Intent;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mx.gob.tallelix.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void theMenuOpensTheSettingsWhereTheChosenOceansAreStoredAndSummarised() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu click only records the intent it started, so the settings activity has to be
        // built from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsContainer);
        String key = settings.getString(R.string.pref_key_notifications_ocean);
        MultiSelectListPreference oceans = (MultiSelectListPreference) fragment.findPreference(key);
        // With nothing stored yet, the summary names all three oceans.
        assertEquals("Golfo de México, Mar Caribe, Océano Pacífico", oceans.getSummary());

        // What the preference's dialog does when it closes with gulf and pacific checked.
        Set<String> chosen = new HashSet<>(Arrays.asList("gulf", "pacific"));
        // The listener runs first, and setValues runs only if the listener returns true, the same
        // order the dialog follows when it closes. The summary checked below must reflect the new
        // values.
        if (oceans.getOnPreferenceChangeListener().onPreferenceChange(oceans, chosen)) {
            oceans.setValues(chosen);
        }

        assertEquals(chosen, PreferenceManager.getDefaultSharedPreferences(settings).getStringSet(key, null));
        assertEquals("Golfo de México, Océano Pacífico", oceans.getSummary());
    }
}
