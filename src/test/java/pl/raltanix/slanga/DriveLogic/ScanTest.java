/*
 * The tests fake each scan source's result and check what MainActivity passes to its WebView.
 * Results from the scanner app and from NFC are checked as a javascript: URL read through
 * loaded(); the in-app scanner is checked as evaluated JavaScript. The scanner app is faked by
 * registering a ResolveInfo for the ZXing SCAN action. The in-app scanner is fed NV21 preview
 * frames holding QR codes drawn with ZXing's QRCodeWriter. NFC tags are mock tags dispatched
 * through ShadowNfcAdapter. Results reach MainActivity through answer, which hands back the intent
 * Robolectric recorded for startActivityForResult.
 */
package pl.raltanix.slanga.DriveLogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Barcodes through the scanner app, the in-app scanner and NFC tags, each back to the page. */
public class ScanTest extends AppCase {

    /**
     * The text goes into the QR frame, and the page is expected to get it back exactly, space
     * included.
     */
    private static final String SSCC = "SSCC 00012345600000000001";

    /** Finishes the activity that MainActivity started last with the given result. */
    private static void answer(MainActivity activity, int resultCode, Intent data) {
        // The started intent itself is passed back so that Robolectric can match the result to the
        // request code it was started with.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, resultCode, data);
    }

    private MainActivity startWithScannerApp() {
        // A ResolveInfo for the SCAN action with the default category makes the package manager
        // report an installed scanner app.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        // After start, the activities launched at startup are drained, so the next peek sees only
        // scan intents.
        MainActivity activity = start();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    @Test
    public void scannerAppResultsGoToThePage() {
        MainActivity activity = startWithScannerApp();
        // The same result intent serves every scan below.
        Intent result = new Intent().putExtra("SCAN_RESULT", "00012345").putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        activity.scanSSCCInv();
        answer(activity, Activity.RESULT_OK, result);
        // An inventory scan wraps the code in double quotes inside AddTagInv.
        assertEquals("javascript:AddTagInv(\"00012345\");", loaded(activity));
        activity.scanSSCCAddTag(1);
        answer(activity, Activity.RESULT_OK, result);
        // The number given to scanSSCCAddTag becomes the second argument of AddSSCCTag.
        assertEquals("javascript:AddSSCCTag(\"00012345\",1);", loaded(activity));
        activity.scanSSCCAddTag(0);
        // A cancelled scan with no data shows a toast instead of calling the page.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("Scan content is null", ShadowToast.getTextOfLatestToast());
    }

    /** A preview frame (NV21) showing a QR code of the text, or a blank one for null. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // NV21 holds width*height luma bytes followed by half as many chroma bytes; for 640x480
        // that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // For null, an empty BitMatrix has no bits set, so the frame stays blank white; otherwise
        // the QR code is scaled to the full frame size.
        BitMatrix code = text == null ? new BitMatrix(width, height) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // Only the luma plane is written: each set module becomes black (0) on the white (0xFF)
        // ground.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) if (code.get(x, y)) nv21[y * width + x] = 0;
        return nv21;
    }

    @Test
    public void inAppScannerHandsTheFirstBarcodeToThePage() throws Exception {
        MainActivity activity = start();
        activity.invokeScan();
        // ScannerActivity is built with the intent that invokeScan started, so it sees the same
        // extras.
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class,
                shadowOf(activity).peekNextStartedActivityForResult().intent).setup();
        // The private camera field is read by reflection to reach its Robolectric shadow.
        Camera camera = ReflectionHelpers.getField(scanner.get(), "camera");
        // Frames must match the preview size the scanner configured.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A blank frame must leave the scanner running.
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        assertFalse(scanner.get().isFinishing());
        // The first frame that holds a QR code finishes the scanner.
        shadowOf(camera).invokePreviewCallback(frame(SSCC, size.width, size.height));
        assertTrue(scanner.get().isFinishing());
        answer(activity, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        // The in-app scanner's result goes through evaluateJavascript to androidBarCodeScanned,
        // not through a javascript: URL.
        assertEquals("androidBarCodeScanned(\"" + SSCC + "\")", shadowOf(activity.przegladarka).getLastEvaluatedJavascript());
    }

    @Test
    public void backLeavesTheScannerWithNothingForThePage() {
        MainActivity activity = start();
        activity.invokeScan();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        scanner.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        answer(activity, Activity.RESULT_CANCELED, null);
        // Null means no JavaScript was evaluated at all.
        assertNull(shadowOf(activity.przegladarka).getLastEvaluatedJavascript());
    }

    private Intent readTag(byte[] id) {
        // Both the hardware flag and the system feature are set so that the reader finds an NFC
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<NcfScanActivity> reader = Robolectric.buildActivity(NcfScanActivity.class);
        // The adapter is enabled before setup, so the reader sees it enabled when it starts.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        reader.setup();
        // The mock tag carries only an ID and no technologies.
        shadowOf(NfcAdapter.getDefaultAdapter(reader.get())).dispatchTagDiscovered(Tag.createMockTag(id, new int[0], new Bundle[0], 0L));
        assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
        return shadowOf(reader.get()).getResultIntent();
    }

    @Test
    public void nfcTagIdsGoToThePage() {
        // Each ID byte becomes two uppercase hex digits: 0x04, 0xA2, 0x24, 0xB1 give "04A224B1".
        Intent card = readTag(new byte[]{0x04, (byte) 0xA2, 0x24, (byte) 0xB1});
        assertEquals("04A224B1", card.getStringExtra("IdCard"));
        MainActivity activity = start();
        activity.scanNfc();
        answer(activity, Activity.RESULT_OK, card);
        // NFC calls quote the ID in single quotes, unlike the barcode calls.
        assertEquals("javascript:get('04A224B1');", loaded(activity));
        activity.scanNfcAddTag(1);
        answer(activity, Activity.RESULT_OK, card);
        assertEquals("javascript:AddNfcTag('04A224B1',1);", loaded(activity));
        activity.scanNfcAddTag(0);
        answer(activity, Activity.RESULT_OK, card);
        // With 0, AddNfcTag gets no second argument, while 1 is passed through.
        assertEquals("javascript:AddNfcTag('04A224B1');", loaded(activity));
        activity.scanNfcInv();
        answer(activity, Activity.RESULT_OK, card);
        assertEquals("javascript:AddNfcInv('04A224B1');", loaded(activity));
    }

    @Test
    public void withoutNfcTheReaderCancels() {
        // With no NFC hardware, the reader finishes as soon as it is set up.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity activity = start();
        activity.scanNfc();
        NcfScanActivity reader = Robolectric.buildActivity(NcfScanActivity.class).setup().get();
        assertTrue(reader.isFinishing());
        // Its result is relayed to MainActivity, which answers with a toast.
        answer(activity, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertEquals("ScanNFC result NOT OK", ShadowToast.getTextOfLatestToast());
    }
}
