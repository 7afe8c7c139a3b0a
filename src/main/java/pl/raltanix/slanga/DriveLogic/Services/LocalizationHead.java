/*
 * Runs a foreground service that draws a draggable floating button over other apps. onStartCommand
 * stores the user id from the intent, and on the first start builds the notification and the
 * overlay. A tap on the button opens the main activity and asks for one location send: a broadcast
 * if GPSTracker is running, otherwise a single-request start of it. The overlay's LayoutParams are
 * shared with the touch listener, which moves the view by rewriting x and y and calling
 * updateViewLayout. onDestroy removes the view if it was added.
 */
package pl.raltanix.slanga.DriveLogic.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import pl.raltanix.slanga.DriveLogic.GPSTracker;
import pl.raltanix.slanga.DriveLogic.MainActivity;
import pl.raltanix.slanga.DriveLogic.R;

public class LocalizationHead extends Service {

    /**
     * Null until the overlay is added, and every failure path after inflation resets it.
     * onStartCommand relies on this to skip a second setup, and onDestroy to know there is a view
     * to remove.
     */
    public View mLocalizationHeadView;
    private WindowManager mWindowManager;
    /**
     * Static, so other code can choose which intent a tap opens. When it is null, a fresh
     * MainActivity launch is used and the service stops itself.
     */
    public static Intent IntentMainActivity; //Obiekt klasy Intent -> głównej aktywności aplikacji
    private           String userID;
    private static final String TAG  = "LocalizationHead";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On a START_STICKY restart the intent can be null, in which case the earlier userID is
        // kept.
        if (intent != null && intent.hasExtra("UserID")) {
            userID = intent.getStringExtra("UserID");
        }

        // Initialise service state once (a second start keeps the one button), then always return
        // START_STICKY so the system will attempt to restart the service if it ever gets killed.
        if (mLocalizationHeadView == null) initializeService();

        return START_STICKY;
    }

    /**
     * Shows the foreground notification and adds the floating overlay
     * button. Failures stop the service instead of crashing it.
     */
    private void initializeService() {

        /* ===== Notification channel (Android O+) ===== */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "pl.raltanix.slanga.DriveLogic";
            String channelName = "WebLogic";

            NotificationChannel chan = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification manager no channel can be made, so the service quits instead
            // of running without its foreground notification.
            if (manager == null) {
                stopSelf();
                return;
            }
            manager.createNotificationChannel(chan);

            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.localization_head)
                    .setContentTitle("DriveLogic")
                    .setContentText("Przycisk wysyłania lokalizacji jest aktywny")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build();
            try {
                // This must come after createNotificationChannel, since the notification names
                // that channel. Any exception stops the service before the overlay is made.
                startForeground(1337, notification);
                android.util.Log.d(TAG, "Foreground service started");
            } catch (Exception e) {
                android.util.Log.e(TAG, "Failed to start foreground service", e);
                stopSelf();
                return;
            }
        }

        // Set root view of LocalizationHead widget
        try {
            mLocalizationHeadView =
                    LayoutInflater.from(this).inflate(R.layout.activity_localization_head, null);
        } catch (Exception e) {
            stopSelf();
            return;
        }

        /* Add layout to WindowManager for all app */
        int layoutParamsType = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_PHONE
                : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParamsType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, so the button
        // starts at the left edge, 100 px down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            if (mWindowManager == null) {
                mLocalizationHeadView = null;
                stopSelf();
                return;
            }
            mWindowManager.addView(mLocalizationHeadView, params);
        } catch (Exception e) {
            // If adding the overlay fails, stop everything safely.
            mLocalizationHeadView = null;
            stopSelf();
            return;
        }

        final ImageView chatHeadImage =
                mLocalizationHeadView.findViewById(R.id.localization_head_profile_iv);

        // Set the OnTouchListener for imageView to work with drag / tap of imageView
        chatHeadImage.setOnTouchListener(new View.OnTouchListener() {
            private int   initialX;
            private int   initialY;
            private float initialTouchX;
            private float initialTouchY;
            private static final int MIN_MOVED_PIXEL = 7;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        // Stores the finger's offset from the view rather than an absolute point.
                        // For example, a raw 50 with params.x at 0 gives 50, so a later move to
                        // raw 80 puts the view at x 30.
                        initialTouchX = motionEvent.getRawX() - params.x;
                        initialTouchY = motionEvent.getRawY() - params.y;
                        break;

                    case MotionEvent.ACTION_UP:
                        try {
                            // A drag of at most 7 px on both axes counts as a tap. Starting at
                            // (0,100), ending at (5,103) is a tap and snaps back. Ending at
                            // (9,100) is a move, and the button stays where it was dropped.
                            if (!isIconMoved(initialX, initialY)) {
                                // return icon to original place
                                params.x = initialX;
                                params.y = initialY;
                                mWindowManager.updateViewLayout(mLocalizationHeadView, params);
                                if (IntentMainActivity != null) {
                                    startActivity(IntentMainActivity);
                                } else {
                                    startActivity(new Intent(getApplicationContext(), MainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
                                    // With no stored intent the service stops itself after opening
                                    // the app. sendLocationOnce below still runs in this same
                                    // call.
                                    stopSelf();
                                }
                                sendLocationOnce();
                            }
                        } catch (Exception e) {
                            // Swallow to prevent crash
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        params.x = (int)(motionEvent.getRawX() - initialTouchX);
                        params.y = (int)(motionEvent.getRawY() - initialTouchY);
                        mWindowManager.updateViewLayout(mLocalizationHeadView, params);
                        break;
                }
                // Returning true consumes each event, which is what keeps MOVE and UP events
                // arriving after DOWN.
                return true;
            }

            // Return true if user has moved the icon / false if not
            private boolean isIconMoved(float startX, float startY) {
                return (Math.abs(params.x - startX) > MIN_MOVED_PIXEL)
                        || (Math.abs(params.y - startY) > MIN_MOVED_PIXEL);
            }
        });
    }

    /**
     * Send location once, via the running GPS tracker or a single-request start of it.
     */
    private void sendLocationOnce() {
        // The broadcast action must match the one the tracker listens for. The start path passes
        // userID, which is null if no start intent carried one.
        if (MainActivity.mainActivity.isGPSTrackerRunning()) {
            Intent intent = new Intent("pl.raltanix.slanga.DriveLogic.SEND_LOCATION_ONCE");
            sendBroadcast(intent);
        }
        else {
            Intent intent = new Intent(getApplicationContext(), GPSTracker.class);
            intent.putExtra("UserID", userID);
            intent.putExtra("SingleRequest", true);
            startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWindowManager is set whenever the view is non-null here, because every failure path up
        // to addView resets the view.
        if (mLocalizationHeadView != null )
            mWindowManager.removeView(mLocalizationHeadView);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so there is no binder.
        return null;
    }
}
