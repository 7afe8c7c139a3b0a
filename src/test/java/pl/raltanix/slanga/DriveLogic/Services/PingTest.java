/*
 * Tests the PingHead service that the page's StartPing bridge call starts. The service posts the
 * employee ID as JSON to /api/Login/Ping straight away, then again after each interval on the main
 * looper. A non-numeric interval falls back to one minute, StopPing stops the service, and with no
 * stored url the ping goes to the address the page loaded.
 */
package pl.raltanix.slanga.DriveLogic.Services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import pl.raltanix.slanga.DriveLogic.AppCase;
import pl.raltanix.slanga.DriveLogic.MainActivity;

public class PingTest extends AppCase {

    /**
     * Catches the service intent that StartPing sent and runs onStartCommand on a freshly built
     * PingHead. It then idles the main looper so the first posted ping runs, and returns the
     * restart mode.
     */
    private int startPing(MainActivity activity, String minutes) {
        activity.StartPing("7", minutes);
        Intent intent = shadowOf(app).getNextStartedService();
        int restart = Robolectric.buildService(PingHead.class, intent).create().get().onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return restart;
    }

    @Test
    public void startPingPostsTheEmployeeAtOnceAndStopPingStopsIt() throws Exception {
        MainActivity activity = start();
        assertEquals(Service.START_REDELIVER_INTENT, startPing(activity, "5"));
        RecordedRequest ping = request("/api/Login/Ping");
        assertEquals("POST", ping.getMethod());
        // The employee ID passed as the string "7" is sent as the JSON number 7.
        assertEquals("{\"EmployeeID\":7}", ping.getBody().readUtf8());

        activity.StopPing();
        assertEquals(PingHead.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aBadIntervalFallsBackToOneMinute() throws Exception {
        // "co 5 minut" is not a number, so the interval should fall back to one minute.
        startPing(start(), "co 5 minut");
        assertNotNull(request("/api/Login/Ping"));
        // At 59 seconds of looper time no second ping may arrive, checked with a 300 ms real-time
        // wait; one more second brings it, so the interval is 60 s.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(request("/api/Login/Ping"));
    }

    @Test
    public void withNoUrlStoredThePingGoesWhereThePageWent() throws Exception {
        prefs().edit().remove("url").commit();
        MockWebServer backend = new MockWebServer();
        backend.start(8080);
        try {
            MainActivity activity = start();
            startPing(activity, "5");
            assertEquals("http://127.0.0.1:8080", loaded(activity));
            RecordedRequest ping;
            // Other requests made during start arrive first, so they are skipped until the ping
            // comes.
            do ping = backend.takeRequest(5, TimeUnit.SECONDS); while (!ping.getPath().equals("/api/Login/Ping"));
        } finally {
            backend.shutdown();
        }
    }
}
