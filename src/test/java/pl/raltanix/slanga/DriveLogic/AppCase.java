/*
 * Base for Robolectric tests that run the app against a local MockWebServer. Each test starts the
 * server, stores its URL under the preference key url, grants fine location and keeps the
 * LocationManager shadow for feeding fixes. The server answers each request with the body stored
 * under its path in answers. Helpers launch MainActivity, pump the main looper until a condition
 * holds, pick recorded requests by path, run the GPSTracker the app started, fake it as running,
 * and search shown dialogs for text.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The app against a local backend (MockWebServer answering by path, 404 for the rest). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final MockWebServer server = new MockWebServer();
    /**
     * Path to response body; any other path gets 404. RecordedRequest paths include the query
     * string, so keys must match it exactly.
     */
    protected final Map<String, String> answers = new HashMap<>();
    protected String url;
    /**
     * simulateLocation feeds fixes through it, and setProviderEnabled switches the GPS on or off.
     */
    protected ShadowLocationManager gps;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String body = answers.get(request.getPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        url = server.url("").toString().replaceAll("/$", "");
        // commit writes synchronously, so the URL is stored before any component reads it.
        prefs().edit().putString("url", url).commit();
        // Without this grant, GPSTracker's location calls throw SecurityException and take its
        // no-fix paths.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** MainActivity as the launcher starts it. */
    protected MainActivity start() {
        return launch().setup().get();
    }

    protected ActivityController<MainActivity> launch() {
        // Builds the activity without running lifecycle steps, so callers can pause, resume or
        // destroy it themselves.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Up to 100 rounds of 50 ms. The condition is checked first, then queued main-thread work
        // runs, so results that background threads post to the main looper get delivered. met
        // keeps the last check for the assertion.
        for (int i = 0; i < 100 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(met);
    }

    /** The next request to that path, or null after five seconds. */
    protected RecordedRequest request(String path) throws InterruptedException {
        // Each takeRequest waits up to five seconds. Requests to other paths are consumed and
        // dropped, so a later call will not see them.
        for (RecordedRequest r; (r = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().equals(path)) return r;
        }
        return null;
    }

    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // GPSTracker posts this value as the Time field.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Runs the service that the app started next, with the intent it was given. */
    protected GPSTracker runStartedTracker() {
        // Fails unless the next recorded started-service intent targets GPSTracker;
        // startCommand(0, 1) then runs the real onStartCommand with that intent, flags 0 and start
        // id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(GPSTracker.class, intent).create().startCommand(0, 1).get();
    }

    /** ActivityManager reports GPSTracker as running. */
    protected void trackerRuns() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GPSTracker.class);
        // Replaces the whole running-service list with this one entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    protected static String loaded(MainActivity activity) {
        return shadowOf(activity.przegladarka).getLastLoadedUrl();
    }

    /** Whether a shown dialog holds that text. */
    protected static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    private static String texts(View view) {
        // Depth-first: each TextView's text followed by a newline, then the texts of its children
        // in order.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
