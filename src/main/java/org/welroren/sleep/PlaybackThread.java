/*
 * Runs playSequence on its own thread at maximum priority while holding a partial wake lock. When
 * playback ends or is interrupted, it posts "#FFFFFF" to restore the idle screen and then releases
 * the lock.
 */
package org.welroren.sleep;

import android.content.Context;
import android.os.PowerManager;

class PlaybackThread extends Thread {
   final MainActivity activity;

   PlaybackThread(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      PowerManager powerManager = (PowerManager)this.activity.getSystemService(Context.POWER_SERVICE);
      // Keeps the CPU on during playback.
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
      wakeLock.acquire();
      this.setPriority(MAX_PRIORITY);
      this.activity.playSequence();
      this.activity.setBackground("#FFFFFF");
      wakeLock.release();
   }
}
