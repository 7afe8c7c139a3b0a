/*
 * Checks how MainActivity's WebViewClient routes links: navigation: links go straight to the only
 * installed map app or to a chooser listing several, same-host links stay in the WebView, and
 * other hosts open in an external viewer.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NavigationTest extends AppCase {

    private MainActivity startWith(String... packages) {
        // Each name gets a minimal PackageInfo, enough for the package manager to report it as
        // installed.
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainActivity activity = start();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    private static void open(MainActivity activity, String link) {
        // true means the app handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(activity.przegladarka).getWebViewClient().shouldOverrideUrlLoading(activity.przegladarka, link));
    }

    @Test
    public void theOneInstalledMapAppNavigatesAtOnce() {
        MainActivity activity = startWith("com.google.android.apps.maps");
        open(activity, "navigation:Warszawa");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The destination after navigation: is passed on as a google.navigation:q= intent aimed at
        // the one installed package.
        assertEquals("google.navigation:q=Warszawa", map.getDataString());
    }

    @Test
    public void severalMapAppsOfferTheChooser() {
        open(startWith("com.google.android.apps.maps", "pl.neptis.yanosik.mobi.android"), "navigation:Warszawa");
        assertTrue(dialogShows("Wybierz mapę"));
        // The chooser lists one entry for each installed map package.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void linksOnTheSameHostStayAndOthersOpenInABrowser() {
        MainActivity activity = startWith();
        open(activity, url + "/transits");
        // Same-host links are loaded into the WebView.
        assertEquals(url + "/transits", loaded(activity));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        // Registers an activity for that URL, so the external view intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/a")), browser);
        open(activity, "http://example.org/a");
        assertEquals("http://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // The WebView keeps the earlier page.
        assertEquals(url + "/transits", loaded(activity));
    }
}
