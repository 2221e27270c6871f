package android.support.v7.a;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in: the support library's activity under the short name the app's code uses. It hands on
 * to the real AppCompatActivity.
 */
public class u extends AppCompatActivity {
   /** Sets the toolbar as the support action bar. */
   public void a(Toolbar toolbar) {
      setSupportActionBar(toolbar);
   }

   /** The support action bar. */
   public a f() {
      return new a(getSupportActionBar());
   }
}
