/*
 * Computes the badge size and its top-left position in pixels from the saved badge preferences,
 * for use as window offsets in BadgeSos.show(). The position code's tens digit picks the row (1
 * top, 2 centred, 3 bottom) and its units digit picks the column (1 left, 2 right). Any other code
 * falls back to the top-left margin. Both coordinate methods call getDimension() so that right and
 * bottom placements can subtract the badge size.
 */
package com.miverel.esafemepro.pti;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.miverel.esafemepro.app.Preferences;

public class BadgeSosCoordinates {

    /**
     * Gap in pixels from the screen edges; the bottom row uses four times this.
     */
    private static final int MARGIN = 8;



    public static int getX(Context context) {
        int size = getDimension(context);
        if (Preferences.getPositionBadgeSos() == 11 || Preferences.getPositionBadgeSos() == 21 || Preferences.getPositionBadgeSos() == 31) {
            return MARGIN;
        } else if (Preferences.getPositionBadgeSos() == 12 || Preferences.getPositionBadgeSos() == 22 || Preferences.getPositionBadgeSos() == 32) {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            // Right column: for a 1080 px wide display and a 144 px badge, x = 1080 - 144 - 8 =
            // 928.
            return displaySize.x - size - MARGIN;
        }
        return MARGIN;
    }



    public static int getY(Context context) {
        int size = getDimension(context);
        if (Preferences.getPositionBadgeSos() == 11 || Preferences.getPositionBadgeSos() == 12) {
            return MARGIN;
        } else if (Preferences.getPositionBadgeSos() == 21 || Preferences.getPositionBadgeSos() == 22) {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            // Middle row: for a 2160 px tall display and a 144 px badge, y = (2160 - 144) / 2 =
            // 1008.
            return (displaySize.y - size) / 2;
        } else if (Preferences.getPositionBadgeSos() == 31 || Preferences.getPositionBadgeSos() == 32) {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            // The bottom row keeps 32 px clear, so for the same display y = 2160 - 144 - 32 =
            // 1984.
            int border = 4*MARGIN;
            return displaySize.y - size - border;
        }
        return MARGIN;
    }



    /**
     * Size preference 0, 1 and 2 scale the launcher large icon size by 1.5, 2 and 2.5; a 96 px
     * icon gives 144, 192 or 240. Any other value, or no ActivityManager, gives 100.
     */
    public static int getDimension(Context context) {
        int sizeBadge = Preferences.getSizeBadgeSos();
        ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (actMng != null) {
            if (sizeBadge == 0) {
                return (int) (actMng.getLauncherLargeIconSize() * 1.5);
            } else if (sizeBadge == 1) {
                return actMng.getLauncherLargeIconSize() * 2;
            } else if (sizeBadge == 2) {
                return (int) (actMng.getLauncherLargeIconSize() * 2.5);
            } else {
                return 100;
            }
        } else {
            return 100;
        }
    }
}
