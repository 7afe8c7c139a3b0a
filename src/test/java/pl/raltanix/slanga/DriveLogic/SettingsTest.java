/*
 * Tests the settings screen opened by MainActivity's floating gear button, and the bridge calls
 * that show and hide the gear. The addresses list takes its entries from MainActivity's static
 * addressesKeys and addressesValues, which start fills from /connections.txt. Picking an entry
 * should copy its URL into the url EditTextPreference, into SharedPreferences and into the list
 * value.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.raltanix.slanga.DriveLogic.android.settings.AllSettingsFragment;
import pl.raltanix.slanga.DriveLogic.android.settings.SettingsActivity;

public class SettingsTest extends AppCase {

    private PreferenceFragmentCompat openSettings(MainActivity activity) {
        // The click only starts SettingsActivity; the started intent is then used to build and set
        // it up.
        activity.myFab.performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The preference fragment lives in the R.id.settings container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void gearOpensSettingsWherePickingAnAddressCopiesItsUrl() {
        PreferenceFragmentCompat fragment = openSettings(start());
        assertTrue(fragment instanceof AllSettingsFragment);
        ListPreference addresses = fragment.findPreference("addresses");
        // The list first shows the stored url as its value.
        assertEquals(url, addresses.getValue());

        // The static values are set directly so that the picked URL is among the list's entries.
        MainActivity.addressesValues = new CharSequence[]{url, "http://localhost:8080"};
        // callChangeListener only runs the listener and stores nothing itself, so the asserts
        // below check what the listener writes.
        addresses.callChangeListener("http://localhost:8080");
        assertEquals("http://localhost:8080", ((EditTextPreference) fragment.findPreference("url")).getText());
        assertEquals("http://localhost:8080", prefs().getString("url", null));
        assertEquals("http://localhost:8080", addresses.getValue());
        assertNotNull(fragment.findPreference("interval"));
        assertNotNull(fragment.findPreference("target_image_size_KB"));
    }

    @Test
    public void aUrlMatchingNoEntrySelectsNothing() throws Exception {
        // Each line of connections.txt is "name|url"; this one URL differs from the stored url.
        answers.put("/connections.txt", "Inny|http://localhost:8080\n");
        MainActivity activity = start();
        // The list is fetched in the background, so the test waits until its first key is the
        // fetched name.
        waitFor(() -> MainActivity.addressesKeys[0].equals("Inny"));
        // No entry's URL equals the stored url, so the list has no value.
        assertNull(((ListPreference) openSettings(activity).findPreference("addresses")).getValue());
    }

    @Test
    public void bridgeShowsAndHidesTheGear() {
        MainActivity activity = start();
        activity.HiddenOptions();
        // HiddenOptions gives INVISIBLE, which keeps the gear's space, while hideSettingsButton
        // below gives GONE.
        assertEquals(View.INVISIBLE, activity.myFab.getVisibility());
        activity.ShowOptions();
        assertEquals(View.VISIBLE, activity.myFab.getVisibility());
        activity.hideSettingsButton();
        assertEquals(View.GONE, activity.myFab.getVisibility());
        activity.showSettingsButton();
        assertEquals(View.VISIBLE, activity.myFab.getVisibility());
    }
}
