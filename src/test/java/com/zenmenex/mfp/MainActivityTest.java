/*
 * Robolectric tests of MainActivity as a whole, run against the local server that TestSupport
 * starts. They cover the three-page pager and its bottom-bar icons, the start-up requests that
 * fill AppDataManager for the settings page, the connection-failure toast, registration and the
 * sorted play list, and the language switch that restarts the activity. Each test begins with
 * TestSupport.reset, because AppDataManager, the singletons and the API client are process-wide
 * static state that earlier tests leave behind. Server answers arrive on other threads, so the
 * tests poll with waitUntil instead of asserting right after setup.
 */
package com.zenmenex.mfp;

import static com.zenmenex.mfp.TestSupport.icon;
import static com.zenmenex.mfp.TestSupport.rowName;
import static com.zenmenex.mfp.TestSupport.text;
import static com.zenmenex.mfp.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import com.zenmenex.mfp.activities.MainActivity;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.managers.LanguageManager;
import com.zenmenex.mfp.singletones.FrequencySingleton;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void startsWithThreePagesAndTheBottomBarFollowsThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ViewPager pager = activity.findViewById(R.id.vpMain);
        assertEquals(3, pager.getAdapter().getCount());
        // The current page's icon uses its _en drawable and every other icon its plain one, as the
        // later asserts on play and settings check.
        assertEquals(R.drawable.freq_en, icon(root, R.id.imgPlay));

        activity.findViewById(R.id.imgInfo).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.info_en, icon(root, R.id.imgInfo));
        assertEquals(R.drawable.freq, icon(root, R.id.imgPlay));

        activity.findViewById(R.id.imgSettings).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.settings_en, icon(root, R.id.imgSettings));

        // Moving the pager directly, not through an icon tap, must still update the bar.
        pager.setCurrentItem(0);
        assertEquals(R.drawable.freq_en, icon(root, R.id.imgPlay));
        assertEquals(R.drawable.settings, icon(root, R.id.imgSettings));
    }

    @Test
    public void startFillsTheAppDataThatSettingsShows() throws Exception {
        // Cleared so that the assertion below can only pass if this start-up refills it.
        AppDataManager.payText = "";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the plan prices from the server before reading the other fields the settings
        // page shows.
        waitUntil(() -> !AppDataManager.price3.isEmpty());
        assertEquals("Subscribe to choose frequencies", AppDataManager.payText);
        assertTrue(AppDataManager.getInfoLink().endsWith("/app/info-en.html"));

        activity.findViewById(R.id.imgSettings).performClick();
        View root = activity.getWindow().getDecorView();
        assertEquals("Subscribe to choose frequencies", text(root, R.id.txtPay));
        assertEquals("1 month", text(root, R.id.text1));
        assertEquals("3 months", text(root, R.id.text3));
        assertEquals("9.90 EUR", text(root, R.id.price1));
        assertEquals("17.90 EUR", text(root, R.id.price2));
        assertEquals("24.90 EUR", text(root, R.id.price3));
    }

    @Test
    public void noServerAnsweringShowsNoConnection() throws Exception {
        // The configured URL is saved so that the finally block can restore it for later tests.
        String url = System.getProperty("mfp.api.url");
        int freePort;
        // Port 0 makes the OS pick a free port, and the socket closes at once, so nothing listens
        // there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        System.setProperty("mfp.api.url", "http://127.0.0.1:" + freePort + "/app/");
        // The API client is cached in a static field, so it must be dropped for the new URL to
        // take effect, and dropped again after the URL is restored.
        TestSupport.newApiClient();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.mes_no_connetion), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("mfp.api.url", url);
            TestSupport.newApiClient();
        }
    }

    @Test
    public void playPageRegistersAndShowsTheSortedList() throws Exception {
        // Starts as paid with an expiry to show that the server's unpaid reply overwrites both
        // fields during start-up.
        AppDataManager.isDataEnabled = true;
        AppDataManager.expired = "before";
        MainActivity activity = TestSupport.startWithList();
        // Rows are expected in alphabetical order while nothing is checked.
        assertEquals("Headache", rowName(activity, 0));
        assertEquals("Influenza", rowName(activity, 1));
        assertEquals("Insomnia", rowName(activity, 2));
        // The progress bar must be gone once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.pbMain).getVisibility());
        assertFalse(AppDataManager.isDataEnabled);
        assertEquals("", AppDataManager.expired);

        activity.findViewById(R.id.imgSettings).performClick();
        assertEquals("3 frequencies in the list", text(activity.getWindow().getDecorView(), R.id.txtList));
    }

    @Test
    public void registrationErrorShowsItsAnswer() throws Exception {
        // An empty device id is expected to make the server answer with an error, and the toast
        // shows that answer text.
        TestSupport.grantPhoneState("");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No device id", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingAnotherLanguageRestartsInIt() throws Exception {
        MainActivity activity = TestSupport.startWithList();
        Spinner spinner = activity.findViewById(R.id.spLang);
        activity.findViewById(R.id.imgLanguage).performClick();
        // Tapping the language icon must open a popup before any choice is made.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        // Item 1 is expected to leave the activity running and start nothing, while item 2
        // switches to German, drops the loaded frequencies and restarts MainActivity.
        spinner.setSelection(1);
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        spinner.setSelection(2);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(FrequencySingleton.getInstance().isLoaded());
        assertEquals("de", LanguageManager.getInstance(activity).getStringLang());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent is replayed to show that the new instance refetches both the texts
        // and the list in German, with rows sorted by their German names.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitUntil(() -> AppDataManager.payText.startsWith("Abonnieren"));
        waitUntil(() -> TestSupport.list(restarted).getChildCount() == 3);
        assertEquals("Grippe", rowName(restarted, 0));
        assertEquals("Kopfschmerzen", rowName(restarted, 1));
    }
}
