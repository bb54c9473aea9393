/*
 * Wakes the display, shows over the lock screen and asks the system to dismiss the keyguard, then
 * closes at once.
 */
package com.miverel.esafemepro.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;

public class WakeUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wakeup);

        // These calls need API 27; on older versions the activity only inflates its layout and
        // finishes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        }

        finish();
    }

}
