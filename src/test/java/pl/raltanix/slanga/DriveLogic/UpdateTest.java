/*
 * Tests the app's update handling. checkAPKVersion with a version code other than the one under
 * test shows the "Nowa wersja programu" dialog. Confirming it downloads /app-release.apk into the
 * files folder and starts the installer on a content URI from the app's FileProvider. The same
 * code shows no dialog. At start the app asks for the unknown-sources setting unless it was
 * installed from com.android.vending, and offers to delete pl.raltanix.slanga.test1app when that
 * package is installed.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends AppCase {

    /**
     * Empties Robolectric's queue of started activities and records each as "action data", so that
     * later checks see only new intents.
     */
    private static List<String> started(MainActivity activity) {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) actions.add(i.getAction() + " " + i.getData());
        return actions;
    }

    @Test
    public void anotherVersionCodeDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // The server answers the APK path with the three bytes "APK".
        answers.put("/app-release.apk", "APK");
        MainActivity activity = start();
        // Startup intents are drained here, so the next started activity can only be the
        // installer.
        started(activity);
        // "2" differs from the version code under test, while "1" in the next test matches it.
        activity.checkAPKVersion("2");
        assertTrue(dialogShows("Nowa wersja programu"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] install = new Intent[1];
        // The positive button starts the download in the background, so the test polls until the
        // installer intent appears.
        waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("pl.raltanix.slanga.DriveLogic.fileprovider", install[0].getData().getAuthority());
        // The downloaded file must hold exactly the bytes the server sent.
        assertEquals("APK", new String(Files.readAllBytes(new File(activity.getFilesDir(), "app-release.apk").toPath())));
    }

    @Test
    public void theSameVersionCodeAsksNothing() {
        start().checkAPKVersion("1");
        assertFalse(dialogShows("Nowa wersja programu"));
    }

    @Test
    public void atStartTheAppAsksForUnknownSourcesAndOffersToRemoveTheTestApp() {
        PackageInfo old = new PackageInfo();
        old.packageName = "pl.raltanix.slanga.test1app";
        old.applicationInfo = new ApplicationInfo();
        // Installs a package with the test app's name so the start finds it and offers to delete
        // it.
        shadowOf(app.getPackageManager()).installPackage(old);
        List<String> actions = started(start());
        // Both intents carry a package: URI naming their package.
        assertTrue(actions.contains(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:pl.raltanix.slanga.DriveLogic"));
        assertTrue(actions.contains(Intent.ACTION_DELETE + " package:pl.raltanix.slanga.test1app"));

        // With com.android.vending as installer and initiator, a second start must not ask for
        // unknown sources.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertFalse(started(start()).contains(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:pl.raltanix.slanga.DriveLogic"));
    }
}
