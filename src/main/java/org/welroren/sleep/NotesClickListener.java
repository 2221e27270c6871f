/*
 * On a dialog button press, passes the NOTES resource name, the same file LogWriter appends to, to
 * historique.truncateFile.
 */
package org.welroren.sleep;

import android.content.DialogInterface;

class NotesClickListener implements DialogInterface.OnClickListener {
   final historique history;

   NotesClickListener(historique history) {
      this.history = history;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      this.history.truncateFile(this.history.getResources().getString(R.string.NOTES));
   }
}
