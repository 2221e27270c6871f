/*
 * Runs one activity the way the phone's launcher starts it and reports what it shows. The activity
 * is named by -Dactivity (default MainActivity) inside org.welroren.sleep. When -Dnotes is given,
 * that file first becomes the app's notes file. After setup, it prints the toolbar title and
 * subtitle and every visible non-empty text, and it draws the window at native graphics into
 * target/<name>.png.
 */
package org.welroren.sleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the phone launcher's part. Run with
 * mvn -q test -Dtest=Launch [-Dactivity=historique] [-Dnotes=FILE]
 * where FILE stands for the notes already on the phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        if (System.getProperty("notes") != null) {
            Context app = RuntimeEnvironment.getApplication();
            // Files.copy without REPLACE_EXISTING throws if a notes file is already there.
            Files.copy(Paths.get(System.getProperty("notes")),
                    new File(app.getFilesDir(), app.getString(R.string.NOTES)).toPath());
        }
        // The same MAIN action and LAUNCHER category that a home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName("org.welroren.sleep." + name).asSubclass(Activity.class), intent).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("title: " + toolbar.getTitle() + "\nsubtitle: " + toolbar.getSubtitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        // setup() has already laid out the decor view, so its width and height are real.
        // Bitmap.createBitmap rejects a zero size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/" + name + ".png");
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. Buttons are TextViews, so their labels are printed as well.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
