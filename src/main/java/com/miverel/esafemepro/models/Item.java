/*
 * Models one tile of a grid, with an image, title and descriptor texts, and alpha. It turns raw
 * click and long-click calls into single, double or long actions through optional listeners.
 * suspend blocks all three actions for a set time using a CountDownTimer and reports the start and
 * end to a status listener.
 */
package com.miverel.esafemepro.models;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;

/**
 * Classe représentant un élément de la grille d'affichage de l'écran d'accueil
 */
public class Item
{
    private Drawable image;
    private StringView title;
    private StringView descriptor;
    private OnClickListener onClickListener;
    private OnClickListener onDoubleClickListener;
    private OnClickListener onLongClickListener;
    /**
     * Alpha ranges over 0 to 255, and 255 means fully opaque.
     */
    private int alpha = 255;
    private CountDownTimer suspendTimer;
    private boolean isSuspended = false;

    /**
     * Time of the previous onClick call in epoch milliseconds. At 0 the first click always counts
     * as a single click.
     */
    private long timestamp = 0;
    private static final int DOUBLE_CLICK_TIMEOUT = 300;

    public interface OnClickListener
    {
        public void doAction();
    }

    public interface OnStatusChangeListener
    {
        public void onSuspend();
        public void onSuspendFinish();
    }

    public Item()
    {
    }

    public Item(Drawable image, StringView title, StringView descriptor)
    {
        this.image = image;
        this.title = title;
        this.descriptor = descriptor;
    }


    ///////////////////////////// GETTERS / SETTERES ////////////////////////////

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public StringView getTitle() {
        return title;
    }

    public void setTitle(StringView title) {
        this.title = title;
    }

    public StringView getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(StringView descriptor) {
        this.descriptor = descriptor;
    }

    public void setOnClickListener(OnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    public void setOnDoubleClickListener(OnClickListener onDoubleClickListener)
    {
        this.onDoubleClickListener = onDoubleClickListener;
    }

    public void setOnLongClickListener(OnClickListener onLongClickListener)
    {
        this.onLongClickListener = onLongClickListener;
    }

    public boolean onClick() {
        // The timestamp updates on every call, even when suspended or without a listener. Example:
        // clicks at t=1000 and t=1250 give an elapsed time of 250, which is within 300, so the
        // second click is a double click. The first click of that pair already ran the
        // single-click action.
        final long elapsedTime = System.currentTimeMillis() - timestamp;
        timestamp = System.currentTimeMillis();
        // A click within 300 ms never falls back to the single-click listener. Without a
        // double-click listener, or while suspended, it does nothing and returns false.
        if (elapsedTime <= DOUBLE_CLICK_TIMEOUT) {
            if (onDoubleClickListener != null && !isSuspended) {
                onDoubleClickListener.doAction();
                return true;
            }
        } else {
            if (onClickListener != null && !isSuspended) {
                onClickListener.doAction();
                return true;
            }
        }
        // Returns false when no action ran, letting the caller treat the click as unhandled.
        return false;
    }

    public boolean onLongClick() {
        if (onLongClickListener != null && !isSuspended) {
            onLongClickListener.doAction();
            return true;
        }
        return false;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return this.alpha;
    }

    /**
     * Suspend l'action de l'item pendant une certaine durée
     * @param milliseconds
     */
    public void suspend(int milliseconds, final OnStatusChangeListener listener)
    {
        // annule le timer précédent
        if (suspendTimer != null) {
            // Cancelling the earlier timer stops its onFinish from clearing isSuspended before the
            // new period ends.
            suspendTimer.cancel();
        }

        isSuspended = true;
        // The listener is called directly, so it must not be null.
        listener.onSuspend();

        // nouveau timer
        suspendTimer = new CountDownTimer(milliseconds, milliseconds) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                isSuspended = false;
                listener.onSuspendFinish();
            }
        }.start();
    }
}
