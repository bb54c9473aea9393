/*
 * Holds the drawable, title and descriptor text, application, intention and click count for one
 * entry, and applies one shared alpha across its visual parts. The alpha is stored on its own and
 * is pushed into the drawable and both text colours when setAlpha runs or when one of those parts
 * is set. Parts set before or after setAlpha therefore both end up faded.
 */
package com.miverel.esafemepro.models;

import android.graphics.drawable.Drawable;

public class Widget {
    private Drawable image;
    private StringView title;
    private StringView descriptor;
    private Application application;
    private Intention intention;
    private int alpha = 255, click = 0;

    public Widget() {
    }

    public Widget(Drawable image, StringView title, StringView descriptor, Application application, Intention intention, int click) {
        this.image = image;
        this.title = title;
        this.descriptor = descriptor;
        this.application = application;
        this.intention = intention;
        this.click = click;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
        getImage().setAlpha(this.alpha);
    }

    public StringView getTitle() {
        return title;
    }

    public void setTitle(StringView title) {
        int color;
        this.title = title;
        // The mask keeps RGB and ANDs the old alpha byte with the widget alpha: alpha 128 gives
        // 0x80ffffff, so an opaque title colour becomes half transparent. The title passed in must
        // not be null.
        color = ((this.alpha << 24) + 0x00ffffff);
        getTitle().setColor(getTitle().getColor() & color);
    }

    public StringView getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(StringView descriptor) {
        this.descriptor = descriptor;
        int color = ((this.alpha << 24) + 0x00ffffff);
        getDescriptor().setColor(getDescriptor().getColor() & color);
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Intention getIntention() {
        return intention;
    }

    public void setIntention(Intention intention) {
        this.intention = intention;
    }

    public int getClick() {
        return click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    /**
     * Expects 0–255, since higher bits shift out of the int. Each text colour is first forced
     * opaque with 0xff000000, so the result takes exactly this alpha instead of an AND with its
     * old one. Null parts are skipped.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        int color = ((this.alpha << 24) + 0x00ffffff);
        if (getImage() != null) {
            getImage().setAlpha(this.alpha);
        }
        if (getDescriptor() != null) {
            getDescriptor().setColor((getDescriptor().getColor() | 0xff000000) & color);
        }
        if (getTitle() != null) {
            getTitle().setColor((getTitle().getColor() | 0xff000000) & color);
        }
    }
}
