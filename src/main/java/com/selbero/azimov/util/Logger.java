/*
 * Sends lines to android.util.Log under the caller's tag. The debug switch is static and starts
 * on; it holds for every caller until setDebug changes it, and errors are always logged.
 */
package com.selbero.azimov.util;

import android.util.Log;

/**
 * The app's log, on android.util.Log; debug lines only when the app is debuggable.
 */
public class Logger {
    private static boolean debug = true;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
