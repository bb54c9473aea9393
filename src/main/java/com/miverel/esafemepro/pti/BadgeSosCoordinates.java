package com.miverel.esafemepro.pti;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.miverel.esafemepro.app.Preferences;

public class BadgeSosCoordinates {

    private static final int MARGIN = 8;



    public static int getX(Context context) {
        int size = getDimension(context);
        if (Preferences.getPositionBadgeSos() == 11 || Preferences.getPositionBadgeSos() == 21 || Preferences.getPositionBadgeSos() == 31) {
            return MARGIN;
        } else if (Preferences.getPositionBadgeSos() == 12 || Preferences.getPositionBadgeSos() == 22 || Preferences.getPositionBadgeSos() == 32) {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            Point size1 = new Point();
            display.getSize(size1);
            return size1.x - size - MARGIN;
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
            Point size1 = new Point();
            display.getSize(size1);
            return (size1.y - size) / 2;
        } else if (Preferences.getPositionBadgeSos() == 31 || Preferences.getPositionBadgeSos() == 32) {
            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = window.getDefaultDisplay();
            Point size1 = new Point();
            display.getSize(size1);
            int border = 4*MARGIN;
            return size1.y - size - border;
        }
        return MARGIN;
    }



    public static int getDimension(Context context) {
        int sizeMey = Preferences.getSizeBadgeSos();
        ActivityManager actMng = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (actMng != null) {
            if (sizeMey == 0) {
                return (int) ((double) actMng.getLauncherLargeIconSize() * 1.5);
            } else if (sizeMey == 1) {
                return actMng.getLauncherLargeIconSize() * 2;
            } else if (sizeMey == 2) {
                return (int) ((double) actMng.getLauncherLargeIconSize() * 2.5);
            } else {
                return 100;
            }
        } else {
            return 100;
        }
    }
}
