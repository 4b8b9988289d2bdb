package com.zenmenex.mfp.utility;

import android.util.Log;

public class Logger {

    /** Debug messages may hold the device ID or the server's replies, so they follow the tag's log level. */
    public static void log(String tag, String message) {
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
