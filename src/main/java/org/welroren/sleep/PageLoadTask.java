/*
 * doInBackground runs historique.fetchUrl on the first argument, turning an IOException into a
 * fixed message. onPostExecute then hands that text to onPageLoaded on the UI thread.
 */
package org.welroren.sleep;

import android.os.AsyncTask;

import java.io.IOException;

class PageLoadTask extends AsyncTask<String, Void, String> {
   final historique history;

   PageLoadTask(historique history) {
      this.history = history;
   }

   protected String loadPage(String... urls) {
      String result;
      try {
         // execute needs at least one URL; with none, urls[0] throws
         // ArrayIndexOutOfBoundsException.
         result = this.history.fetchUrl(urls[0]);
      } catch (IOException e) {
         result = "Unable to retrieve web page. URL may be invalid.";
      }

      return result;
   }

   protected void onPageLoaded(String page) {
   }

   @Override
   protected String doInBackground(String... params) {
      return this.loadPage(params);
   }

   @Override
   protected void onPostExecute(String result) {
      this.onPageLoaded(result);
   }
}
