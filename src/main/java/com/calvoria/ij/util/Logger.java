/*
 * Thin wrappers over android.util.Log, one per level; log and debug both write at debug level, and
 * the Throwable overloads of log and error attach its stack trace.
 */
package com.calvoria.ij.util;

import android.util.Log;

/**
 * The library's log, on android.util.Log.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
