/*
 * Robolectric tests of the play page: the start-up permission request, listener ownership across
 * two activities, search, checkboxes for paid users, the info toast, the duration dialog, and
 * playback. Playback is observed through ShadowAudioTrack: a listener records each written buffer
 * with its track, frequency measures the tone from zero crossings, and tick fires the native
 * new-position event through reflection to stand for one second of audio. Each test starts from
 * TestSupport.reset, and tearDown pauses PlaySingleton so that a running program does not carry
 * into the next test.
 */
package com.zenmenex.mfp;

import static com.zenmenex.mfp.TestSupport.icon;
import static com.zenmenex.mfp.TestSupport.list;
import static com.zenmenex.mfp.TestSupport.rowName;
import static com.zenmenex.mfp.TestSupport.text;
import static com.zenmenex.mfp.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.zenmenex.mfp.activities.MainActivity;
import com.zenmenex.mfp.data.AppDataManager;
import com.zenmenex.mfp.model.ProgramModel;
import com.zenmenex.mfp.singletones.FrequencySingleton;
import com.zenmenex.mfp.singletones.PlaySingleton;
import com.zenmenex.mfp.singletones.ProgramSingleton;
import com.zenmenex.mfp.utility.Utility;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest {

    private MainActivity activity;
    private View page;
    /**
     * Kept in step with tones: index i of each list is the i-th written buffer and the track it
     * went to.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final List<byte[]> tones = new ArrayList<>();
    /**
     * Listeners are added through a static method, so this one is removed in tearDown or it would
     * record later tests' audio.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener written = (track, data, format) -> {
        tracks.add(track);
        tones.add(data);
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ShadowAudioTrack.addAudioDataListener(written);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(written);
        // PlaySingleton outlives the activity, so any playback a test started is paused here.
        PlaySingleton.getInstance().pause();
    }

    private void open() throws InterruptedException {
        activity = TestSupport.startWithList();
        // R.id.imgPlay and R.id.imgInfo also name bottom-bar icons, so lookups start from the
        // search field's parent to reach the play page's own views.
        page = (View) activity.findViewById(R.id.etSearch).getParent();
    }

    /** The stand-in answers unpaid; only test code sets the app to paid. */
    private void pay() {
        AppDataManager.isDataEnabled = true;
        // Notifying the adapter makes the rows rebind, so their checkboxes reflect the paid state.
        list(activity).getAdapter().notifyDataSetChanged();
    }

    private View row(int position) {
        // An index among the laid-out children, which follow the sorted order rather than the data
        // order.
        return list(activity).getChildAt(position);
    }

    private void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ProgramModel program() {
        return ProgramSingleton.getInstance().getProgram();
    }

    /** What the host does each second of audio: a new-position event from the native side. */
    private static void tick(AudioTrack track) throws Exception {
        // postEventFromNative and NATIVE_EVENT_NEW_POS are private in AudioTrack, hence
        // reflection; the event is sent with a WeakReference to the track as its first argument.
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        Field newPosition = AudioTrack.class.getDeclaredField("NATIVE_EVENT_NEW_POS");
        newPosition.setAccessible(true);
        // The looper is then idled so that the position listener runs before the test reads the
        // counters.
        post.invoke(null, new WeakReference<>(track), newPosition.getInt(null), 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frequency of 16-bit PCM at 8000 samples a second, from its zero crossings. */
    private static double frequency(byte[] pcm) {
        int crossings = 0;
        short previous = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            // Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign
            // when shifted.
            short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            // The check on i skips comparing the first sample with the seed value 0.
            if (i > 0 && (previous < 0) != (sample < 0)) crossings++;
            previous = sample;
        }
        // A tone of f Hz over T seconds crosses zero about 2fT times; for 2 s at 20 Hz, 32000
        // bytes are 16000 samples or T = 2, there are 79 crossings, and 80 / (2 × 2) gives 20.
        return (crossings + 1) / (2.0 * pcm.length / 2 / 8000);
    }

    @Test
    public void firstRunPermissionGrantLoadsTheListWithoutRestart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);

        // The grant and the device id must be in place before the callback so that handling the
        // result can read them.
        TestSupport.grantPhoneState(TestSupport.DEVICE_ID);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> list(activity).getChildCount() == 3);
    }

    @Test
    public void aDestroyedPlayPageStopsListeningUnlessANewerOneListens() throws Exception {
        ActivityController<MainActivity> first = TestSupport.startControllerWithList();
        ActivityController<MainActivity> second = TestSupport.startControllerWithList();
        // The second activity's page is expected to be the current playListener, so destroying the
        // older one must not clear it.
        Object listening = PlaySingleton.getInstance().playListener;
        first.pause().stop().destroy();
        assertSame(listening, PlaySingleton.getInstance().playListener);

        second.pause().stop().destroy();
        // Only when the newest page is destroyed must both singletons' listeners be null;
        // FrequencySingleton's field is private, hence reflection.
        assertNull(PlaySingleton.getInstance().playListener);
        Field frequencyListener = FrequencySingleton.class.getDeclaredField("listener");
        frequencyListener.setAccessible(true);
        assertNull(frequencyListener.get(FrequencySingleton.getInstance()));
    }

    @Test
    public void searchFiltersByNameIgnoringCase() throws Exception {
        open();
        EditText search = page.findViewById(R.id.etSearch);
        // Matching ignores case and finds the text inside the name, so flu matches only Influenza,
        // and clearing the field brings all three back.
        search.setText("flu");
        assertEquals(1, list(activity).getChildCount());
        assertEquals("Influenza", rowName(activity, 0));
        search.setText("");
        assertEquals(3, list(activity).getChildCount());
    }

    @Test
    public void checkboxesShowOnlyWhenPaidAndSelectionSetsTheLabels() throws Exception {
        open();
        // Unpaid rows keep the checkbox's space but hide it.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.cbFreq).getVisibility());

        pay();
        // The test expects each frequency to play for the full duration, so with 10 seconds the
        // single checked disease totals 00:00:20.
        program().setDuration(10);
        // A checked row moves to the top, so row indexes shift after each tap.
        tap(row(2), R.id.cbFreq);
        assertEquals("Insomnia", rowName(activity, 0));
        assertEquals(R.drawable.cb_on, icon(row(0), R.id.cbFreq));
        assertEquals("1", text(page, R.id.txtSelected));
        assertEquals("00:00:20", text(page, R.id.txtTimeTotal));
        assertEquals("00:00:20", text(page, R.id.txtFinish));

        // Unchecking sends the row back to its alphabetical place at row 2.
        tap(row(0), R.id.cbFreq);
        assertEquals("Insomnia", rowName(activity, 2));
        assertEquals(R.drawable.cb_off, icon(row(2), R.id.cbFreq));
        assertEquals("0", text(page, R.id.txtSelected));

        // While the program plays, a checkbox tap is expected to be ignored: row 1 stays off and
        // the count stays 1.
        tap(row(2), R.id.cbFreq);
        tap(page, R.id.imgPlay);
        tap(row(1), R.id.cbFreq);
        assertEquals(R.drawable.cb_off, icon(row(1), R.id.cbFreq));
        assertEquals("1", text(page, R.id.txtSelected));
    }

    @Test
    public void infoIconShowsTheDescription() throws Exception {
        open();
        // performClick also runs on an invisible view, so the description toast shows without
        // paying.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.imgInfo).getVisibility());
        tap(row(1), R.id.imgInfo);
        assertEquals("For the flu season", ShadowToast.getTextOfLatestToast());
    }

    private EditText openTimeDialog() {
        tap(page, R.id.layTime);
        return ShadowDialog.getLatestDialog().findViewById(R.id.etTime);
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so that the button's handler has run before the dialog or the program is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void durationDialogSetsTheDuration() throws Exception {
        open();
        // OK applies the typed seconds, and the label shows them as a clock.
        openTimeDialog().setText("120");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(120, program().getDuration());
        assertEquals("00:02:00", text(page, R.id.txtTime));

        EditText time = openTimeDialog();
        time.setText("45");
        // The keyboard's Done action applies the value and closes the dialog, like the positive
        // button.
        time.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(45, program().getDuration());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // OK with the field left as it opened keeps the earlier 45.
        openTimeDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(45, program().getDuration());

        time = openTimeDialog();
        time.setText("30");
        // Appending 1 would make 301, which the field refuses, so the text stays 30.
        time.append("1");
        assertEquals("30", time.getText().toString());
        time.setText("200");
        // Cancel discards the typed value and the duration stays 45.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(45, program().getDuration());
    }

    @Test
    public void playGoesThroughEachFrequencyOfEachDiseaseThenStops() throws Exception {
        open();
        // With no duration, Play is refused first; with a duration but nothing checked, the
        // refusal names the missing frequencies.
        tap(page, R.id.imgPlay);
        assertEquals(activity.getString(R.string.mes_no_time), ShadowToast.getTextOfLatestToast());
        program().setDuration(2);
        tap(page, R.id.imgPlay);
        assertEquals(activity.getString(R.string.mes_no_freq), ShadowToast.getTextOfLatestToast());

        pay();
        // The first tap checks Influenza and moves it to row 0; the second then hits Headache, now
        // at row 1, so two diseases end up checked.
        tap(row(1), R.id.cbFreq);
        tap(row(1), R.id.cbFreq);
        tap(page, R.id.imgPlay);
        assertEquals(R.drawable.play_en, icon(page, R.id.imgPlay));
        // The four frequencies of the two checked diseases in play order; 0.5 Hz of tolerance
        // absorbs the crossing count's rounding.
        double[] expected = {1.5, 7.83, 20, 72.5};
        for (int i = 0; i < expected.length; i++) {
            int played = i + 1;
            waitUntil(() -> tones.size() == played);
            assertTrue(PlaySingleton.getInstance().isPlaing);
            // Two seconds of 16-bit audio at 8000 samples a second: 2 × 8000 × 2 = 32000 bytes.
            assertEquals(2 * 8000 * 2, tones.get(i).length);
            assertEquals(expected[i], frequency(tones.get(i)), 0.5);
            // Two ticks per tone: after the first, played is 1 and finish shows the time left, 8 −
            // 2i − 1, e.g. 00:00:07 for i = 0; the second ends this tone and starts the next.
            tick(tracks.get(i));
            assertEquals(1, program().getPlayed());
            assertEquals(Utility.format(8 - 2 * i - 1), text(page, R.id.txtFinish));
            tick(tracks.get(i));
        }
        assertFalse(PlaySingleton.getInstance().isPlaing);
        // Expects the first three tracks to be released by the end.
        for (int i = 0; i < 3; i++) assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(i).getState());
        // Four frequencies of 2 seconds give a finish of 8.
        assertEquals(8, program().getFinish());
        // Sleeping and idling again would reveal a fifth tone written after the program ended.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tones.size());
    }

    @Test
    public void pauseStopAndClear() throws Exception {
        open();
        pay();
        program().setDuration(2);
        tap(row(1), R.id.cbFreq);
        tap(page, R.id.imgPlay);
        waitUntil(() -> tones.size() == 1);
        // One tick plays one second, so after the pause the finish label shows 00:00:05 of this
        // 6-second program.
        tick(tracks.get(0));

        tap(page, R.id.imgPause);
        assertEquals(R.drawable.pause_en, icon(page, R.id.imgPause));
        assertEquals(R.drawable.play, icon(page, R.id.imgPlay));
        assertFalse(PlaySingleton.getInstance().isPlaing);
        // Pause must stop the track itself, not only clear the flag.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
        assertEquals("00:00:05", text(page, R.id.txtFinish));

        tap(page, R.id.imgStop);
        assertEquals(R.drawable.stop_en, icon(page, R.id.imgStop));
        // Stop resets played to 0, so the finish label returns to the full 00:00:06.
        assertEquals(0, program().getPlayed());
        assertEquals("00:00:06", text(page, R.id.txtFinish));

        // Clear resets the duration to zero and unchecks every row.
        tap(page, R.id.imgClear);
        assertEquals(R.drawable.close_en, icon(page, R.id.imgClear));
        assertEquals("00:00:00", text(page, R.id.txtTime));
        assertEquals("0", text(page, R.id.txtSelected));
        for (int i = 0; i < 3; i++) assertEquals(R.drawable.cb_off, icon(row(i), R.id.cbFreq));
    }
}
