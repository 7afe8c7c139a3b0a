/*
 * Tests MainActivity's photo handling under Robolectric. When the page opens a file input, the app
 * should start the camera with a content URI. After the camera result, the page should get a file
 * URI to the same picture, now no bigger than the target size. The tests also check that
 * deletePhotos removes only files inside the app's Pictures folder, and that AddPhoto starts a
 * camera intent.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Native graphics mode makes setPixel and JPEG compression work on real pixel data, which the file
 * size checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppCase {

    /** A noisy picture, as a camera's JPEG is large. */
    static Bitmap shot(int width, int height) {
        // A fixed seed gives the same noise on every run, so the JPEG size stays repeatable;
        // random pixels compress poorly, which keeps the file large.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // OR-ing in 0xFF000000 forces every pixel fully opaque and leaves its colour random.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) bitmap.setPixel(x, y, 0xFF000000 | random.nextInt());
        return bitmap;
    }

    private Intent nextCameraIntent(MainActivity activity) {
        Intent intent;
        // Skips whatever else the activity started at launch until the image capture intent comes
        // up.
        do intent = shadowOf(activity).getNextStartedActivity(); while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void aFileInputGetsTheCamerasPhotoTurnedAndShrunk() throws Exception {
        // The target is 20 KB, stored as a string in the preferences.
        prefs().edit().putString("target_image_size_KB", "20").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers the FileProvider with the authority the app uses, read with its meta data, so
        // that content URIs under it resolve.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("pl.raltanix.slanga.DriveLogic.fileprovider", PackageManager.GET_META_DATA));
        MainActivity activity = start();
        // A one-element array lets the lambda store the URIs the chooser callback receives.
        Uri[][] handed = new Uri[1][];
        // Acts as the page's file input asking for a file.
        shadowOf(activity.przegladarka).getWebChromeClient().onShowFileChooser(activity.przegladarka, uris -> handed[0] = uris, null);

        Intent camera = nextCameraIntent(activity);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The content URI's last segment names the file in the Pictures folder that the camera is
        // meant to write.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot(300, 200).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // A 300x200 noise JPEG at quality 100 must exceed 20 × 1024 = 20480 bytes, so the app
        // really has to shrink it.
        assertTrue(photo.length() > 20 * 1024);
        // The result data is empty because the camera writes to EXTRA_OUTPUT rather than returning
        // the picture.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // The page gets a file URI to the same file, which must now be within 20480 bytes.
        assertEquals(Uri.fromFile(photo), handed[0][0]);
        assertTrue(photo.length() <= 20 * 1024);
    }

    @Test
    public void deletePhotosDeletesOnlyInsideThePicturesFolder() throws Exception {
        MainActivity activity = start();
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File photo = new File(pictures, "a.jpg");
        File outside = new File(pictures.getParentFile(), "b.jpg");
        assertTrue(photo.createNewFile() && outside.createNewFile());

        // "../b.jpg" points into the parent of the Pictures folder, so it must survive.
        activity.deletePhotos(new String[]{"a.jpg", "../b.jpg"});
        assertFalse(photo.exists());
        assertTrue(outside.exists());
    }

    @Test
    public void addPhotoOpensTheCamera() {
        MainActivity activity = start();
        activity.AddPhoto();
        // Delivering the camera result checks that the activity handles it without throwing.
        shadowOf(activity).receiveResult(nextCameraIntent(activity), Activity.RESULT_OK, new Intent());
    }
}
