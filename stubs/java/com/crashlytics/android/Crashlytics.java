// Stand-in for Crashlytics (not served by Maven Central; a crash-reporting service): it writes
// the exception to the log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
