package com.zenmenex.mfp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenex.mfp.activities.MainActivity;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.networks.MainApiService;
import com.zenmenex.mfp.singletones.FrequencySingleton;
import com.zenmenex.mfp.singletones.PlaySingleton;
import com.zenmenex.mfp.singletones.ProgramSingleton;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ApiServer;

/** Starts the server stand-in once for the test run, resets the app's process-wide state, and reads screens. */
public class TestSupport {

    public static final String DEVICE_ID = "358240051111110";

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

    /** Drops the cached client, so that the next request reads mfp.api.url again. */
    public static void newApiClient() throws Exception {
        Field apiService = MainApiService.class.getDeclaredField("apiService");
        apiService.setAccessible(true);
        apiService.set(null, null);
    }

    /** Runs the main looper until the condition holds, for the server's answers to arrive. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void grantPhoneState(String deviceId) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
    }

    /** MainActivity with the phone state granted, once the Play page shows the server's list. */
    public static MainActivity startWithList() throws InterruptedException {
        return startControllerWithList().get();
    }

    /** The same, through its controller, for tests that take it through its lifecycle. */
    public static ActivityController<MainActivity> startControllerWithList() throws InterruptedException {
        grantPhoneState(DEVICE_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> list(controller.get()).getChildCount() == 3);
        return controller;
    }

    /** The Play page's list, laid out so that its rows exist. */
    public static RecyclerView list(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvPrograms);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    public static String rowName(MainActivity activity, int row) {
        return text(list(activity).getChildAt(row), R.id.txtName);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
