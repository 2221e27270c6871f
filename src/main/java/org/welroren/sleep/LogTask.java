/*
 * Fires on the Timer's thread and posts a LogWriter to the activity's handler, so the file write
 * runs on the main thread.
 */
package org.welroren.sleep;

import java.util.TimerTask;

class LogTask extends TimerTask {
   final MainActivity activity;
   final int minutes;
   final String time;

   LogTask(MainActivity activity, String time, int minutes) {
      this.activity = activity;
      this.time = time;
      this.minutes = minutes;
   }

   @Override
   public void run() {
      this.activity.handler.post(new LogWriter(this));
   }
}
