/*
 * Appends one line of the form time,ADH1B,minutes, for example ending ",ADH1B,2", to the file
 * named by the NOTES string resource.
 */
package org.welroren.sleep;

class LogWriter implements Runnable {
   final LogTask task;

   LogWriter(LogTask task) {
      this.task = task;
   }

   @Override
   public void run() {
      String notes = this.task.time + ",ADH1B," + this.task.minutes;
      MainActivity activity = this.task.activity;
      String fileName = activity.getResources().getString(R.string.NOTES);
      activity.writeFile(fileName, notes);
   }
}
