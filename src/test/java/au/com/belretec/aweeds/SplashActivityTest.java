/*
 * Tests SplashActivity's startup flow. The terms dialog loads either the bundled HTML asset or,
 * when the database holds a "Terms of Use" weed section, that section's text. Accepting the terms
 * leads to the update prompt, and declining the prompt starts TypesActivity after a two-second
 * delay. Declining the terms finishes the activity, and a start from a notification goes straight
 * to the notification page. The main looper is paused, so each click is followed by idle() to run
 * the work it posted, and idleFor advances the clock to release delayed starts.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import au.com.belretec.aweeds.activities.SplashActivity;
import au.com.belretec.aweeds.activities.TypesActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The terms dialog's custom view is a WebView; the cast fails if the dialog carries any other
     * view.
     */
    private static WebView termsView(AlertDialog dialog) {
        return (WebView) shadowOf(dialog).getView();
    }

    @Test
    public void staticTermsThenYesPromptsForUpdateAndNoAdvancesAfterTwoSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Right after setup the most recently shown dialog is the terms dialog.
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Do you agree to the terms and conditions?", shadowOf(terms).getTitle().toString());
        assertEquals("file:///android_asset/terms_and_conditions.html", shadowOf(termsView(terms)).getLastLoadedUrl());

        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click handler posts its work to the main looper, so the update prompt exists only
        // after idle().
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Check for update?", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the update starts nothing at once; the start of the next activity is delayed.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the paused clock forward two seconds runs the delayed start of TypesActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TypesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void termsComeFromTheDatabaseWhenItHoldsTermsOfUse() {
        // Row 900 goes into both tables, as a Weed section named "Terms of Use", and the database
        // is closed before the activity reads it.
        SQLiteDatabase db = new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO weeds (_id, type) VALUES (900, 'Weed section')");
        db.execSQL("INSERT INTO weeds_text (_id, common_name, description) VALUES (900, 'Terms of Use', '<p>Use with care</p>')");
        db.close();

        Robolectric.buildActivity(SplashActivity.class).setup();

        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Terms from the database are loaded as data with a base URL: the common name as an h1
        // heading, followed by the description HTML.
        String html = shadowOf(termsView(terms)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Terms of Use</h1><p>Use with care</p>"));
    }

    @Test
    public void noFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pushOpenedStartShowsTheNotificationPageAndFinishes() {
        // "fromNotification" marks the push-opened start and "sitecoreID" supplies the page id,
        // here "{ABC}".
        Intent fromPush = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("fromNotification", true).putExtra("sitecoreID", "{ABC}");
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, fromPush).setup();

        // The first started activity is an ACTION_VIEW of the notifications path with the id
        // appended.
        Intent browser = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.weedguide.example/Resources/App-Store/Notifications/{ABC}", browser.getDataString());
        assertTrue(c.get().isFinishing());
    }
}
