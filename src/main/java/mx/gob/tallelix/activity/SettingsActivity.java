package mx.gob.tallelix.activity;

import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.Set;

import mx.gob.tallelix.R;
import mx.gob.tallelix.util.UtilApp;

/**
 * The notification preferences that NetworkService and UtilApp read.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            MultiSelectListPreference oceanPreference = (MultiSelectListPreference) findPreference(getString(R.string.pref_key_notifications_ocean));
            oceanPreference.setOnPreferenceChangeListener(this);
            showOceanSummary(oceanPreference, oceanPreference.getValues());
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            showOceanSummary((MultiSelectListPreference) preference, (Set<String>) newValue);
            return true;
        }

        private void showOceanSummary(MultiSelectListPreference preference, Set<String> values) {
            preference.setSummary(UtilApp.concatSelectedEntries(values, preference.getEntries(), preference.getEntryValues()));
        }
    }
}
