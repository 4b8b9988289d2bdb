/*
 * Keeps server-provided texts, prices and flags in static fields shared by every screen, with one
 * listener told when the info link changes.
 */
package com.zenmenex.mfp.data;

public class AppDataManager {

    private static String infoLink = "";

    public static boolean isDataEnabled = false;
    public static String expired = "";
    public static String payText = "";

    public static String text1 = "";
    public static String text2 = "";
    public static String text3 = "";

    public static String price1 = "";
    public static String price2 = "";
    public static String price3 = "";

    /**
     * Only one listener is held; setting another replaces it.
     */
    private static InfoLinkListener infoLinkListener;


    public static void setInfoLink(String _infoLink) {
        infoLink = _infoLink;

        // Called on the setter's thread, after the new link is stored.
        if(infoLinkListener != null){
            infoLinkListener.onLinkChanged();
        }
    }

    public static String getInfoLink() {
        return infoLink;
    }

    public static void setInfoLinkListener(InfoLinkListener linkListener) {
        infoLinkListener = linkListener;
    }

    public static void removeInfoLinkListener(InfoLinkListener linkListener) {
        // Clears only when the given listener is the current one.
        if (infoLinkListener == linkListener) infoLinkListener = null;
    }

    public interface InfoLinkListener {
        void onLinkChanged();
    }
}
