/*
 * Lets the user set the SOS badge's position, size and opacity. Each change is written to
 * Preferences and followed by a SHOW_BADGE_SOS broadcast, so a receiver listening for it can
 * redraw the badge at once. The badge is shown on resume and, on pause, removed unless
 * getPtiStatus is true. The stored position is restored into the radio group only after the
 * listeners are attached.
 */
package com.miverel.esafemepro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.Preferences;
import com.miverel.esafemepro.utils.ToggleButtonGroupTableLayout;

public class BadgeSosActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badge_sos);

        // Need to enable this option to have back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Position codes use the tens digit for the row (1 top, 2 middle, 3 bottom) and the units
        // digit for the column (1 left, 2 right); bottom right, for example, is 32.
        RadioButton r1 = findViewById(R.id.rad_top_left);
        r1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking the previous button fires its listener too; only the newly checked button
            // saves and broadcasts.
            if (isChecked) {
                Preferences.setPositionBadgeSos(11);
                sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
            }
        });
        RadioButton r2 = findViewById(R.id.rad_top_right);
        r2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(12);
                sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
            }
        });
        RadioButton r3 = findViewById(R.id.rad_mid_left);
        r3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(21);
                sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
            }
        });
        RadioButton r4 = findViewById(R.id.rad_mid_right);
        r4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(22);
                sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
            }
        });
        RadioButton r5 = findViewById(R.id.rad_bottom_left);
        r5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(31);
                sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
            }
        });
        RadioButton r6 = findViewById(R.id.rad_bottom_right);
        r6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Preferences.setPositionBadgeSos(32);
                sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
            }
        });

        // The listeners are attached above before this restore, so a check change it causes writes
        // the same code back and broadcasts once more.
        ToggleButtonGroupTableLayout radiogroup = findViewById(R.id.rad_group);

        // A stored value other than these six codes matches no case, and this code then selects no
        // button.
        switch (Preferences.getPositionBadgeSos()) {
            case 11:
                radiogroup.onClick(r1);
                break;
            case 12:
                radiogroup.onClick(r2);
                break;
            case 21:
                radiogroup.onClick(r3);
                break;
            case 22:
                radiogroup.onClick(r4);
                break;
            case 31:
                radiogroup.onClick(r5);
                break;
            case 32:
                radiogroup.onClick(r6);
                break;
        }

        SeekBar seekbarsize = findViewById(R.id.seekbar_size);
        // setProgress runs before the listener is set, so loading the stored size neither writes
        // it back nor broadcasts.
        seekbarsize.setProgress(Preferences.getSizeBadgeSos());
        seekbarsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved and broadcast on every step of a drag, not only on release, so the badge
                // follows the thumb.
                Preferences.setSizeBadgeSos(progress);
                Intent i = new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS");
                sendBroadcast(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar seekbarAlpha = findViewById(R.id.seekbar_opacity);
        seekbarAlpha.setProgress(Preferences.getAlphaBadgeSos());
        seekbarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Like the size bar, each step of the drag stores the opacity and triggers a
                // redraw.
                Preferences.setAlphaBadgeSos(progress);
                Intent i = new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS");
                sendBroadcast(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the badge again whenever the screen comes back to the front, including the first
        // start.
        sendBroadcast(new Intent("com.miverel.esafemepro.SHOW_BADGE_SOS"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // When getPtiStatus is true the badge stays after leaving this screen; otherwise it is
        // removed.
        if (!Preferences.getPtiStatus()) {
            sendBroadcast(new Intent("com.miverel.esafemepro.REMOVE_BADGE_SOS"));
        }
    }
}
