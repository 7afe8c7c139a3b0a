/*
 * Writes the url from -Durl before the activity is built, so that it is loaded at launch. It then
 * launches MainActivity as the launcher would and polls for up to 5 seconds of wall time. Each
 * round idles the main looper and sleeps 100 ms, until both the address list and the photo size
 * parameter have arrived. What it got is printed whether or not they arrived in time.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, as the launcher does, against the backend at -Durl
 * (default http://127.0.0.1:8080, the stand-in in stubs/backend), and prints what it got.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putString("url", System.getProperty("url", "http://127.0.0.1:8080")).commit();
        // The same action, category and NEW_TASK flag that a launcher's intent carries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        long end = System.currentTimeMillis() + 5000;
        // The loop keeps going while the first address key is still "Domyślny" or no photo size is
        // stored, and stops on either success or timeout.
        while (System.currentTimeMillis() < end && (MainActivity.addressesKeys[0].equals("Domyślny")
                || !preferences.contains("target_image_size_KB"))) {
            // Idling runs results posted to the main thread, and the sleep gives background
            // fetches real time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Page: " + shadowOf(activity.przegladarka).getLastLoadedUrl());
        for (int i = 0; i < MainActivity.addressesKeys.length; i++) {
            System.out.println("Address: " + MainActivity.addressesKeys[i] + " | " + MainActivity.addressesValues[i]);
        }
        // Falls back to the string resource when the parameter never arrived.
        System.out.println("Photo size (KB): " + preferences.getString("target_image_size_KB", activity.getString(R.string.target_image_size_KB)));
    }
}
