// Stand-in for the HyperLog library, which no registry here serves: only what App, utils/Log and
// RemoteMessageParser call. It appends "timestamp level/tag: message" lines to a file in the app's files dir.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HyperLog {

    private static final String FILE_NAME = "hyperlog.txt";

    private static File logFile;
    private static int logLevel = Log.WARN;

    public static synchronized void initialize(Context context) {
        logFile = new File(context.getFilesDir(), FILE_NAME);
    }

    // Levels as android.util.Log: lines below this level are not written
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        write(Log.VERBOSE, "V", tag, message);
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, "D", tag, message);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, "I", tag, message);
    }

    public static void w(String tag, String message) {
        write(Log.WARN, "W", tag, message);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, "E", tag, message);
    }

    // The file holding the logs written so far, or null when there is none
    public static synchronized File getDeviceLogsInFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        return file.exists() ? file : null;
    }

    // Lines logged before initialize() are not kept
    private static synchronized void write(int level, String letter, String tag, String message) {
        if (logFile == null || level < logLevel) {
            return;
        }

        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(timestamp + " " + letter + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("HyperLog", "Cannot write " + logFile, e);
        }
    }
}
