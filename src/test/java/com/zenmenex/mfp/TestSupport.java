package com.zenmenex.mfp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.singletones.FrequencySingleton;
import com.zenmenex.mfp.singletones.PlaySingleton;
import com.zenmenex.mfp.singletones.ProgramSingleton;

import java.util.function.BooleanSupplier;

import stubserver.ApiServer;

/** Starts the server stand-in once for the test run and resets the app's process-wide state. */
public class TestSupport {

    public static void reset() throws Exception {
        if (System.getProperty("mfp.api.url") == null) {
            System.setProperty("mfp.api.url", "http://127.0.0.1:" + ApiServer.start(0).getPort() + "/app/");
        }
        FrequencySingleton.getInstance().clearData();
        ProgramSingleton.getInstance().program = null;
        PlaySingleton.getInstance().isPlaing = false;
        AppDataManager.isDataEnabled = false;
        AppDataManager.expired = "";
    }

    /** Runs the main looper until the condition holds, for the server's answers to arrive. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
