/*
 * Shows a round SOS badge as a floating overlay window and turns a held press on it into an SOS
 * broadcast. show() builds the window parameters, inflates a CircleProgressView, sizes and fades
 * it, and attaches two listeners. The touch listener vibrates, turns the ring orange, enlarges it
 * and animates the value from 0 to 100 over 1500 ms on press. On release or cancel it turns the
 * ring red, resets the value to 0 and restores the scale. The animation-state listener sends
 * ACTION_BADGE_SOS with type Sos.BADGE when the animation goes idle at 100, and remove() and
 * setAlpha() act on the view made by the latest show().
 */
package com.miverel.esafemepro.pti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.CircleProgressView;

import com.miverel.esafemepro.R;

public class BadgeSos {

    /**
     * BroadcastSos registers an in-app receiver for this action and reports it to its listeners as
     * Sos.BADGE.
     */
    public final static String ACTION_BADGE_SOS = "com.miverel.esafemepro.BADGE_SOS";

    private final Context context;

    /**
     * Window size in pixels, applied to the layout params in show(); height also drives the
     * padding.
     */
    private final int height;
    private final int width;
    /**
     * Opacity on a 0–10 scale, divided by 10 when applied, so 10 is fully opaque and 5 is half.
     */
    private final int alpha;

    /**
     * Assigned by show(), so it is null before the first call, which remove() and setAlpha() check
     * for.
     */
    private CircleProgressView cv;

    public BadgeSos(Context context, int height, int width, int alpha) {
        this.context = context;
        this.height = height;
        this.width = width;
        this.alpha = alpha;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public void show(int x, int y) {

        WindowManager.LayoutParams params;

        // From Android M the overlay type is the accessibility one, which needs an accessibility
        // service context; FLAG_NOT_TOUCH_MODAL lets touches outside the badge reach windows
        // behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
        } else {
            // Older releases use the system error window type instead.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // With TOP|START gravity, x and y are offsets from the top-left corner, which is how
        // BadgeSosCoordinates computes them.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = x;
        params.y = y;
        params.height = height;
        params.width = width;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cv = (CircleProgressView) inflater.inflate(R.layout.badge_sos_view, null);

        cv.setAlpha((float) alpha / 10);

        int surroundingSize = 30; // Percentage surrounding the badge (30%)
        // The badge body is kept at 100/130 of the height, with half of the rest as padding on
        // each side; for height 150, 15000/130 = 115 by integer division, 150 - 115 = 35, and half
        // of that is 17.5, truncated to 17 px.
        int botContourWidth = (int) (0.5 * (height - (height * 100 / (100 + surroundingSize))));
        cv.setPadding(botContourWidth, botContourWidth, botContourWidth, botContourWidth);

        cv.setOnTouchListener((v, event) -> {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                vibrate();
                // Set Dark orange color for circleView (ring color)
                setColorCircleProgressView(ContextCompat.getColor(context, R.color.orange));

                // Set a value and animate it
                cv.setValue(0f);
                // The 1500 ms fill is the required hold time; the state listener below only acts
                // once the value settles at 100.
                cv.setValueAnimated(100, 1500);

                // Grows the badge by 30% over 100 ms as feedback while it is held.
                cv.animate().scaleX(1.3f).scaleY(1.3f).setDuration(100);
            }

            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Set Dark red color for circleView (ring color)
                setColorCircleProgressView(ContextCompat.getColor(context, R.color.red));

                // Reset the value
                cv.setValue(0);

                // A duration of 0 snaps the badge back to normal size at once.
                cv.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0);
            }

            // Consuming every event keeps ACTION_UP and ACTION_CANCEL of the same gesture coming
            // to this listener.
            return true;
        });

        // The SOS is broadcast only once the 1500 ms fill animation has completed
        cv.setOnAnimationStateChangedListener(animationState -> {

            // Both conditions are needed: IDLE alone also follows other value changes, so the
            // value must be exactly 100 as well.
            if (animationState == AnimationState.IDLE && cv.getCurrentValue() == 100) {
                Intent intentBadgeSos = new Intent(ACTION_BADGE_SOS);
                intentBadgeSos.putExtra("type", Sos.BADGE);
                context.sendBroadcast(intentBadgeSos);
            }
        });

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // If no WindowManager is available the badge is not shown, yet cv is still set.
        if (wm != null)
            wm.addView(cv, params);
    }

    // No-op
    public void setSize(int height, int width) {
    }

    public void remove() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getParent() is non-null only while the view is attached, so a second remove(), or one
        // before show(), does nothing.
        if (wm != null && cv != null && cv.getParent() != null)
            wm.removeView(cv);
    }

    public void setAlpha(int alpha) {
        if (cv != null)
            cv.setAlpha((float) alpha / 10);
    }

    /**
     * A single 50 ms pulse; VibrationEffect is used from Android O, and the plain millisecond call
     * is used below that.
     */
    private void vibrate() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(50);
            }
        }
    }

    /**
     * Fill, rim and both contours get one color so the whole ring changes together: orange while
     * pressed, red when released.
     */
    private void setColorCircleProgressView(int color) {
        cv.setFillCircleColor(color);
        cv.setRimColor(color);
        cv.setInnerContourColor(color);
        cv.setOuterContourColor(color);
    }
}
