/*
 * Tests MainActivity's start. On a normal start the page loads with mixed content blocked,
 * permissions are asked for in two steps, and the address list and parameter 4803 are fetched into
 * the app. Reload fetches the parameters again. With no network and GPS off, the start shows its
 * two dialogs and loads no page.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppCase {

    @Test
    public void startLoadsThePageAndFetchesAddressesAndParameters() throws Exception {
        // The test server answers these paths with these bodies: two "name|url" lines, and one
        // parameter, id 4803 with value "350".
        answers.put("/connections.txt", "Lokalny|http://127.0.0.1:8080\nTestowy|http://localhost:8080\n");
        answers.put("/api/Parameter", "[{\"id\":4803,\"value\":\"350\"}]");
        // With storage already granted, the first request is expected to hold only camera and fine
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();

        assertEquals(url, loaded(activity));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.przegladarka.getSettings().getMixedContentMode());
        // One permission request, then background location.
        assertEquals("[android.permission.CAMERA, android.permission.ACCESS_FINE_LOCATION]",
                Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Answering the request with code 123 and empty arrays makes the activity ask for
        // background location next.
        activity.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Addresses arrive in the background; two lines give two entries.
        waitFor(() -> MainActivity.addressesKeys.length == 2);
        assertEquals("http://localhost:8080", MainActivity.addressesValues[1].toString());
        // Parameter 4803's value "350" ends up as the photo size preference, stored as a string.
        waitFor(() -> "350".equals(prefs().getString("target_image_size_KB", null)));
    }

    @Test
    public void reloadFetchesParametersAgain() throws Exception {
        MainActivity activity = start();
        assertNotNull(request("/api/Parameter"));
        activity.Reload();
        assertNotNull(request("/api/Parameter"));
    }

    @Test
    public void withoutNetworkOrGpsTheStartShowsItsDialogs() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = start();

        assertTrue(dialogShows("Brak połączenia"));
        assertTrue(dialogShows("Lokalizacja jest wyłączona, czy chcesz ją włączyć? "));
        // With neither network nor GPS, no page is loaded at all.
        assertNull(loaded(activity));
    }
}
