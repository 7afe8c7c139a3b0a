/*
 * Checks Parameters, which starts from the stored photo size and then fetches /api/Parameter
 * through Volley, and ImageProcessing's shrink, write and Base64 encoding. The photo checks run on
 * real JPEG output.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import pl.raltanix.slanga.DriveLogic.tools.ImageProcessing;

/**
 * Native graphics so that Bitmap.compress writes real JPEG bytes with real sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppCase {

    private Parameters fetchParameters() {
        RequestQueue queue = Volley.newRequestQueue(app);
        Parameters parameters = new Parameters(app);
        parameters.initBackground(url, queue);
        return parameters;
    }

    @Test
    public void parametersStartFromTheStoredSizeSkipBadEntriesAndKeepTheServers() throws Exception {
        prefs().edit().putString("target_image_size_KB", "350").commit();
        // Only id 4803 with a numeric value counts: abc is skipped, id 1 is ignored, and 400 is
        // applied.
        answers.put("/api/Parameter", "[{\"id\":4803,\"value\":\"abc\"},{\"id\":1,\"value\":\"x\"},{\"id\":4803,\"value\":\"400\"}]");
        Parameters parameters = fetchParameters();
        // Read from preferences before the fetch completes.
        assertEquals(350, parameters.targetPhotoSizeKB);
        waitFor(() -> parameters.isInitialized);
        assertEquals(400, parameters.targetPhotoSizeKB);
        // A new instance starts at 400, so the fetched value was also stored.
        assertEquals(400, fetchParameters().targetPhotoSizeKB);
    }

    @Test
    public void parametersKeepTheStoredSizeOnAnErrorAnswer() throws Exception {
        Parameters parameters = fetchParameters();
        // No answer is registered, so the server returns 404; setting the flag first lets the wait
        // observe the error path clearing it.
        parameters.isInitialized = true;
        waitFor(() -> !parameters.isInitialized);
        // Nothing is stored in this case, so the size stays at 500.
        assertEquals(500, parameters.targetPhotoSizeKB);
    }

    @Test
    public void imageProcessingShrinksUnderTheTargetWritesAndEncodes() throws Exception {
        ImageProcessing processing = new ImageProcessing("test");
        Bitmap shot = PhotoTest.shot(300, 200);
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // At quality 100 the file is over 30 KB, so the shrink has work to do.
        assertTrue(photo.length() > 30 * 1024);
        processing.ResizeToTargetFileSize(shot, 30, photo);
        assertTrue(photo.length() <= 30 * 1024);

        processing.CreteFileByBitmap(shot, photo);
        assertEquals(300, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        // The encoding must round-trip to exactly the file's bytes.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Base64.decode(ImageProcessing.encoder(photo.getPath()), Base64.DEFAULT));
        assertEquals("", ImageProcessing.encoder(new File(app.getCacheDir(), "none.jpg").getPath()));
    }
}
