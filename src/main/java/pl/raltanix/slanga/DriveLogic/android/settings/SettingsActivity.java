/*
 * Hosts the settings screen: it inflates the settings layout and places a new AllSettingsFragment
 * in its settings container.
 */
package pl.raltanix.slanga.DriveLogic.android.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.raltanix.slanga.DriveLogic.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // This runs on every creation, so a recreated activity replaces any restored fragment with
        // a fresh one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new AllSettingsFragment())
                .commit();
    }
}
