/*
 * Plays the letter string sequence as tones. startADH1B starts a PlaybackThread that calls
 * playSequence, which walks the string four times, turns each letter into a frequency and a
 * background color through noteFrequency, and streams enveloped sine samples to an AudioTrack.
 * Color changes reach the UI thread through setBackground, where "#FFFFFF" restores the idle
 * screen. Each start also schedules a LogTask on the Timer, which appends a notes line after the
 * planned duration unless stopPlayback cancels it first. The menu switches between home,
 * explanation and about text, and onSaveInstanceState keeps which one is shown.
 */
package org.welroren.sleep;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
{
	/* AudioTrack Thread instance */
	private Thread audioThread;
	/* samplerate de l'audio */
	private int sampleRate = 44100;
	/**
	 * Set true on the UI thread by startADH1B and back to false by playSequence on the audio
	 * thread after its last buffer, so until then a press keeps landing in the stop branch.
	 */
	private boolean playing = false;
	/**
	 * The peak amplitude is 50000 * volume, so 0.5 gives 25000. Values above about 0.655 push the
	 * peak past 32767, where the cast to short wraps.
	 */
	private double volume = 0.5;
	// Pour loguer le temps
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * One timer serves the activity's whole life; once onDestroy cancels it, schedule would throw
	 * IllegalStateException.
	 */
	private Timer timer = new Timer();
	private TimerTask logTask;
	/**
	 * Created during activity construction, so it is bound to the main thread's looper and LogTask
	 * posts run there.
	 */
	final Handler handler = new Handler();
	// séquence jouée : une note et une couleur par lettre
	String sequence = "MSTAGKVIKCKAAVLWEVKKPFSIEDVEVAPPKAYEVRIKMVAVGICRTDDHVVSGNLVTPLPVILGHEAAGIVESVGEGVTTVKPGDKVIPLFTPQCGKCRVCKNPESNYCLKNDLGNPRGTLQDGTRRFTCRGKPIHHFLGTSTFSQYTVVDENAVAKIDAASPLEKVCLIGCGFSTGYGSAVNVAKVTPGSTCAVFGLGGVGLSAVMGCKAAGAARIIAVDINKDKFAKAKELGATECINPQDYKKPIQEVLKEMTDGGVDFSFEVIGRLDTMMASLLCCHEACGTSVIVGVPPASQNLSINPMLLLTGRTWKGAVYGGFKSKEGIPKLVADFMAKKFSLDALITHVLPFEKINEGFDLLHSGKSIRTVLTF";
	// Écran affiché
	private boolean aboutShown = false;
	/**
	 * showHome, showExplanations and showAbout keep at most one of these two flags true, and
	 * onCreate checks aboutShown first.
	 */
	private boolean explanationsShown = false;
	// Progress bar
	ProgressBar progressBar;
	// Image
	ImageView imageView;
	RelativeLayout rootLayout;
	// Explications
	TextView explanationView;
	ActionBar actionBar;
	private String formatTime(Date date) {
		return dateFormat.format(date);
	}
	
	void writeFile(String name ,String text) 
	{
	    FileOutputStream fout = null;
	    try
	    {  
	        // MODE_APPEND writes at the end of the app-private file and creates it if absent, so
	        // each call adds one CRLF-terminated line.
	        fout = openFileOutput(name,MODE_APPEND);
	     
	        OutputStreamWriter osw = new OutputStreamWriter(fout); 
	     
	        //---write the string to the file--- 
	        osw.write(text+"\r\n");
	         
	        osw.flush();
	        osw.close();
	    }
	    catch (Throwable t)
	    {
	        Toast.makeText(this, "Exception: "+t.toString(), Toast.LENGTH_LONG).show();
	    } 
	    finally
	    {
	        // Closing an already closed FileOutputStream does nothing; this close matters when an
	        // exception skips osw.close.
	        if (fout != null) try { fout.close(); } catch (IOException e) {}
	    }
	} 
	/* Progression de la lecture */
	private void updateProgress(final int progress) {
		progressBar.setProgress(progress);
	}
	private double noteFrequency(int instant) {
		double frequency = 0.0;
			if ((sequence.charAt(instant) == 'M') || (sequence.charAt(instant) == 'E') ||
					(sequence.charAt(instant) == 'K') || (sequence.charAt(instant) == 'Q') ) {
				frequency = 440.000;
				setBackground("#36FF00");
			}
			else if ((sequence.charAt(instant) == 'C') || (sequence.charAt(instant) == 'T') ||
					(sequence.charAt(instant) == 'P') || (sequence.charAt(instant) == 'V') ) {
				frequency = 349.23f;
				setBackground("#FFBE00");
			}
			else if ((sequence.charAt(instant) == 'N') || (sequence.charAt(instant) == 'D') ||
					(sequence.charAt(instant) == 'I') || (sequence.charAt(instant) == 'L') ){
				frequency = 391.99f;
				setBackground("#FFFF00");
			}
			else if ((sequence.charAt(instant) == 'R') || (sequence.charAt(instant) == 'Y') ){
				frequency = 523.25;
				setBackground("#6100FF");
			}
			else if (sequence.charAt(instant) == 'A') {
				frequency = 261.63f;
				setBackground("#ED0000");
			}
			else if (sequence.charAt(instant) == 'G') {
				frequency = 220.000;
				setBackground("#A10000");
			}
			else if (sequence.charAt(instant) == 'H') {
				frequency = 466.16f;
				setBackground("#00FFCB");
			}
			else if (sequence.charAt(instant) == 'F') {
				frequency = 493.88f;
				setBackground("#007BFF");
			}
			else if (sequence.charAt(instant) == 'S') {
				frequency = 329.63f;
				setBackground("#FF7700");
			}
			else if (sequence.charAt(instant) == 'W') {
				frequency = 587.33f;
				setBackground("#8000D3");
			}
			else {frequency=0.000;}
		return frequency;
	}	
	
	private void scheduleLog() {
		// Assumes 300 ms per letter over four passes. For a 100-letter string that is 120000 ms,
		// and minutes = 120000 / 1000 / 60 = 2, rounded down by integer division.
		int duration = 300*4*sequence.length(); // en millisecondes
		final String time = formatTime(new Date());
		final int minutes = duration / 1000 /60;
		logTask = new LogTask(this, time, minutes);
		timer.schedule(logTask,duration);
	}
	private void stopPlayback() {
		setBackground("#FFFFFF");
		// Cancelling drops the pending log entry. interrupt only sets the flag that playSequence
		// polls once per note.
		if (logTask != null) {logTask.cancel();}
		if ((audioThread !=null) && (audioThread.isAlive())) {
			audioThread.interrupt();
			}
	}
	final void playSequence() {
	    // Integer division by 8 happens before the 1.2 scale and the final *8. A minimum buffer of
	    // 4000 gives 500, then 600, then 4800 samples per note, about 0.109 s at 44100 Hz.
	    int numSamples = (int) (1.2*(AudioTrack.getMinBufferSize(
	        sampleRate, AudioFormat.CHANNEL_OUT_MONO,
	        AudioFormat.ENCODING_PCM_16BIT) / 8));
	    numSamples = 8*numSamples;
	    try {
	      @SuppressWarnings("deprecation")
	      AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				           sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				           AudioFormat.ENCODING_PCM_16BIT, numSamples,
				           AudioTrack.MODE_STREAM);
	      short[] samples = new short[numSamples];
	      double rampDuration = 0.05;
	      // With 4800 samples the attack spans 240 samples, and the decay divisor of 960 brings
	      // the envelope linearly toward zero by the note's last sample.
	      double rampFactor = rampDuration * numSamples;
	      double decayFactor = 0.2 * numSamples;
	      double volfactor = 50000 * volume;
	      double angle = 0;
	      // Angle carries over between notes, so the phase stays continuous.
	      double angleStep = 2 * Math.PI;
	      audioTrack.play();
	      for (int t = 0; t < 4; t++){
		    for (int i = 0; i < sequence.length(); ++i) {
		    	double freqOfTone = noteFrequency(i);
		    	// Progress counts notes over all four passes. For 100 letters, t = 1 and i = 49
		    	// give (100+49+1)*100/400 = 37, and the final note gives 100.
		    	int percentage = (t*sequence.length()+i+1)*100/(4*sequence.length());
		    	updateProgress(percentage);
			      // Thread.interrupted clears the flag. Pushing t and i past their limits ends
			      // both loops only after the current note is still synthesized and written; the
			      // silence and release then run as on a normal end.
			      if (Thread.interrupted()) {
			    	  t = 4;
			    	  i = sequence.length();
			      }	
		      // attaque sur les premiers 5 %, déclin sur les derniers 20 %
		      for (int j = 0; j < numSamples; ++j) {
		        double envelope;
		        if (j < (int) rampFactor)
		          envelope = j * volfactor / rampFactor;
		        else if (j > (int) (0.8 * numSamples))
		          envelope = (numSamples - j) * volfactor / decayFactor;
		        else
		          envelope = volfactor;
		        // The double narrows to short through int, so amplitudes beyond ±32767 wrap rather
		        // than clip.
		        short val = (short) (envelope * Math.sin(angle));
		        // At 440 Hz the angle grows by 2π*440/44100, about 0.0627 radians per sample.
		        angle += angleStep * freqOfTone / sampleRate;
		        samples[j] = val;
		      }
	    	  // In MODE_STREAM, write blocks until the samples are queued, which paces this loop
	    	  // to the playback rate.
	    	  audioTrack.write(samples, 0, numSamples);
		    }
	      }
	      // One note-length of zeros is queued after the last note, before the track is stopped
	      // and released.
	      for (int i_silence = 0; i_silence < numSamples; ++i_silence) {
	    	samples[i_silence] = 0;
	      }
    	  audioTrack.write(samples, 0, numSamples);
	      audioTrack.flush();
	      audioTrack.stop();
	      audioTrack.release();
	      playing = false;
	    } catch (IllegalArgumentException e) {
	      e.printStackTrace();
	    }
	}
	private void showExplanations() {
		explanationsShown = true;
		aboutShown = false;
		imageView.setVisibility(View.GONE);
		explanationView.setText(Html.fromHtml(getResources().getString(R.string.texte51a)));
		actionBar.setTitle(getResources().getString(R.string.explication));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(null);
	}
	private void showAbout() {
		aboutShown = true;
		explanationsShown = false;
		imageView.setVisibility(View.GONE);
		explanationView.setText(Html.fromHtml(getResources().getString(R.string.Apropos1)));
		actionBar.setTitle(getResources().getString(R.string.apropos));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(getResources().getString(R.string.version));		
	}
	private void showHome() {
		aboutShown = false;
		explanationsShown = false;
		actionBar.setTitle(getResources().getString(R.string.berceuse));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setSubtitle(null);
		imageView.setVisibility(View.VISIBLE);
		explanationView.setText(Html.fromHtml(getResources().getString(R.string.BerceuseExplication)));
	}
	/**
	 * Callable from any thread, because the BackgroundRunnable is run on the UI thread.
	 */
	public void setBackground(String color) {
		runOnUiThread(new BackgroundRunnable(this, color));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		explanationView = (TextView) findViewById(R.id.berceuse);
		explanationView.setClickable(true);
		explanationView.setMovementMethod(LinkMovementMethod.getInstance());
		imageView = (ImageView) findViewById(R.id.imageView);
		progressBar = (ProgressBar) findViewById(R.id.pbreco);
		progressBar.setVisibility(View.GONE);
		// Null on a first launch, so both flags keep their false defaults and the home screen is
		// built.
		if (savedInstanceState != null) {
			aboutShown = savedInstanceState.getBoolean("apropos");
			explanationsShown = savedInstanceState.getBoolean("explications");
		}
		if (aboutShown) {
			imageView.setVisibility(View.GONE);
			explanationView.setText(Html.fromHtml(getResources().getString(R.string.Apropos1)));
			actionBar.setTitle(getResources().getString(R.string.apropos));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(getResources().getString(R.string.version));
		}
		else if (explanationsShown) {
			imageView.setVisibility(View.GONE);
			explanationView.setText(Html.fromHtml(getResources().getString(R.string.texte51a)));
			actionBar.setTitle(getResources().getString(R.string.explication));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setSubtitle(null);
		}
		else {
			imageView.setVisibility(View.VISIBLE);
			explanationView.setText(Html.fromHtml(getResources().getString(R.string.BerceuseExplication)));
			actionBar.setTitle(getResources().getString(R.string.berceuse));
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setSubtitle(null);		}
		explanationView.setVisibility(View.VISIBLE);
		rootLayout = (RelativeLayout) findViewById(R.id.ADH1BLayout);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId()) {
		// The toolbar's up arrow is enabled only on the explanation and about screens, and like
		// the accueil item it leads home.
		case android.R.id.home:
			showHome();
			break;
		case (R.id.accueil):
			showHome();
			break;
		case (R.id.explications):
			showExplanations();
			break;
		case (R.id.apropos):
			showAbout();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Save which screen is shown
		super.onSaveInstanceState(savedInstanceState);
	    // These keys must match the getBoolean calls in onCreate.
	    savedInstanceState.putBoolean("apropos", aboutShown);
	    savedInstanceState.putBoolean("explications", explanationsShown);
	}
	@Override
	protected void onDestroy() {
		// A closed screen stops its playback and log entry as the stop button does, and ends the
		// timer's thread.
		stopPlayback();
		timer.cancel();
		super.onDestroy();
	}
	public void startADH1B(View view) {
		final Button bStart = (Button) findViewById(R.id.bStartBerceuse);
		if (!playing){
			// Locks the current orientation so a rotation during playback does not recreate the
			// activity. ROTATION_180 has no case and leaves the orientation request as it was.
			if (getWindowManager().getDefaultDisplay().getRotation() ==  Surface.ROTATION_0){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
			if (getWindowManager().getDefaultDisplay().getRotation() ==  Surface.ROTATION_90){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
			if (getWindowManager().getDefaultDisplay().getRotation() ==  Surface.ROTATION_270){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);}
			playing = true;
			explanationView.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			bStart.setText(Html.fromHtml("&#9632;"));
			audioThread = new PlaybackThread(this);
			audioThread.start();
			// Runs after the thread starts, so the logged time is taken at the press and the delay
			// covers the whole planned session.
			scheduleLog();
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			imageView.setVisibility(View.VISIBLE);
			explanationView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			bStart.setText(Html.fromHtml("&#9658;"));
			// The views are reset here at once, but playing returns to false only when the audio
			// thread finishes its current note, the silence and the release.
			stopPlayback();
		}
	}
}
