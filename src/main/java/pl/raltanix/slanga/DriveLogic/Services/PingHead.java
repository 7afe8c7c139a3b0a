/*
 * Keeps a foreground service running that pings the backend on a timer through PingLoop.
 * onStartCommand reads the user id and an interval in minutes from the intent. On the first start
 * only, it creates the notification channel, enters the foreground, and takes a CPU wake lock and
 * a high-performance Wi-Fi lock. It then starts PingLoop with the base URL from the "url"
 * preference. onDestroy stops the loop first and then releases both locks.
 */
package pl.raltanix.slanga.DriveLogic.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import pl.raltanix.slanga.DriveLogic.R;

public class PingHead extends Service {

    private static final String TAG         = "PingHead";
    private static final String CHANNEL_ID  = "ping_service_channel";
    private static final int    NOTIF_ID    = 1338;

    /* ===== Ping helper ===== */
    private PingLoop pingLoop;
    /**
     * Value in minutes, which PingLoop converts to milliseconds. For example, "5" gives 5 × 60 ×
     * 1000 = 300000 ms, while 0 or a negative value gives 60000 ms.
     */
    private long    intervalMinutes  = 0;   // 0 = PingLoop default (60 s)

    /* ===== Wake & Wi‑Fi locks ===== */
    private PowerManager.WakeLock  cpuLock;
    private WifiManager.WifiLock   wifiLock;

    /* EmployeeID received via the start intent */
    private String userID;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Read on every start, but once the loop is running a later start changes neither its
            // user nor its interval, because PingLoop keeps its own copies.
            userID = intent.getStringExtra("UserID");
            String intervalStr = intent.getStringExtra("Interval");
            if (intervalStr != null) {
                try {
                    intervalMinutes = Long.parseLong(intervalStr);
                } catch (NumberFormatException ex) {
                    // A bad value leaves intervalMinutes at its earlier value, 0 on first start.
                    android.util.Log.w(TAG, "Invalid interval - falling back to default 60 s");
                }
            }
        }

        if (pingLoop == null) {
            initializeService();
        }
        // After a kill the system starts the service again with this intent, so the user stays.
        return START_REDELIVER_INTENT;
    }

    /* ─────────────────────────────────────────────────────────────── */
    private void initializeService() {

        // On Android O and later the channel must exist before startForeground, because the
        // notification is posted to CHANNEL_ID.
        createNotificationChannelIfNeeded();

        /* Foreground notification */
        Notification notif = createNotification();
        startForeground(NOTIF_ID, notif);

        /* Keep‑alive locks */
        acquireLocks();

        android.util.Log.d(TAG, "Foreground service + locks started");

        String baseUrl = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("url", getString(R.string.pref_default_display_name))
                .trim();

        // pingLoop is assigned only here. Its being non-null is what stops onStartCommand from
        // creating a second loop, notification and lock pair.
        pingLoop = new PingLoop(baseUrl, userID, intervalMinutes);
        pingLoop.start();
    }

    /* ── Notification helpers ────────────────────────────────────── */
    private void createNotificationChannelIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "DriveLogic PING service",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Keeps connection with DriveLogic backend active");
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("DriveLogic")
                .setContentText("Ping API active")
                .setSmallIcon(R.drawable.localization_head)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /* ── Wake lock & Wi‑Fi lock management ─────────────────────────*/
    private void acquireLocks() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PingHead:cpuLock");
        // The lock is not reference counted, so one release frees it however many acquires came
        // before. It is acquired with no timeout and held until releaseLocks runs in onDestroy.
        cpuLock.setReferenceCounted(false);
        cpuLock.acquire();

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PingHead:wifiLock");
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
    }

    private void releaseLocks() {
        if (cpuLock != null && cpuLock.isHeld())  cpuLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    @Override
    public void onDestroy() {
        // Stopping removes every pending callback on the loop's handler, so no further ping is
        // scheduled; super.onDestroy runs last.
        if (pingLoop != null) pingLoop.stop();
        releaseLocks();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
