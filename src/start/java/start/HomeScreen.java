/*
 * Runs the app as its launcher would and reports what the home screen shows. The test first lets
 * the main looper run until the remote configuration file exists, then asks the package manager
 * for the launch intent and builds that activity. It prints the top bar's colour, then the visible
 * texts found by the depth-first walk in print. Finally it draws the decor view into a bitmap and
 * writes it out as a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritetor.cmractivities.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the stub web services and the app as its host would: the Application (CMRApplication)
 * first, then the launcher activity resolved from the manifest. Prints what the home screen shows
 * and writes a screenshot of it to target/home.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreen {

    @Test
    public void start() throws Exception {
        // Robolectric has already created this Application from the manifest before the test body
        // runs, so its start-up work, including the configuration download, is under way here.
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // A moment for the start's download of the remote configuration.
        for (int i = 0; i < 300 && !app.getFileStreamPath("config.json").exists(); i++) {
            // Idling runs the tasks posted to the main thread so the download's callbacks can
            // write the file, and the sleep gives background threads time. The loop gives up after
            // 300 passes, about 3 seconds, and goes on even if the file never appears.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // This resolves the manifest's MAIN/LAUNCHER activity. If the package has none, the intent
        // is null and the next line throws a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, post-create and resume, and makes it
        // visible, so its views are laid out and can be drawn.
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = home.getWindow().getDecorView();
        // The cast expects topNavBar's background to be a plain colour; any other drawable throws
        // ClassCastException here.
        int bar = ((ColorDrawable) home.findViewById(com.pritetor.huntingca.R.id.topNavBar).getBackground()).getColor();
        System.out.println("Launcher: " + launcher.getName());
        // The mask drops the alpha byte before formatting, so 0xFF1E88E5 prints as #1E88E5.
        System.out.println(String.format("Bar colour: #%06X", bar & 0xFFFFFF));
        System.out.println("The home screen shows:");
        print(screen);

        // The decor view's size comes from layout under the test's w360dp-h640dp-xhdpi qualifiers.
        // A zero width or height would make createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }

    /**
     * Walks the tree depth-first in child order. Buttons are TextViews, so their labels print too,
     * while hidden or empty texts are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
