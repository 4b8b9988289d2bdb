/*
 * Spinner labels; each index is used as a language id.
 */
package com.zenmenex.mfp.data;

public class AppConfig {
    public static String[] langs = {"Sp", "En", "Ge", "Ru", "Fr", "It"};
}
