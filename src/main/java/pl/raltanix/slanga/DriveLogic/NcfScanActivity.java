/*
 * Reads one NFC tag's id for the calling activity: reader mode is on only between onResume and
 * onPause, and the first discovered tag ends the activity with the id as its result; without a
 * usable adapter it ends at once, cancelled.
 */
package pl.raltanix.slanga.DriveLogic;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * NFC reader: while resumed, reads the next tag and finishes with its id, as upper-case hex, in
 * IdCard.
 */
public class NcfScanActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Checked only at creation; if NFC is turned off later, onResume simply does not enable
        // reader mode.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            Toast.makeText(this, "NFC jest niedostępne lub wyłączone", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Polls NFC-A, B, F and V tags, with no extras bundle.
            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null && nfcAdapter.isEnabled()) nfcAdapter.disableReaderMode(this);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        StringBuilder id = new StringBuilder();
        // Each id byte becomes two upper-case hex digits, negative bytes included: the bytes 0x04
        // and 0xA1 give 04A1.
        for (byte b : tag.getId()) id.append(String.format("%02X", b));
        setResult(RESULT_OK, new Intent().putExtra("IdCard", id.toString()));
        finish();
    }
}
