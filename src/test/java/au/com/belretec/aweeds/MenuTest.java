/*
 * Tests the menu items reachable from the type and gallery screens: help, about, push settings,
 * home, and the two export items. Menus are driven with clickMenuItem on the shadow activity, and
 * the intent that click starts is used to build the next activity. shownHtml idles the main looper
 * before reading the WebView, so anything posted during setup or tab selection has run.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.belretec.aweeds.activities.AboutActivity;
import au.com.belretec.aweeds.activities.HelpActivity;
import au.com.belretec.aweeds.activities.TypesActivity;
import au.com.belretec.aweeds.activities.WeedsActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.actionbarsherlock.app.ActionBar;

/** Help, about and the other menu items. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Returns the data from the last loadDataWithBaseURL call on the shared web view, read after
     * idling.
     */
    private static String shownHtml(android.app.Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) a.findViewById(R.id.webViewWebView)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void helpHasATabPerWeedSectionAndSelectingOneShowsIt() {
        // Adds a help section straight to the app database before help opens. It writes a weeds
        // row of type 'Weed section' and a text row with the same _id, 300.
        SQLiteDatabase db = new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO weeds (_id, type) VALUES (300, 'Weed section')");
        db.execSQL("INSERT INTO weeds_text (_id, common_name, description) VALUES (300, 'Spray drift', '<p>Mind the wind</p>')");
        db.close();
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class).setup().get();
        shadowOf(types).clickMenuItem(R.id.help);
        Intent i = shadowOf(types).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, i).setup().get();

        ActionBar bar = help.getSupportActionBar();
        // The first tab, "Using this guide", plus the inserted section make two tabs.
        assertEquals(2, bar.getTabCount());
        assertEquals("Using this guide", bar.getTabAt(0).getText());
        assertTrue(shownHtml(help).contains("<h1>Using this guide</h1><p>Pick the shape"));
        bar.selectTab(bar.getTabAt(1));
        // The expected page is built with WeedHelpPage itself, so the second tab must show exactly
        // that rendered section.
        assertEquals(new WeedHelpPage(300, "Spray drift", "<p>Mind the wind</p>").renderHTML(), shownHtml(help));
    }

    @Test
    public void aboutShowsTheAboutPageInOneTab() {
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class).setup().get();
        shadowOf(types).clickMenuItem(R.id.about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(types).getNextStartedActivity()).setup().get();
        // About loads an asset URL rather than data, so getLastLoadedUrl is checked instead of
        // shownHtml.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, about.getSupportActionBar().getTabCount());
        assertEquals("About", about.getSupportActionBar().getTabAt(0).getText());
        assertEquals("file:///android_asset/about.html",
                shadowOf((WebView) about.findViewById(R.id.webViewWebView)).getLastLoadedUrl());
    }

    @Test
    public void pushSettingsShowsItsDialogAndHomeGoesBackToTypes() {
        WeedsActivity weeds = BrowseTest.openFromTypes(R.id.imageButtonGrass);
        shadowOf(weeds).clickMenuItem(R.id.pushNotification);
        AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        // The dialog's custom view is a TextView, and only the start of its text is checked.
        assertTrue(((TextView) shadowOf(settings).getView()).getText().toString().startsWith("Push notifications"));

        shadowOf(weeds).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(weeds).getNextStartedActivity();
        assertEquals(TypesActivity.class.getName(), home.getComponent().getClassName());
        // Masking the flags means other flags on the home intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void exportWritesTheDatabaseAndOneFilePerImageToExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With an inline executor, both export tasks finish during their menu clicks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class).setup().get();
        // The expected file names are the guid column of images, read before exporting.
        List<String> guids = SyncTest.column("SELECT guid FROM images");

        shadowOf(types).clickMenuItem(R.id.exportdb);
        shadowOf(types).clickMenuItem(R.id.exportimages);
        shadowOf(Looper.getMainLooper()).idle();

        File dir = Environment.getExternalStorageDirectory();
        File db = new File(dir, "weeds.sqlite");
        assertTrue(db.length() > 0);
        // The shipped data has 14 images. Each must exist as a file named by its guid in the
        // external storage root, next to weeds.sqlite.
        assertEquals(14, guids.size());
        for (String guid : guids) {
            assertTrue(guid, new File(dir, guid).exists());
        }
    }
}
