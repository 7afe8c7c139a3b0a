package pl.raltanix.slanga.DriveLogic.android.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.raltanix.slanga.DriveLogic.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.settings);
        // The content view is set before super.onCreate, so the settings container exists before
        // the fragment transaction below.
        super.onCreate(savedInstanceState);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new AllSettingsFragment())
                .commit();
    }
}
