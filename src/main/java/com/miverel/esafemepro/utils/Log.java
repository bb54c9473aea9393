package com.miverel.esafemepro.utils;

import com.hypertrack.hyperlog.HyperLog;
import com.miverel.esafemepro.app.Preferences;

public class Log {

    private static final boolean DEBUG = false;

    public static final int VERBOSE = 2;

    public static void i(String tag, String msg) {
        if (Preferences.isHyperLog()) {
            HyperLog.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Preferences.isHyperLog()) {
            HyperLog.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Preferences.isHyperLog()) {
            HyperLog.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (Preferences.isHyperLog()) {
            HyperLog.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Preferences.isHyperLog()) {
            HyperLog.w(tag, msg);
        }
    }

}
