package com.zenmenex.mfp.utility;

import android.util.Log;

public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
