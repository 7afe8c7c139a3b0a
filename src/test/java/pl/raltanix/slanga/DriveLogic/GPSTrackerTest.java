/*
 * Runs GPSTracker through MainActivity's start and stop calls against the mock backend. It checks
 * the posted JSON fields, the EndTransit post on stop, that one transit's stop leaves the tracker
 * alone while another transit is open, and the no-fix broadcast with its toast and dialog when the
 * GPS is off.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GPSTrackerTest extends AppCase {

    @Test
    public void trackingPostsFixesAndStopSendsTheTransitsEnd() throws Exception {
        MainActivity activity = start();
        activity.StartGPSTracker("7", "V1", "T1", true);
        GPSTracker tracker = runStartedTracker();
        gps.simulateLocation(fix(52.23, 21.01));
        // The simulated fix reaches onLocationChanged, which posts it, only once the main looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();

        String body = request("/api/Localization").getBody().readUtf8();
        // The regex fixes the field order: UserID, VehicleID, TransitID, then Latitude directly
        // followed by Longitude.
        assertTrue(body, body.matches(".*\"UserID\":\"7\".*\"VehicleID\":\"V1\".*\"TransitID\":\"T1\".*"
                + "\"Latitude\":52.23,\"Longitude\":21.01.*"));

        // Reported as running before the stop, which must then start the tracker with EndTransit
        // and also stop it.
        trackerRuns();
        activity.StopGPSTracker("T1");
        Intent end = shadowOf(app).getNextStartedService();
        assertTrue(end.getBooleanExtra("EndTransit", false));
        // The end intent goes to the same tracker instance, so the request below comes from that
        // instance.
        tracker.onStartCommand(end, 0, 2);
        body = request("/api/Localization").getBody().readUtf8();
        assertTrue(body, body.contains("\"TransitID\":\"T1\"") && body.contains("\"EndTransit\":true"));
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopKeepsTheTrackerWhileAnotherTransitRuns() {
        MainActivity activity = start();
        activity.StartGPSTracker("7", "V1", "T1", true);
        activity.StartGPSTracker("7", "V1", "T2", false);
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("StartTransit", true));
        trackerRuns();
        activity.StopGPSTracker("T1");
        // T2 is still open, so stopping T1 must stop no service.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void withGpsOffTheAppShowsNoFixAndOffersTheLocationSettings() {
        ActivityController<MainActivity> controller = launch().setup().pause();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Without StartTransit nothing is sent at start, so only the disabled provider triggers
        // the no-fix broadcast.
        controller.get().StartGPSTracker("7", "V1", "T1", false);
        runStartedTracker();
        // The no-fix broadcast is picked out of all recorded broadcasts by its action.
        Intent noFix = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> GPSTracker.str_receiver.equals(i.getAction())).findFirst().get();

        // Delivered as a device delivers it, with the registering activity as the context.
        BroadcastReceiver receiver = ReflectionHelpers.getField(controller.resume().get(), "broadcastReceiver");
        receiver.onReceive(controller.get(), noFix);
        assertEquals("Nie pobrano lokalizacji", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogShows("Lokalizacja jest wyłączona, czy chcesz ją włączyć? "));
    }
}
