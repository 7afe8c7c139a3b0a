/*
 * Runs the floating LocalizationHead service and drives its button with synthetic touches. It
 * checks the overlay permission request, that a tap starts a single-request GPSTracker when none
 * runs and broadcasts to a running one otherwise, that a second start keeps the same view, and
 * that a longer drag sends nothing.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import pl.raltanix.slanga.DriveLogic.Services.LocalizationHead;

public class LocalizationHeadTest extends AppCase {

    private MainActivity activity;

    private ServiceController<LocalizationHead> runHead() {
        // Overlay drawing is allowed, so RunLocalizationHead starts the service instead of asking
        // for the permission.
        ShadowSettings.setCanDrawOverlays(true);
        activity = start();
        activity.RunLocalizationHead("7");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("7", intent.getStringExtra("UserID"));
        return Robolectric.buildService(LocalizationHead.class, intent).create().startCommand(0, 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void drag(LocalizationHead head, float dx, float dy) {
        View button = head.mLocalizationHeadView.findViewById(R.id.localization_head_profile_iv);
        // The gesture always starts at 10, 110 and lifts where the move ended.
        touch(button, MotionEvent.ACTION_DOWN, 10, 110);
        touch(button, MotionEvent.ACTION_MOVE, 10 + dx, 110 + dy);
        touch(button, MotionEvent.ACTION_UP, 10 + dx, 110 + dy);
    }

    @Test
    public void withoutOverlayPermissionTheAppAsksForIt() {
        start().RunLocalizationHead("7");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aTapWithoutTheTrackerStartsASingleRequestThatPostsOneFix() throws Exception {
        LocalizationHead head = runHead().get();
        // The head runs as a foreground service.
        assertNotNull(shadowOf(head).getLastForegroundNotification());
        // Gives the GPS a last known fix, so the tracker can post at once.
        gps.simulateLocation(fix(52.23, 21.01));

        // A move of 5 by 4 counts as a tap: it starts an activity and a GPSTracker.
        drag(head, 5, 4);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        GPSTracker tracker = runStartedTracker();
        String body = request("/api/Localization").getBody().readUtf8();
        assertTrue(body, body.contains("\"UserID\":\"7\"") && body.contains("\"Latitude\":52.23"));
        // Single-request mode: the tracker stops itself after posting.
        assertTrue(shadowOf(tracker).isStoppedBySelf());

        activity.CloseLocalizationHead();
        assertEquals(LocalizationHead.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aTapWithTheTrackerRunningAsksItForOneFix() throws Exception {
        LocalizationHead head = runHead().get();
        trackerRuns();
        // The created tracker registers its send-once receiver; the tap must reach it by
        // broadcast, which is delivered when the main looper idles.
        Robolectric.buildService(GPSTracker.class).create();
        gps.simulateLocation(fix(52.23, 21.01));

        drag(head, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(request("/api/Localization"));
    }

    @Test
    public void aDragOverSevenPixelsMovesTheButtonAndSendsNothing() {
        ServiceController<LocalizationHead> controller = runHead();
        View button = controller.get().mLocalizationHeadView;
        // A second start command must reuse the existing view rather than add another.
        LocalizationHead head = controller.startCommand(0, 2).get();
        assertSame(button, head.mLocalizationHeadView);
        // 8 pixels on one axis is a drag: no service and no activity may start.
        drag(head, 8, 0);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
