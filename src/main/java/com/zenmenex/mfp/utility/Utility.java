/*
 * Two static helpers: one reads the telephony device id and falls back when the permission is
 * refused, the other formats a count of seconds as a clock label.
 */
package com.zenmenex.mfp.utility;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Utility {

    /**
     * The device id, or "" while READ_PHONE_STATE is not granted.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            Logger.log("Utility", "getImei", e);
            return "";
        }
    }

    /**
     * Seconds as hh:mm:ss, e.g. 300 as 00:05:00.
     */
    public static String format(int seconds) {
        // Hours do not wrap at 24: 90000 seconds gives 25:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
