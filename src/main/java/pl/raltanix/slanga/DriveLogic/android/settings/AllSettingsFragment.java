/*
 * Settings screen where the user picks an address from a fixed list or edits it as free text in
 * the url preference. The list shows MainActivity's static addressesKeys as labels and stores
 * addressesValues as values. Picking an entry copies its value into url, and updateSelectedAddress
 * then moves the list selection to whatever url holds, but only when that text equals one of the
 * values.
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

public class AllSettingsFragment extends PreferenceFragmentCompat {

    final String ADRESSES_PREF_KEY = "addresses";
    final String URL_PREF_KEY = "url";


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);
        // pref_general must define both keys, because findPreference returns null otherwise and
        // the calls below would throw.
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
                // Returning false stops the list from storing newValue itself. The selection is
                // applied instead through setValue in updateSelectedAddress.
                return false;
            }
        });
    }

    private void updateSelectedAddress() {
        ListPreference listPreference = findPreference(ADRESSES_PREF_KEY);
        EditTextPreference urlPreference = findPreference(URL_PREF_KEY);
        String currentUrl = urlPreference.getText();
        if (Arrays.asList(MainActivity.addressesValues).contains(currentUrl)) {
            listPreference.setValue(currentUrl);
        }
    }
}
