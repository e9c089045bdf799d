package fr.ixbetro.ariane;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Réglages lus par Prefs et Gps, dans les SharedPreferences par défaut.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
