/*
 * Handles an NFC tag discovery intent without showing anything. It takes four bytes of the tag ID,
 * formats them as eight lowercase hex characters and broadcasts them under ACTION_NAME in the
 * "s0b0" extra. Then it finishes immediately.
 */
package com.miverel.esafemepro.activities;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NfcActivity extends AppCompatActivity {
    private static final String TAG = NfcActivity.class.getSimpleName();

    private Intent mOldIntent = null;
    public static final String ACTION_NAME = "com.miverel.esafemepro.TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "tag is detected");

        if (mOldIntent != getIntent()) {
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction()) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction())) {
                Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    byte[] tagId = tag.getId();
                    // For IDs of 7 bytes or more, bytes 1 to 4 are used and byte 0 is skipped. For
                    // example, 04 A1 B2 C3 D4 E5 F6 gives "a1b2c3d4". A 4-byte ID uses bytes 0 to
                    // 3. IDs of any other length, such as 5 or 6 bytes, are not broadcast.
                    if (tag.getId().length >= 7) {
                        // Tag ID of 7 bytes or more
                        String tagIdHex = String.format("%02x%02x%02x%02x",
                                tagId[1], tagId[2], tagId[3], tagId[4]);
                        Log.i(TAG, "tag ID = " + tagIdHex);

                        // Broadcast NFC ID
                        Intent intent = new Intent(ACTION_NAME);
                        intent.putExtra("s0b0", tagIdHex);
                        sendBroadcast(intent);
                    } else if (tag.getId().length == 4) {
                        // Tag ID of 4 bytes
                        String tagIdHex = String.format("%02x%02x%02x%02x",
                                tagId[0], tagId[1], tagId[2], tagId[3]);
                        Log.i(TAG, "tag ID = " + tagIdHex);

                        // Broadcast NFC ID
                        Intent intent = new Intent(ACTION_NAME);
                        intent.putExtra("s0b0", tagIdHex);
                        sendBroadcast(intent);
                    }
                }
            }
            mOldIntent = getIntent();
        }
        // finish() runs on every path, whether the intent had a tag or not, so this activity never
        // stays on screen.
        finish();
    }
}
