/*
 * Blinks a half-transparent red overlay. start() spawns a thread that posts alternating show and
 * hide messages to a Handler every 500 ms, and the Handler adds or removes one coloured View on an
 * OverlayView. The volatile running flag is the only link between that thread and stop(), and the
 * loop finishes its current cycle before it exits. The Handler is bound to the Looper of the
 * thread that builds the object, so construction needs a Looper thread, and the views are touched
 * there.
 */
package com.miverel.esafemepro.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.miverel.esafemepro.utils.OverlayView;

public class ScreenFlash {

    private static final String TAG = "ScreenFlash";

    // Context
    protected Context context;

    // View
    protected int width = -1;
    /**
     * Passed to the OverlayView only when it is first created, so subclasses must set width and
     * height before the first flash.
     */
    protected int height = -1;

    // Flash thread
    private volatile boolean running = false;

    private static final int MSG_FLASH = 1;
    private static final int COLOR = 0x80FF0000; // half-transparent red
    private View view;
    private OverlayView overlayView;

    // Constructors
    public ScreenFlash() {
    }

    public ScreenFlash(Context context) {
        this.context = context;
    }

    // Start flash (thread)
    public void start() {
        Log.i(TAG, "Start flash screen");
        // Keeps a second start() from spawning another thread while the flag is set.
        if (running)
            return;
        running = true;
        new Thread(runnableFlash).start();
    }

    // Stop flash (thread)
    public void stop() {
        Log.i(TAG, "Stop flash screen");
        running = false;
    }

    // Runnable
    private final Runnable runnableFlash = new Runnable() {
        public void run() {
            while (running) {
                handler.sendEmptyMessage(MSG_FLASH);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A message with what 0 means hide, so each show is followed by a hide 500 ms
                // later, giving a 1 s blink period.
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    // Handler
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == MSG_FLASH) {
                if (view == null) {
                    view = new View(context);
                    view.setBackgroundColor(COLOR);
                }
                // Created lazily on the first show, with the size fields as they are at that
                // moment.
                if (overlayView == null) {
                    overlayView = new OverlayView(context);
                    overlayView.setWidth(width);
                    overlayView.setHeight(height);
                }
                overlayView.add(view);
            } else {
                if (overlayView == null) {
                    overlayView = new OverlayView(context);
                }
                overlayView.remove(view);
            }
            return true;
        }
    });
}
