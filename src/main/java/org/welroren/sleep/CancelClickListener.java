/*
 * Dialog button handler that only cancels the dialog it was pressed in and leaves the stored
 * historique untouched.
 */
package org.welroren.sleep;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
   final historique history;

   CancelClickListener(historique history) {
      this.history = history;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
   }
}
