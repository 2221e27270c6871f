/*
 * Robolectric tests for MainActivity. Each test gets a fresh, set-up activity from its own
 * controller. get() reads private fields such as audioThread, logTask and timer by reflection. The
 * ToneTrack shadow keeps every sample block written to an AudioTrack, so the pitch of each note
 * can be measured. The tests cover the menu screens and recreation, playback that colours the
 * background and plays a tone per letter, stopping by a second press or by closing the screen, and
 * the note written when a session ends.
 */
package org.welroren.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ToneTrack.class)
public class MainActivityTest {
    /** Keeps the 16-bit samples that Robolectric's AudioTrack drops. */
    @Implements(AudioTrack.class)
    public static class ToneTrack extends ShadowAudioTrack {
        /**
         * Static, so it is shared by every test. The test that counts the notes clears it first.
         */
        static final List<short[]> notes = new ArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            notes.add(java.util.Arrays.copyOfRange(data, offset, offset + size));
            return size;
        }
    }

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    /**
     * Reads a field declared on MainActivity itself, whatever its access modifier.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * subtitle is the exact text or null. up tells whether the home-as-up arrow shows, and image
     * is a View visibility constant for imageView.
     */
    private void assertScreen(MainActivity shown, int title, String subtitle, boolean up, int text, int image) {
        Toolbar toolbar = (Toolbar) shown.findViewById(R.id.toolbar);
        assertEquals(shown.getString(title), toolbar.getTitle());
        assertEquals(subtitle, toolbar.getSubtitle() == null ? null : toolbar.getSubtitle().toString());
        assertEquals(up, (shown.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(android.text.Html.fromHtml(shown.getString(text)).toString(), shown.explanationView.getText().toString());
        assertEquals(image, shown.imageView.getVisibility());
    }

    private void assertIdleScreen() {
        // The idle button shows ►. While playing it shows ■.
        assertEquals("\u25BA", ((TextView) activity.findViewById(R.id.bStartBerceuse)).getText().toString());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.explanationView.getVisibility());
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
    }

    /**
     * audioThread is read after the click because the click is what creates it.
     */
    private Thread start() throws Exception {
        activity.findViewById(R.id.bStartBerceuse).performClick();
        return (Thread) get(activity, "audioThread");
    }

    @Test
    public void opensOnTheHomeScreen() {
        assertScreen(activity, R.string.berceuse, null, false, R.string.BerceuseExplication, View.VISIBLE);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void menuSwitchesScreens() {
        String version = activity.getString(R.string.version);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.explications));
        assertScreen(activity, R.string.explication, null, true, R.string.texte51a, View.GONE);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.apropos));
        assertScreen(activity, R.string.apropos, version, true, R.string.Apropos1, View.GONE);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertScreen(activity, R.string.berceuse, null, false, R.string.BerceuseExplication, View.VISIBLE);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.apropos));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.accueil));
        assertScreen(activity, R.string.berceuse, null, false, R.string.BerceuseExplication, View.VISIBLE);
    }

    @Test
    public void recreationKeepsTheShownScreen() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.apropos));
        assertScreen(controller.recreate().get(), R.string.apropos, activity.getString(R.string.version), true, R.string.Apropos1, View.GONE);
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.explications));
        assertScreen(controller.recreate().get(), R.string.explication, null, true, R.string.texte51a, View.GONE);
    }

    @Test
    public void playSoundsAndColoursEachLetterThenResets() throws Exception {
        // Sets the minimum buffer size that the shadow reports, before the track is created.
        ShadowAudioTrack.setMinBufferSize(44100);
        ToneTrack.notes.clear();
        // One letter of each group, then one in no group.
        activity.sequence = "MCNRAGHFSWB";
        Thread playback = start();
        assertEquals("\u25A0", ((TextView) activity.findViewById(R.id.bStartBerceuse)).getText().toString());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, activity.imageView.getVisibility());
        playback.join(60000);
        ((TimerTask) get(activity, "logTask")).cancel();
        assertEquals(100, activity.progressBar.getProgress());

        String[] colours = {"#36FF00", "#FFBE00", "#FFFF00", "#6100FF", "#ED0000", "#A10000", "#00FFCB", "#007BFF", "#FF7700", "#8000D3"};
        List<Integer> expected = new ArrayList<>();
        // The ten colours are expected four times over, then 0 once playback resets the
        // background. B changes nothing, so it adds no entry.
        for (int pass = 0; pass < 4; pass++) for (String colour : colours) expected.add(Color.parseColor(colour));
        expected.add(0);
        List<Integer> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs posted tasks one at a time so that each background change is seen, even one that a
        // later task overwrites. An entry is recorded only when the colour differs from the last
        // one, and a leading 0 is skipped.
        while (!looper.isIdle()) {
            looper.runOneTask();
            int colour = ((ColorDrawable) activity.rootLayout.getBackground()).getColor();
            if (seen.isEmpty() ? colour != 0 : seen.get(seen.size() - 1) != colour) seen.add(colour);
        }
        assertEquals(expected, seen);
        assertIdleScreen();

        double[] tones = {440, 349.23, 391.99, 523.25, 261.63, 220, 466.16, 493.88, 329.63, 587.33, 0};
        // 4 passes × 11 letters = 44 notes, plus one more write that is not checked.
        assertEquals(4 * tones.length + 1, ToneTrack.notes.size());
        for (int i = 0; i < 4 * tones.length; i++) {
            short[] note = ToneTrack.notes.get(i);
            int crossings = 0;
            for (int j = 1; j < note.length; j++) if ((note[j - 1] < 0) != (note[j] < 0)) crossings++;
            // Each full wave has two sign changes, so cycles = crossings / 2, and the frequency is
            // cycles × 44100 / samples. For example, 880 crossings in 44100 samples gives 440 Hz.
            // The silent letter B gives 0 crossings and so 0 Hz.
            double hertz = crossings / 2.0 * 44100 / note.length;
            assertEquals("letter " + i, tones[i % tones.length], hertz, 2);
        }
    }

    @Test
    public void secondPressStopsAndCancelsTheLog() throws Exception {
        ShadowAudioTrack.setMinBufferSize(44100);
        Thread playback = start();
        TimerTask log = (TimerTask) get(activity, "logTask");
        // 375 letters at 1200 ms: 7.5 minutes, logged as 7.
        assertEquals(7, ((LogTask) log).minutes);
        activity.findViewById(R.id.bStartBerceuse).performClick();
        assertIdleScreen();
        playback.join(60000);
        assertFalse(playback.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertIdleScreen();
        // cancel() returns false once the task has already been cancelled or has run, so false
        // means that no entry is still pending.
        assertFalse("log entry still scheduled", log.cancel());
    }

    @Test
    public void closingTheScreenStopsPlaybackAndItsTimer() throws Exception {
        ShadowAudioTrack.setMinBufferSize(44100);
        // A sequence four times as long cannot finish before the activity is destroyed.
        activity.sequence = activity.sequence + activity.sequence + activity.sequence + activity.sequence;
        Thread playback = start();
        TimerTask log = (TimerTask) get(activity, "logTask");
        controller.pause().stop().destroy();
        playback.join(60000);
        // Progress below 100 shows that destroy cut playback short.
        assertTrue("played to the end", activity.progressBar.getProgress() < 100);
        assertFalse("log entry still scheduled", log.cancel());
        try {
            ((Timer) get(activity, "timer")).schedule(new LogTask(activity, "", 0), 60000);
            fail("timer still running");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void finishedSessionIsLogged() throws Exception {
        // One letter plays for about 1.2 s, which gives 0 whole minutes in the log line.
        activity.sequence = "M";
        start().join(60000);
        // Gives the timer's log task time to write to the notes file after playback ends.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        File notes = activity.getFileStreamPath(activity.getString(R.string.NOTES));
        String text = new String(Files.readAllBytes(notes.toPath()));
        // A single line with a timestamp to the minute, the ADH1B event, 0 minutes, and a CRLF
        // line ending.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d,ADH1B,0\r\n"));
    }
}
