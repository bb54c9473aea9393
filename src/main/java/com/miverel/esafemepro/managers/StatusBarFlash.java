/*
 * Limits the flash overlay to a strip 25 dp tall.
 */
package com.miverel.esafemepro.managers;

import android.content.Context;

public class StatusBarFlash extends ScreenFlash {

    public StatusBarFlash(Context context) {
        this.context = context;
        width = -1;
        // Converts dp to pixels and rounds up; at density 2.625, 25 × 2.625 = 65.625 gives 66
        // pixels.
        height = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
    }

}
