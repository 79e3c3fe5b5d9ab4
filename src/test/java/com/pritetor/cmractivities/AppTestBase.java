package com.pritetor.cmractivities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritetor.capiraready.HomeActivity;
import com.pritetor.huntingca.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * What every test shares: the app started against the stub web services, and a user's taps.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    protected static CMRApplication app() {
        return (CMRApplication) RuntimeEnvironment.getApplication();
    }

    /** Lets the main thread run until the condition holds, as answers of the services arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The app's start: once its remote configuration is in, the launcher activity opens. */
    protected static HomeActivity startHome() throws Exception {
        waitFor(() -> app().getFileStreamPath("config.json").exists());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clearNextStartedActivities(); // the camera permission's request
        return home;
    }

    /** Opens the screen that the activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the shown view that reads the text, or the control that holds it. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view reads " + text, view != null);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds an account through the account setup screen, as a patron would. */
    protected static void storeAccount(String barcode, String password) throws Exception {
        CMRAccountSetupActivity setup = Robolectric.buildActivity(CMRAccountSetupActivity.class).setup().get();
        ((TextView) setup.findViewById(R.id.txtBarcode)).setText(barcode);
        ((TextView) setup.findViewById(R.id.txtPassword)).setText(password);
        tap(setup, "Validate");
        waitFor(() -> dialogTitle().equals("Success"));
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The title of the dialog shown last. */
    protected static String dialogTitle() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }
}
