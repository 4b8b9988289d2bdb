/*
 * Maps the app's language between a two-letter code and an index from 0 to 5, reads the chosen
 * index from the "biosettings" preferences under "lang", and applies a new choice to the context's
 * resources. getInstance stores its context in a static field, so each later getLang or setLang
 * call works on the most recently passed context. getStringLang and setLang both turn the index
 * back into a code through the same table.
 */
package com.zenmenex.mfp.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageManager {

    private static LanguageManager ourInstance = new LanguageManager();
    private static Context context;

    /**
     * Each call replaces the shared context; the instance itself is created once, when the class
     * loads.
     */
    public static LanguageManager getInstance(Context _context) {
        context = _context;
        return ourInstance;
    }

    public int getLang() {
        int defaultLocale = 0;

        try {
            // Takes the first two characters of the default locale, e.g. "en_US" gives "en" and
            // index 1; a shorter string throws, is caught, and the default stays 0.
            String phoneLcc = Locale.getDefault().toString().substring(0,2);
            defaultLocale = getIntLoc(phoneLcc);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences settings = context.getSharedPreferences("biosettings", Context.MODE_PRIVATE);
        // A saved index wins over the phone language; without one, the derived default is
        // returned.
        return settings.getInt("lang", defaultLocale);
    }

    public String getStringLang() {
        return getStringLoc(getLang());
    }

    public void setLang(int _loc) {
        // Indices outside 0..5 are ignored and nothing changes.
        if (_loc < 0 || _loc > 5) return;
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(getStringLoc(_loc));
        res.updateConfiguration(conf, dm);
        // The resources are updated before the choice is saved, and apply writes the preference
        // asynchronously.
        SharedPreferences settings = context.getSharedPreferences("biosettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lang", _loc);
        editor.apply();
    }

    private static int getIntLoc(String _loc) {
        int currentLoc = 0;

        // A code outside the six leaves 0, so an unlisted phone language such as "pt" maps to
        // "es".
        switch (_loc) {
            case "es":
                currentLoc = 0;
                break;
            case "en":
                currentLoc = 1;
                break;
            case "de":
                currentLoc = 2;
                break;
            case "ru":
                currentLoc = 3;
                break;
            case "fr":
                currentLoc = 4;
                break;
            case "it":
                currentLoc = 5;
                break;
        }

        return currentLoc;
    }

    private static String getStringLoc(int _loc) {
        String currentLoc;

        switch (_loc) {
            case 0:
                currentLoc = "es";
                break;
            case 1:
                currentLoc = "en";
                break;
            case 2:
                currentLoc = "de";
                break;
            case 3:
                currentLoc = "ru";
                break;
            case 4:
                currentLoc = "fr";
                break;
            case 5:
                currentLoc = "it";
                break;
            // Any index outside 0..5 falls back to "en".
            default:
                currentLoc = "en";
        }

        return currentLoc;
    }
}
