/*
 * Preference fragment that behaves the same as the all-settings screen. It loads pref_general,
 * fills the addresses list from MainActivity's static key and value arrays, and keeps that list in
 * step with the url text preference. Choosing a list entry writes its value into url, and
 * updateSelectedAddress then reselects the entry that matches.
 */
package pl.raltanix.slanga.DriveLogic.android.settings;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Arrays;

import pl.raltanix.slanga.DriveLogic.MainActivity;
import pl.raltanix.slanga.DriveLogic.R;

public class MainTabFragment extends PreferenceFragmentCompat {

    final String ADRESSES_PREF_KEY = "addresses";
    final String URL_PREF_KEY = "url";


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);
        ListPreference listPreference = findPreference(ADRESSES_PREF_KEY);
        listPreference.setEntries(MainActivity.addressesKeys);
        listPreference.setEntryValues(MainActivity.addressesValues);

        updateSelectedAddress();

        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                EditTextPreference urlPreference = findPreference(URL_PREF_KEY);
                urlPreference.setText(newValue.toString());
                updateSelectedAddress();
                // False vetoes the list's own save, so the choice only takes effect once url has
                // been set and updateSelectedAddress runs.
                return false;
            }
        });


    }

    private void updateSelectedAddress() {
        ListPreference listPreference = findPreference(ADRESSES_PREF_KEY);
        EditTextPreference urlPreference = findPreference(URL_PREF_KEY);
        String currentUrl = urlPreference.getText();
        // A hand-typed url that matches no value, or a url with no text at all, leaves the list's
        // previous selection unchanged.
        if (Arrays.asList(MainActivity.addressesValues).contains(currentUrl)) {
            listPreference.setValue(currentUrl);
        }
    }
}
