/*
 * Scans barcodes with the legacy Camera API. The camera is opened in onResume and released in
 * onPause, and the preview starts only once both the camera and a valid surface exist, whichever
 * comes second. Each preview frame is decoded with ZXing until one yields text, which becomes the
 * activity's result.
 */
package pl.raltanix.slanga.DriveLogic;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * In-app barcode scanner: shows the back camera's preview, decodes its frames with ZXing and
 * finishes with the first barcode's text in SCAN_RESULT.
 */
public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ScannerActivity";
    /**
     * One reader reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Read once per camera open; every frame is interpreted with these dimensions.
     */
    private Camera.Size previewSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        holder = ((SurfaceView) findViewById(R.id.scanner_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() opens the first back-facing camera, returns null when there is none,
            // and throws when it cannot connect, for example while another app holds it.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera not opened", e);
        }
        if (camera == null) {
            Toast.makeText(this, "Nie można otworzyć aparatu", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated; whichever runs first returns here, and the
        // second starts the preview.
        if (camera == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Preview not started", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera;
            // nulling the field makes startPreview and a repeated pause skip it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // In the default NV21 preview format, the first width times height bytes form the
        // luminance plane, which is all this source reads. The crop covers the whole frame,
        // unmirrored: a 640x480 preview gives a 640x480 source.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            // decode throws a ReaderException subclass when no barcode is found or a found one
            // fails its checks.
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
        } catch (ReaderException ignored) {
            // No barcode in this frame: wait for the next one.
        } finally {
            // Clears state the reader kept from this attempt before the next frame.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
