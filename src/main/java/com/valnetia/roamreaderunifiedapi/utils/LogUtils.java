/*
 * Sends the library's log lines to Android's Log: text at debug level, a throwable at warning
 * level with its stack trace, and info and error text at their own levels.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

/**
 * The library's log, on Android's.
 */
public final class LogUtils {
    public static void write(String tag, String message) {
        Log.d(tag, message);
    }

    public static void write(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

    public static void writeInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void writeError(String tag, String message) {
        Log.e(tag, message);
    }
}
