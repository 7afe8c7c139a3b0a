/*
 * Posts GPS fixes to a backend in three modes chosen by start intents: periodic tracking, which
 * may flag a transit's start; a transit end; and a single fix, after which the service stops
 * itself. Each fix goes through send, which builds the JSON body from the stored user, vehicle and
 * transit ids and posts it asynchronously. currentFix prefers the newest fix this service received
 * over the provider's last known one. When no fix can be sent or the GPS provider is off,
 * broadcastNoFix notifies the app. A running instance also answers a send-once broadcast, so the
 * app can get one fix without a new start command.
 */
package pl.raltanix.slanga.DriveLogic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Location service: posts a GPS fix every interval to <code>&lt;url&gt;/api/Localization</code>,
 * marks a transit's start and end, and sends single fixes for the floating location button.
 * When the GPS is off or no fix is known it broadcasts {@link #str_receiver} with gpsDisabled "1".
 */
public class GPSTracker extends Service implements LocationListener {

    public static String str_receiver = "pl.raltanix.slanga.DriveLogic.GPSTracker.receiver";
    /**
     * Broadcasting this action asks a running tracker for one fix; the receiver is registered in
     * onCreate and removed in onDestroy.
     */
    private static final String SEND_LOCATION_ONCE = "pl.raltanix.slanga.DriveLogic.SEND_LOCATION_ONCE";
    private static final String TAG = "GPSTracker";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final IBinder binder = new LocalBinder();
    private final OkHttpClient client = new OkHttpClient();
    private LocationManager locationManager;
    /**
     * Newest fix from onLocationChanged; currentFix returns it before asking the provider.
     */
    private Location lastLocation;
    private String userID;
    private String vehicleID;
    /**
     * Transit of the latest tracking start, used for periodic and send-once fixes; an end command
     * sends its own TransitID instead.
     */
    private String transitID;
    /**
     * True while the service exists only for one fix, so it stops itself once that fix is sent or
     * found missing; a tracking start resets it.
     */
    private boolean singleRequest = false;

    /**
     * Bound clients get this same instance, so they share its state with the started path.
     */
    public class LocalBinder extends Binder {
        public GPSTracker getService() {
            return GPSTracker.this;
        }
    }

    private final BroadcastReceiver sendOnceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendOnce();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        registerReceiver(sendOnceReceiver, new IntentFilter(SEND_LOCATION_ONCE));
    }

    /**
     * Extras are checked in this order: SingleRequest, then EndTransit, else a tracking start.
     * START_STICKY lets the system recreate the service, and a recreate may deliver a null intent,
     * which is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_STICKY;
        // Only overwritten when present, so later intents without UserID keep the earlier user.
        if (intent.hasExtra("UserID")) userID = intent.getStringExtra("UserID");

        if (intent.getBooleanExtra("SingleRequest", false)) {
            singleRequest = true;
            sendOnce();
        } else if (intent.getBooleanExtra("EndTransit", false)) {
            // The end uses the intent's TransitID, not the stored one, and neither removes updates
            // nor stops the service here.
            if (!send(currentFix(), intent.getStringExtra("TransitID"), false, true)) broadcastNoFix();
        } else {
            singleRequest = false;
            vehicleID = intent.getStringExtra("VehicleID");
            transitID = intent.getStringExtra("TransitID");
            // Without StartTransit nothing is sent now, which counts as success; with it the
            // current fix goes out flagged as the start, and false means no fix was known yet.
            boolean fixSent = !intent.getBooleanExtra("StartTransit", false) || send(currentFix(), transitID, true, false);
            try {
                // A missing Interval extra gives 0 ms, so fixes come as often as the provider
                // gives them, with no distance filter. Without location permission this throws,
                // and that is treated like a missing fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intent.getLongExtra("Interval", 0), 0, this);
            } catch (SecurityException e) {
                fixSent = false;
            }
            // One broadcast, so that the app shows its dialog once.
            if (!fixSent || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) broadcastNoFix();
        }
        return START_STICKY;
    }

    /** Sends the last known fix at once, else asks the GPS for a single one. */
    private void sendOnce() {
        // With no fix and GPS on, it asks for one update and returns; onLocationChanged then posts
        // it and stops a single-request service. If that request throws or GPS is off, send gets
        // null and the no-fix broadcast goes out.
        Location fix = currentFix();
        if (fix == null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                return;
            } catch (SecurityException ignored) {}
        }
        if (!send(fix, transitID, false, false)) broadcastNoFix();
        // A tracking instance keeps running after a send-once request.
        if (singleRequest) stopSelf();
    }

    /**
     * Returns null when neither a received fix nor a provider fix exists, or when permission is
     * missing.
     */
    private Location currentFix() {
        if (lastLocation != null) return lastLocation;
        try {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
        // Periodic fixes carry neither the start nor the end flag.
        send(location, transitID, false, false);
        if (singleRequest) stopSelf();
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        broadcastNoFix();
    }

    /** Posts the fix; false when there is none. */
    private boolean send(Location location, String transit, boolean startTransit, boolean endTransit) {
        // True only means the post was queued: delivery happens on OkHttp's thread, and failures
        // are only logged.
        if (location == null) return false;
        JSONObject json = new JSONObject();
        // JSONObject.put throws for NaN or infinite doubles, which drops the fix. Time is the fix
        // time in milliseconds since the epoch.
        try {
            json.put("UserID", userID)
                    .put("VehicleID", vehicleID)
                    .put("TransitID", transit)
                    .put("Latitude", location.getLatitude())
                    .put("Longitude", location.getLongitude())
                    .put("Time", location.getTime())
                    .put("StartTransit", startTransit)
                    .put("EndTransit", endTransit);
        } catch (JSONException e) {
            Log.e(TAG, "Bad location", e);
            return false;
        }
        // The path is appended as is, so a base URL ending in a slash would give a double slash.
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("url", getString(R.string.pref_default_display_name));
        Request request = new Request.Builder()
                .url(url + "/api/Localization")
                .post(RequestBody.create(json.toString(), JSON))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, "Location not sent: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d(TAG, "Location HTTP " + response.code());
                // Closing frees the connection for reuse; the body is never read.
                response.close();
            }
        });
        return true;
    }

    private void broadcastNoFix() {
        sendBroadcast(new Intent(str_receiver).putExtra("gpsDisabled", "1"));
    }

    @Override
    public void onDestroy() {
        // Updates are removed first, so the listener gets no further fixes once teardown starts.
        locationManager.removeUpdates(this);
        unregisterReceiver(sendOnceReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
