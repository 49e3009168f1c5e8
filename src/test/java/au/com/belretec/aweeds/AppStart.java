/*
 * Starts the app the way a user would and prints each screen, asserting nothing. start builds the
 * splash activity, answers two dialogs through answer, moves the main looper's clock on, then
 * builds whichever activity the splash asked for. printScreen and printButtons walk each screen's
 * view tree and print its buttons. The answers must be given in the order the dialogs appear,
 * because answer always takes the latest dialog.
 */
package au.com.belretec.aweeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import au.com.belretec.aweeds.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host: Robolectric plays the device. SplashActivity is started as Android
 * starts a launcher activity; the terms are answered "Yes", "Check for update?" "No", the 2 s pass,
 * and each screen reached is printed. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the splash's first dialog is already showing
        // when this returns.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        printScreen(splash);
        // Each answer clicks the latest dialog and then idles the looper. The second call
        // therefore acts on the dialog that the first answer opened.
        answer("Yes");
        answer("No");
        // idleFor moves the paused looper's clock two seconds forward, so delayed posts from the
        // splash run and it starts its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        printScreen(Robolectric.buildActivity(activityClass(next), next).setup().get());
    }

    /**
     * Prints the latest dialog's title and both button labels. It then clicks the positive button
     * for "Yes" and the negative button for any other string. Idling afterwards runs whatever the
     * click posted, such as the next dialog.
     */
    private static void answer(String button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            System.out.println("  button: " + dialog.getButton(which).getText());
        }
        System.out.println("  answered: " + button);
        Button b = dialog.getButton(button.equals("Yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printScreen(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printButtons(activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first walk. Image buttons have no text, so their content description is printed
     * instead. Buttons are leaves, and views that are neither buttons nor groups print nothing.
     */
    private static void printButtons(View v) {
        if (v instanceof ImageButton) {
            System.out.println("  button: " + v.getContentDescription());
        } else if (v instanceof Button) {
            System.out.println("  button: " + ((Button) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printButtons(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
