/*
 * Mirrors the android.util.Log level methods but forwards a call only when DEBUG is true. Since
 * DEBUG is a false constant, every call here currently does nothing, including the request and
 * token traces in SOAPHelper.
 */
package com.miverel.wsoutdoor;

public class Log {

    private final static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            android.util.Log.e(tag, msg);
        }
    }
}
