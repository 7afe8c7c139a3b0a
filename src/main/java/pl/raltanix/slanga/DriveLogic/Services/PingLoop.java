package pl.raltanix.slanga.DriveLogic.Services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Simple periodic ping loop that every {@code intervalMinutes} minutes
 * pushes a small JSON string to
 * <code>&lt;baseUrl&gt;/api/Login/Ping</code>.
 *
 * <p>The class is stateless other than its scheduling handler and can be
 * started and stopped multiple times.</p>
 */
public class PingLoop {

    private static final String TAG = "PingLoop";
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private final String  baseUrl;            // e.g. http://backend.example/
    private final String  employeeId;
    /**
     * Scheduling runs on the main looper; the network call itself is async through OkHttp.
     */
    private final Handler handler        = new Handler(Looper.getMainLooper());
    private final OkHttpClient client    = new OkHttpClient();

    private long periodMs = 60_000;

    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            doPing();
            // Reschedules after enqueuing, not after the reply, so pings keep a fixed cadence even
            // if the server is slow.
            handler.postDelayed(this, periodMs);
        }
    };

    public PingLoop(String url, String employeeId, long intervalMinutes) {
        // zapewnij, że kończy się '/'
        this.baseUrl   = url.endsWith("/") ? url : url + "/";
        this.employeeId = employeeId;
        // Minutes to ms, e.g. 5 gives 300000; zero or negative falls back to 60000.
        this.periodMs  = intervalMinutes > 0 ? intervalMinutes * 60L * 1000L : 60_000;
    }

    /** Must be called to start pinging. */
    public void start() {
        // The first ping goes out right away, with no initial delay.
        handler.post(pingRunnable);
    }

    /** Stop the ping loop – safe to call multiple times. */
    public void stop() {
        // Calling start after stop reposts the runnable; calling start twice without stop doubles
        // the ping rate.
        handler.removeCallbacksAndMessages(null);
    }

    private void doPing() {
        // Build JSON body {"EmployeeID":12345}
        String payload = "{\"EmployeeID\":" + employeeId + "}";
        Log.d(TAG, "Ping payload → " + payload);

        RequestBody body = RequestBody.create(payload, JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "api/Login/Ping")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w(TAG, "Ping failed: " + e.getMessage());
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d(TAG, "Ping HTTP " + response.code());
                // Closing the response frees the connection; the body is not read.
                response.close();
            }
        });
    }
}
