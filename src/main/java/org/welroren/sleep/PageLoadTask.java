package org.welroren.sleep;

import android.os.AsyncTask;

import java.io.IOException;

class PageLoadTask extends AsyncTask {
   final historique history;

   PageLoadTask(historique history) {
      this.history = history;
   }

   /**
    * Only the first URL is read. An IOException becomes a message string, so callers get text
    * either way and cannot tell failure from page content.
    */
   protected String loadPage(String... urls) {
      String result;
      try {
         result = this.history.fetchUrl(urls[0]);
      } catch (IOException e) {
         String message = "Unable to retrieve web page. URL may be invalid.";
         result = message;
      }

      return result;
   }

   protected void onPageLoaded(String page) {
   }

   @Override
   protected Object doInBackground(Object[] params) {
      // The cast requires execute to be called with a String array, not loose arguments.
      return this.loadPage((String[]) params);
   }

   @Override
   protected void onPostExecute(Object result) {
      this.onPageLoaded((String) result);
   }
}
