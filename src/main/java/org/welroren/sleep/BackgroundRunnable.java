/*
 * Applies a note color to the main screen's root layout on the UI thread. "#FFFFFF" instead clears
 * the background, shows the explanation and image, hides the progress bar and resets the start
 * button's label.
 */
package org.welroren.sleep;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

class BackgroundRunnable implements Runnable {
   final String color;
   final MainActivity activity;

   BackgroundRunnable(MainActivity activity, String color) {
      this.activity = activity;
      this.color = color;
   }

   @Override
   public void run() {
      this.activity.rootLayout = (RelativeLayout)this.activity.findViewById(R.id.ADH1BLayout);
      // == compares references, and it holds for the literal "#FFFFFF" passed by MainActivity and
      // PlaybackThread because equal literals share one interned String.
      if(this.color == "#FFFFFF") {
         this.activity.rootLayout.setBackgroundColor(Color.TRANSPARENT);
         this.activity.explanationView.setVisibility(View.VISIBLE);
         this.activity.imageView.setVisibility(View.VISIBLE);
         this.activity.progressBar.setVisibility(View.GONE);
         Button startButton = (Button)this.activity.findViewById(R.id.bStartBerceuse);
         startButton.setText(Html.fromHtml("&#9658;"));
      } else {
         this.activity.rootLayout.setBackgroundColor(Color.parseColor(this.color));
      }
   }
}
