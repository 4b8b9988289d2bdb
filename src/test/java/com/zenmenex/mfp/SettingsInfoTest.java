/*
 * Robolectric tests of the info and settings pages against the local server: the info WebView's
 * URL, the plan choice that builds the payment link, and the checks made before an order is sent.
 * openSettings starts MainActivity with the phone state granted and waits until both the plan
 * prices and the frequency list have arrived. It then sets expired itself, because the server's
 * replies leave it empty, and switches to the settings page.
 */
package com.zenmenex.mfp;

import static com.zenmenex.mfp.TestSupport.icon;
import static com.zenmenex.mfp.TestSupport.text;
import static com.zenmenex.mfp.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenmenex.mfp.activities.MainActivity;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.singletones.FrequencySingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {

    private MainActivity activity;
    private View page;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static String loadedUrl(MainActivity activity) {
        // Reads, through the WebView's shadow, the last URL handed to the info page.
        return shadowOf((WebView) activity.findViewById(R.id.wvInfo)).getLastLoadedUrl();
    }

    @Test
    public void infoPageLoadsTheLinkAtCreationAndWhenItArrives() throws Exception {
        // With the link emptied, the first activity can only load it after the server's reply sets
        // it, so this covers a link that arrives late.
        AppDataManager.setInfoLink("");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> loadedUrl(first).endsWith("/app/info-en.html"));

        // A second activity, created once the link is known, must load it at creation without
        // waiting.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AppDataManager.getInfoLink(), loadedUrl(second));
    }

    /** The Settings page, once the start-up requests have filled the plans and the list. */
    private void openSettings(String expired) throws InterruptedException {
        TestSupport.grantPhoneState(TestSupport.DEVICE_ID);
        // Emptied so that the wait below sees this start-up's plan reply rather than an earlier
        // test's value.
        AppDataManager.price2 = "";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !AppDataManager.price2.isEmpty() && FrequencySingleton.getInstance().isLoaded());
        // The stand-in never gives an end of subscription: a paid reply's text.
        AppDataManager.expired = expired;
        activity.findViewById(R.id.imgSettings).performClick();
        // The order button's parent is the settings page, the scope for its fields and plan icons.
        page = (View) activity.findViewById(R.id.butOrder).getParent();
    }

    private void order(String name, String email) {
        ((EditText) page.findViewById(R.id.etName)).setText(name);
        ((EditText) page.findViewById(R.id.etEmail)).setText(email);
        page.findViewById(R.id.butOrder).performClick();
    }

    @Test
    public void planTapMarksItAndTheOrderOpensItsPaymentPage() throws Exception {
        openSettings("2027-01-31");
        assertEquals("2027-01-31", text(page, R.id.txtExpired));

        // Plans act as a single choice: tapping the second one clears the others.
        page.findViewById(R.id.img2m).performClick();
        assertEquals(R.drawable.cb_off, icon(page, R.id.img1m));
        assertEquals(R.drawable.cb_on, icon(page, R.id.img2m));
        assertEquals(R.drawable.cb_off, icon(page, R.id.img3m));

        order("Ann", "ann@example.org");
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payment.getAction());
        String url = payment.getData().toString();
        // The payment URL carries the device id, the chosen plan's amount and the URL-encoded
        // email, with @ written as %40.
        assertTrue(url, url.contains("pay.php?imei=" + TestSupport.DEVICE_ID + "&amount=17.90&email=ann%40example.org"));
        // No log line may contain the email or the device id.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains("example.org") || log.msg.contains(TestSupport.DEVICE_ID));
        }
    }

    @Test
    public void orderNeedsNameAndEmail() throws Exception {
        openSettings("");
        order("", "ann@example.org");
        // Either empty field blocks the order with the same message.
        assertEquals(activity.getString(R.string.mes_no_fields), ShadowToast.getTextOfLatestToast());
        // Reset so that the count below covers only the second attempt.
        ShadowToast.reset();
        order("Ann", "");
        assertEquals(activity.getString(R.string.mes_no_fields), ShadowToast.getTextOfLatestToast());
        // Sleeping and idling gives a late server answer the chance to show up as a started
        // activity or an extra toast.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void orderWithoutAPlanSendsOneAndShowsTheServersError() throws Exception {
        openSettings("");
        // With no plan tapped the order still goes out, and the toast is expected to carry the
        // server's error answer naming amount 1.
        order("Ann", "ann@example.org");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown amount: 1", ShadowToast.getTextOfLatestToast());
    }
}
