/*
 * An Android screen that shows the sleep-event history stored in a private CSV-like file, newest
 * entry first, as readable French sentences. On creation it renders that file into a text view and
 * then, if a network is connected, sends each entry recorded after the last sent date to a lab URL
 * as query parameters, saving progress in shared preferences. The options menu swaps a second text
 * view between explanation, about and lullaby texts, and the action bar title changes with it.
 * Clearing the history goes through a confirmation dialog whose listeners receive this activity.
 */
package org.welroren.sleep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class historique extends AppCompatActivity {
    /**
     * Sent as the "I" query parameter with every event; it is not assigned in this class, so it
     * must be set elsewhere before events are sent.
     */
    private String userId;
    /**
     * Bound in onCreate; the three show methods write into it, so they must not run before
     * onCreate.
     */
    private TextView messageView;

    private boolean aboutShown = false;
    private boolean explanationShown = false;
    ActionBar actionBar;

    /**
     * Must be assigned before sendPendingEvents runs, because that method reads and writes
     * "LastSendEvent" through it.
     */
    private SharedPreferences prefs;

    /**
     * Compares two "yyyy-MM-dd HH:mm" timestamps at minute precision. For example, a 21:05 entry
     * against a 21:06 entry on the same day gives true, while equal timestamps give false, so an
     * entry already recorded as sent is not sent again.
     */
    public static Boolean isBefore(String str1, String str2) {
        // Starting at true means that when the check below skips parsing, the entry counts as
        // newer, so every entry qualifies before any date has been stored.
        boolean res = true;
        if (str1 != "") {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date date1 = formatter.parse(str1);
                Date date2 = formatter.parse(str2);
                res = date1.compareTo(date2) < 0;
            } catch (ParseException e) {
                // An unparseable date on either side counts as not before, so a malformed line is
                // never sent.
                res = false;
                e.printStackTrace();
            }
        }
        return res;
    }



    /**
     * Performs a single read call into a buffer of len chars, so a response longer than len is cut
     * at len characters.
     */
    private String readStream(InputStream stream, int len) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);

    }


       // Given a URL, opens connection, returns a  string response
    final String fetchUrl(String url) throws IOException {
        String response = "";
        InputStream is = null;
        try {
            URL urlToFetch = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlToFetch.openConnection();
            // A server that accepts the connection but goes silent for 10 s makes the read throw,
            // and the IOException reaches the caller.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect(); // starting the connection now
            int fetchResponse = conn.getResponseCode();
            is = conn.getInputStream();
            int len = 500;
            // Only the first 500 characters of the body are kept.
            response = readStream(is, len);
            conn.disconnect();
        } finally {
            // The stream is closed even when the read throws; the connection is disconnected only
            // on success.
            if (is != null) {
                is.close();
            }
        }
        return response;
    }



    /**
     * Appends the five values as query parameters in the fixed order I, D, E, V, F, URL-encoding
     * each one. The space in a "yyyy-MM-dd HH:mm" date, for example, is encoded rather than
     * breaking the URL.
     */
    private  String buildUrl(String baseUrl, String I, String D, String E, String V, String F) {

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("I", I)
                .appendQueryParameter("D", D)
                .appendQueryParameter("E", E)
                .appendQueryParameter("V", V)
                .appendQueryParameter("F", F)           ;
        Uri uri = uriBuilder.build();
        return uri.toString();
    }

    /**
     * Turns each comma-separated line "date,event,value[,frequency]" into one sentence and returns
     * them newest first. Returns null if the file does not exist or any line fails to parse.
     */
    private StringBuffer readHistory(String file) {
        List<String> linesList = new ArrayList<String>();

        FileReader inputStreamReader = null;
        try {
            File eventFile = getFileStreamPath(file);

            if (eventFile.exists()) {

                inputStreamReader = new FileReader(eventFile);


                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Example: a line with the fields date, BERCEUSE, 20 and 432 becomes: Le dd/MM
                    // à HH:mm, "<lullaby label>" (20 min, 432 Hz)
                    String[] items = line.split(",");
                    String event = "";
                    for (int n=0; n<items.length; n++) {
                        if (n==0) {

                            String date = items[n];

                            // A malformed date throws ParseException, which is caught by the
                            // Throwable handler, so one bad line discards the whole history.
                            Date dateAsDate = (new SimpleDateFormat("yyyy-MM-dd HH:mm")).parse(date);
                            String simpleDate = (new SimpleDateFormat("dd/MM")).format(dateAsDate);

                            String hourMinute = (new SimpleDateFormat("HH:mm")).format(dateAsDate);
                            date = "Le "+simpleDate+" \u00e0 "+hourMinute+", ";
                            event += date;
                        }

                        // Only BERCEUSE and ADH1B (this lullaby) get a label. Other event names
                        // produce empty quotes.
                        if (n==1) {

                            String text= "";
                            if (items[n].contains("BERCEUSE") || items[n].contains("ADH1B")) {
                                text = getResources().getString(R.string.berceuse);
                            }
                            // The label resource may begin with a non-breaking space; dropping it
                            // and flattening newlines keeps each event on one line.
                            if (text.length() > 0 && text.charAt(0)=='\u00a0') // strip leading blank to avoid indentation
                                text = text.substring(1,text.length());
                            text = text.replace("\n", "");
                            text = text.replace("\u00a0", " "); // replace 'unbreakable spaces' by spaces.
                            event += "\"" + text + "\"";
                        }
                        if (n==2) {

                            String text = "";
                            // The unit depends on the event name in the previous field: minutes
                            // for sleep-related events, percent for TEST_MEMO and milliseconds for
                            // PERF_TR. Any other name adds nothing here.
                            if  (items[n-1].contains("AMELIORER") ||  items[n-1].contains("ENDORMIR") || items[n-1].contains("BERCEUSE") || items[n-1].contains("ADH1B") || items[n-1].contains("REVEILLER")) {


                                 text = " ("+items[n].replace(" ", "")+" min";
                            }
                            if (items[n-1].contains("TEST_MEMO")) {
                                text = " ("+items[n].replace(" ", "")+"%";
                            }
                            if (items[n-1].contains("PERF_TR")) {
                                text = " ("+items[n].replace(" ", "")+"ms";

                            }

                            event += text;

                        }
                        if (n==3) {

                            // A fourth field is a frequency and continues inside the parenthesis
                            // opened at field 2.
                            event += ", "+items[n].replace(" ", "")+ " Hz";
                        }

                        // The closing parenthesis goes after the last field of the line. A
                        // three-field TEST_MEMO line with value 80 ends in " (80%)".
                        if (n==items.length-1) { // end of parentheses
                            event += ")";
                        }

                    }

                    linesList.add(event);

                }

                // newest entries first
                int n = linesList.size();
                String history = "";

                // Walks the list from its last element to index 0, so the last line written to the
                // file is shown first.
                while (n-- >0) {
                    history += linesList.get(n) + "\n";

                }
                return new StringBuffer(history);
            }
        }
        catch (FileNotFoundException e) {

            return null;
        } catch (Throwable t) {

            return null;
        } finally {
            // Closing the FileReader here also releases the BufferedReader wrapped around it, on
            // every exit path.
            if (inputStreamReader != null) try { inputStreamReader.close(); } catch (IOException e) {}
        }

        return null;
    }

    /**
     * Opening with MODE_PRIVATE and no append flag truncates the file to zero length; nothing is
     * written, so the file remains but is empty. The on-screen history is cleared to match.
     */
    void truncateFile(String file) {
        try {

            FileOutputStream fOut = openFileOutput(file, MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.flush();
            osw.close();
            ((TextView) findViewById(R.id.textView42)).setText("");

        } catch (Throwable t) {
            // Failures are only shown to the user; the view is left unchanged when the truncation
            // throws.
            Toast.makeText(this, "Exception: " + t.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The explanation and about flags are kept mutually exclusive, and the lullaby view clears
     * both.
     */
    private void showExplanation() {
        explanationShown = true;
        aboutShown = false;

        messageView.setText(Html.fromHtml(getResources().getString(R.string.texte51a)));

        actionBar.setTitle(getResources().getString(R.string.explication));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(null);
    }

    private void showAbout() {
        aboutShown = true;
        explanationShown = false;
        messageView.setText(Html.fromHtml(getResources().getString(R.string.Apropos1)));

        actionBar.setTitle(getResources().getString(R.string.apropos));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Only the about view has a subtitle; the other two views reset it to null.
        actionBar.setSubtitle(getResources().getString(R.string.version));
    }

    private void showLullaby() {
        aboutShown = false;
        explanationShown = false;

        actionBar.setTitle(getResources().getString(R.string.berceuse));
        // The lullaby view is the home state, so the Up arrow is hidden.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setSubtitle(null);
        messageView.setText(Html.fromHtml(getResources().getString(R.string.BerceuseExplication)));
    }

    /**
     * Nothing is truncated here; the dialog's listeners are given this activity.
     */
    public void clearHisto(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.texte41);
        builder.setCancelable(true);
        builder.setPositiveButton( R.string.ok,  new NotesClickListener(this));
        builder.setNegativeButton(R.string.cancel,  new CancelClickListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void sendPendingEvents() {
        List<List<String>> linesList = new ArrayList<List<String>>();
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without an active connected network, nothing is read or sent, and LastSendEvent keeps
        // its value.
        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                File eventFile = getFileStreamPath(getResources().getString(R.string.NOTES));
                if (eventFile.exists()) {
                    FileReader inputStreamReader = new FileReader(eventFile);

                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;
                    // Each line is stored as its raw comma-separated fields, with no trimming or
                    // date validation.
                    while ((line = bufferedReader.readLine()) != null) {
                        String[] items = line.split(",");
                        List<String> fields = new ArrayList<String>();
                        for (int n=0; n<items.length; n++) {
                            fields.add(items[n]);
                        }
                        linesList.add(fields);
                    }
                    inputStreamReader.close();
                }

            }
            catch (FileNotFoundException e) {

            } catch (Throwable t) {

            }

            String urlLab = getResources().getString(R.string.urlLab);
            // Read once before the loop, so every line is compared against the date stored before
            // this call, not against dates saved during it.
            String lastSendEvent = prefs.getString("LastSendEvent", "");
            for (int n=0; n<linesList.size(); n++) {
                String eventDate = linesList.get(n).get(0);
                // Events are filtered strictly after the stored date, so a line sharing the stored
                // minute is skipped.
                if (isBefore(lastSendEvent,  eventDate)) {
                    String eventName = linesList.get(n).get(1);
                    String value = linesList.get(n).get(2);
                    String frequency = "";
                    if (linesList.get(n).size()>3)
                        frequency = linesList.get(n).get(3);
                    String eventUrl = buildUrl(urlLab, userId, eventDate, eventName, value, frequency);
                    // The request runs asynchronously, while the date below is saved right away.
                    // An event therefore counts as sent even if its request later fails.
                    new PageLoadTask(this).execute(eventUrl);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Each qualifying line overwrites the key, so afterwards it holds the date of
                    // the last qualifying line in file order.
                    editor.putString("LastSendEvent",eventDate);
                    // Commit the edits!
                    editor.apply();

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historique);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(getResources().getString(R.string.perf));
        setSupportActionBar(myToolbar);
        actionBar = getSupportActionBar();
        messageView = (TextView) findViewById(R.id.berceuse);

        // A null result, meaning no file or an unparseable line, is passed straight to setText.
        StringBuffer data = readHistory(getResources().getString(R.string.NOTES));

        TextView data_screen = (TextView) findViewById(R.id.textView42);

        data_screen.setText(data);

        // Must stay before sendPendingEvents, which dereferences prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs on every creation of the activity, so pending events are sent whenever this screen
        // opens.
        sendPendingEvents();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        int id = item.getItemId();
        // Handled items return true; the home button and the accueil item both lead back to the
        // lullaby text.
        switch (id) {
            case R.id.explications:
                showExplanation();
                break;
            case R.id.apropos:
                showAbout();
                break;
            case R.id.accueil:
            case android.R.id.home:
                showLullaby();
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
