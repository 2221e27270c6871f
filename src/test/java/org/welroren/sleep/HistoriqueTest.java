/*
 * Robolectric tests for the historique screen. The helper open() overwrites the app's notes file
 * and only then builds the activity, so every screen under test reads notes that the test chose.
 * list() reads back the text view where the notes are shown. The tests check the order and format
 * of the list, the clear dialog, the upload of unsent notes to a local HTTP server on port 8080 at
 * /lab, the menu screens, and the time comparison isBefore.
 */
package org.welroren.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoriqueTest {
    /**
     * Three notes as "yyyy-MM-dd HH:mm,EVENT,value[,extra]", written oldest first. Only the
     * PERF_TR line carries a fourth field.
     */
    private static final String NOTES =
            "2026-12-01 21:00,ADH1B,7\n2026-12-02 10:00,TEST_MEMO,80\n2026-12-03 11:05,PERF_TR,250,440\n";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The tests depend on this being the file the activity reads, under the name held in
     * R.string.NOTES in the app's files directory.
     */
    private final File notesFile = new File(app.getFilesDir(), app.getString(R.string.NOTES));

    /**
     * FileWriter without append truncates the file, so each call replaces the notes left by an
     * earlier call before setup() runs the activity's lifecycle.
     */
    private historique open(String notes) throws Exception {
        try (FileWriter out = new FileWriter(notesFile)) {
            out.write(notes);
        }
        return Robolectric.buildActivity(historique.class).setup().get();
    }

    private static String list(historique history) {
        return ((TextView) history.findViewById(R.id.textView42)).getText().toString();
    }

    @Test
    public void listsNotesNewestFirst() throws Exception {
        // Expected output for the three notes, newest first. ADH1B is shown as "Berceuse" in
        // minutes, TEST_MEMO as a percentage, and PERF_TR as ms with its fourth field as Hz.
        assertEquals("Le 03/12 \u00e0 11:05, \"\" (250ms, 440 Hz)\n"
                + "Le 02/12 \u00e0 10:00, \"\" (80%)\n"
                + "Le 01/12 \u00e0 21:00, \"Berceuse\" (7 min)\n", list(open(NOTES)));
        // One note whose date cannot be parsed ("hier") leaves the whole list empty, not just that
        // line.
        assertEquals("", list(open(NOTES + "hier,ADH1B,7\n")));
    }

    @Test
    public void clearAsksThenEmptiesOnlyOnOk() throws Exception {
        historique history = open(NOTES);
        TextView listView = (TextView) history.findViewById(R.id.textView42);
        ViewGroup screen = (ViewGroup) listView.getParent();
        String shown = list(history);

        // The clear control is taken to be the last child of the list's parent view.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(history.getString(R.string.texte41), shadowOf(dialog).getMessage().toString());
        // Cancelling must leave everything in place. The looper is idled so that the dismissal
        // posted by the click runs before isShowing() is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // NOTES is plain ASCII, so its char count equals the file's byte length.
        assertEquals(NOTES.length(), notesFile.length());
        assertEquals(shown, list(history));

        screen.getChildAt(screen.getChildCount() - 1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notesFile.length());
        assertEquals("", list(history));
    }

    @Test
    public void sendsLinesAfterTheMarkToTheLab() throws Exception {
        // The server's handler thread appends while the test thread reads, so a thread-safe list
        // is used.
        List<String> received = new CopyOnWriteArrayList<>();
        // The port and path must match where the activity sends its events.
        HttpServer lab = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        lab.createContext("/lab", exchange -> {
            received.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        lab.start();
        try {
            // Setting the mark to the first note's time means that only the two later notes count
            // as unsent.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LastSendEvent", "2026-12-01 21:00").commit();
            open(NOTES);
            // Polls for up to 100 × 100 ms = 10 s for both requests, then waits 300 ms more so
            // that any extra request would also show up.
            for (int i = 0; i < 100 && received.size() < 2; i++) Thread.sleep(100);
            Thread.sleep(300);
            assertEquals(Arrays.asList("I=null&D=2026-12-02 10:00&E=TEST_MEMO&V=80&F=",
                    "I=null&D=2026-12-03 11:05&E=PERF_TR&V=250&F=440"), received);
            // After sending, the mark moves to the time of the last note sent.
            assertEquals("2026-12-03 11:05",
                    PreferenceManager.getDefaultSharedPreferences(app).getString("LastSendEvent", ""));

            received.clear();
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            // With no active network, nothing is sent and the mark stays unset.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            open(NOTES);
            // There is nothing to poll for here, so a fixed wait gives a wrongly sent request time
            // to arrive.
            Thread.sleep(500);
            assertTrue(received.isEmpty());
            assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("LastSendEvent", ""));
        } finally {
            // Stopping in finally frees port 8080 even when an assertion fails.
            lab.stop(0);
        }
    }

    @Test
    public void menuShowsItsTextsAndKeepsTheList() throws Exception {
        historique history = open(NOTES);
        String shown = list(history);
        Toolbar toolbar = (Toolbar) history.findViewById(R.id.toolbar);
        TextView message = (TextView) history.findViewById(R.id.berceuse);
        // Each row holds a menu item id, the expected title, the expected subtitle string id or 0
        // for none, and the expected message string id.
        int[][] cases = {
                {R.id.explications, R.string.explication, 0, R.string.texte51a},
                {R.id.apropos, R.string.apropos, R.string.version, R.string.Apropos1},
                {R.id.accueil, R.string.berceuse, 0, R.string.BerceuseExplication},
                {android.R.id.home, R.string.berceuse, 0, R.string.BerceuseExplication}};
        for (int[] c : cases) {
            history.onOptionsItemSelected(new RoboMenuItem(c[0]));
            assertEquals(history.getString(c[1]), toolbar.getTitle());
            assertEquals(c[2] == 0 ? null : history.getString(c[2]), toolbar.getSubtitle() == null ? null : toolbar.getSubtitle().toString());
            // The message shows its string as HTML, so the expected text goes through
            // Html.fromHtml too.
            assertEquals(Html.fromHtml(history.getString(c[3])).toString(), message.getText().toString());
            // Changing screens must not rebuild or clear the notes list.
            assertEquals(shown, list(history));
        }
    }

    @Test
    public void isBeforeComparesToTheMinute() {
        // An empty mark is before any time, and equal minutes are not before. A date that cannot
        // be parsed is never before.
        assertTrue(historique.isBefore("", "2026-12-01 21:00"));
        assertTrue(historique.isBefore("2026-12-01 20:59", "2026-12-01 21:00"));
        assertFalse(historique.isBefore("2026-12-01 21:00", "2026-12-01 21:00"));
        assertFalse(historique.isBefore("hier", "2026-12-01 21:00"));
    }
}
