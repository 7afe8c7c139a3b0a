/*
 * Drives MainActivity's bridge calls one at a time through Robolectric shadows: download queuing,
 * dialing, beeping, the device number, history clearing from a background thread, Enter and Back
 * key handling, and teardown of its services and cache. A last check covers TagActivity's layout.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class BridgeTest extends AppCase {

    @Test
    public void saveFileQueuesTheDownloadIntoDownloads() {
        start().saveFile(url + "/cmr.pdf", "cmr.pdf");
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, for the given URL, into a path ending in
        // Download/cmr.pdf.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url + "/cmr.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/cmr.pdf"));
    }

    @Test
    public void smallCallsAndKeys() throws Exception {
        MainActivity activity = start();
        activity.Phone("tel:123456789");
        Intent dial;
        // Skips any other activities the app started until it reaches the dial intent; if there is
        // none, dial is null and the loop throws.
        do dial = shadowOf(activity).getNextStartedActivity(); while (!Intent.ACTION_DIAL.equals(dial.getAction()));
        assertEquals("tel:123456789", dial.getDataString());
        activity.playBeep();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        activity.SendDeviceNR("D-17");
        assertEquals("D-17", activity.DeviceNR);
        // The call completes on a background thread, yet the WebView is untouched until the main
        // looper idles, so the clear must be posted to the main thread.
        CompletableFuture.runAsync(activity::clearHistory).get();
        assertFalse(shadowOf(activity.przegladarka).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.przegladarka).wasClearHistoryCalled());

        shadowOf(activity.przegladarka).setCanGoBack(true);
        // With history available, Enter goes back exactly one page and reports the key as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals(1, shadowOf(activity.przegladarka).getGoBackInvocations());
        // Back asks the page by JavaScript; the activity finishes only when the answer is false
        // and stays on true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(activity.przegladarka).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(activity.przegladarka).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingStopsTheServicesAndEmptiesTheCache() throws Exception {
        // Marks GPSTracker as running before teardown.
        trackerRuns();
        ActivityController<MainActivity> controller = launch().setup();
        controller.get().StartPing("7", "5");
        File cached = new File(controller.get().getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        // Full teardown: afterwards stop intents must exist for all three services, and the cached
        // file must be gone.
        controller.pause().stop().destroy();

        Set<String> stopped = new HashSet<>();
        // Short class names are relative to the package, such as .GPSTracker and
        // .Services.PingHead.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getShortClassName());
        assertTrue(stopped.toString(), stopped.contains(".GPSTracker") && stopped.contains(".Services.PingHead")
                && stopped.contains(".Services.LocalizationHead"));
        assertFalse(cached.exists());
    }

    @Test
    public void tagActivityShowsItsLayout() {
        // setupActivity runs create, start and resume; the content frame must hold exactly one
        // root view from the layout.
        TagActivity tag = Robolectric.setupActivity(TagActivity.class);
        assertEquals(1, ((ViewGroup) tag.findViewById(android.R.id.content)).getChildCount());
    }
}
