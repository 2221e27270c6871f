package org.welroren.sleep;

import android.os.PowerManager;

class PlaybackThread extends Thread {
   final MainActivity activity;

   PlaybackThread(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      PowerManager powerManager = (PowerManager)this.activity.getSystemService("power");
      // Level 1 is a partial wake lock, keeping the CPU on during playback. Priority 10 is the
      // maximum.
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(1, "MyWakelockTag");
      wakeLock.acquire();
      this.setPriority(10);
      this.activity.playSequence();
      this.activity.setBackground("#FFFFFF");
      wakeLock.release();
   }
}
