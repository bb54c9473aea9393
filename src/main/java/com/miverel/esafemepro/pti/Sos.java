/*
 * Lists the sources that can raise an SOS, and toString gives each a localized label. The label
 * comes from string resources resolved through the application context each time toString is
 * called, so it needs that context to be available then.
 */
package com.miverel.esafemepro.pti;

import com.miverel.esafemepro.R;
import com.miverel.esafemepro.app.App;

public enum Sos {
    SCREEN, SHAKE, MENU, BADGE, BUTTON, TIMER, MEDALLION, LOST_MEDALLION, SMARTBAND, LOST_SMARTBAND, CARDIAC, ESAFEME_SOS;

    @Override
    public String toString() {
        // Branches compare the constant's name; a constant that matches no branch yields an empty
        // string.
        if (this.name().equals("SCREEN")) {
            return App.getContext().getString(R.string.sos_by_button_onoff);
        } else if (this.name().equals("SHAKE")) {
            return App.getContext().getString(R.string.sos_by_shaking);
        } else if (this.name().equals("MENU")) {
            return App.getContext().getString(R.string.sos_by_menu);
        } else if (this.name().equals("BADGE")) {
            return App.getContext().getString(R.string.sos_by_badge);
        } else if (this.name().equals("WIDGET")) {
            return App.getContext().getString(R.string.sos_by_widget);
        } else if (this.name().equals("BUTTON")) {
            return App.getContext().getString(R.string.sos_by_dedicated_button);
        } else if (this.name().equals("TIMER")) {
            return App.getContext().getString(R.string.sos_by_esafeme_timer);
        } else if (this.name().equals("MEDALLION")) {
            return App.getContext().getString(R.string.sos_by_medallion);
        } else if (this.name().equals("LOST_MEDALLION")) {
            return App.getContext().getString(R.string.sos_by_loss_of_connection_with_medallion);
        } else if (this.name().equals("SMARTBAND")) {
            return App.getContext().getString(R.string.sos_by_smartband);
        } else if (this.name().equals("LOST_SMARTBAND")) {
            return App.getContext().getString(R.string.sos_by_loss_of_connection_with_smartband);
        } else if (this.name().equals("CARDIAC")) {
            return App.getContext().getString(R.string.sos_by_cardiac_arrest);
        } else if (this.name().equals("ESAFEME_SOS")) {
            return App.getContext().getString(R.string.sos_by_esafeme_sos);
        } else {
            return "";
        }
    }
}
