package android.support.v7.a;

import android.support.v7.app.ActionBar;

/**
 * Stand-in: the support library's action bar under the short name the app's code uses. It hands on
 * to the real ActionBar.
 */
public class a {
   private final ActionBar bar;

   a(ActionBar bar) {
      this.bar = bar;
   }

   /** Title. */
   public void a(CharSequence title) {
      bar.setTitle(title);
   }

   /** Up arrow. */
   public void a(boolean showUp) {
      bar.setDisplayHomeAsUpEnabled(showUp);
   }

   /** Subtitle. */
   public void b(CharSequence subtitle) {
      bar.setSubtitle(subtitle);
   }
}
