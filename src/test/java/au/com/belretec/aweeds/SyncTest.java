/*
 * Integration tests of sync, started from the menu and from the splash screen, against GuideServer
 * and the bundled database. Before each test the server starts and AsyncTasks run inline, so a
 * sync finishes within the idle() after its click. The static column and db helpers are also used
 * by SyncRulesTest and read any query's first column as strings. snapshot flattens the four
 * content tables into one string, so that comparing snapshots shows whether a sync changed
 * anything.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import au.com.belretec.alib.synchronize.Synchronizer;
import au.com.belretec.aweeds.activities.HelpActivity;
import au.com.belretec.aweeds.activities.SplashActivity;
import au.com.belretec.aweeds.activities.TypesActivity;
import au.com.belretec.aweeds.activities.WeedsActivity;
import au.com.belretec.aweeds.enums.WeedAge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.GuideServer;

/** Sync with the guide server, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private GuideServer server;

    @Before
    public void startServer() {
        server = GuideServer.start();
        // With the executor inline, a sync's background work runs during the looper idle that
        // follows the menu click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
        // System properties outlive a test, so clearing the proxy settings stops a value set in
        // one test from routing later connections through a proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Each call opens a new connection through a new helper; the caller must close it.
     */
    static SQLiteDatabase db() {
        return new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    /**
     * Reads column 0 of every row as a string, so numeric values come back as text, such as _id
     * 104 as "104". The caller keeps ownership of db.
     */
    static List<String> column(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /**
     * Opens and closes its own connection around the query.
     */
    static List<String> column(String sql) {
        SQLiteDatabase db = db();
        List<String> values = column(db, sql);
        db.close();
        return values;
    }

    private static String snapshot() {
        // Each query orders its rows and concatenates a row's columns, so two snapshots are equal
        // only if no row in weeds, weeds_text, images or weeds_images changed.
        return column("SELECT _id || type FROM weeds ORDER BY _id") + " "
                + column("SELECT _id || common_name || description FROM weeds_text ORDER BY _id") + " "
                + column("SELECT guid || md5 FROM images ORDER BY guid") + " "
                + column("SELECT weed_id || weed_age || image_guid FROM weeds_images ORDER BY 1");
    }

    static void syncFromMenu(Activity activity) {
        // Clicking the sync item starts the sync; idle() runs the posted work, which includes the
        // inline AsyncTask.
        shadowOf(activity).clickMenuItem(R.id.sync);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> progressMessages() {
        List<String> messages = new ArrayList<String>();
        // Collects the message of every progress dialog ever shown and requires each of them to
        // have been dismissed by now.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                messages.add(shadowOf((ProgressDialog) d).getMessage().toString());
                assertFalse(d.isShowing());
            }
        }
        return messages;
    }

    @Test
    public void menuSyncStoresNewAndChangedWeedsAppliesDeletionsAndDropsOrphanedImages() {
        // The images mapped to weeds 104 and 106 are captured before syncing; none of them may
        // remain in images afterwards.
        List<String> oldImages = column("SELECT image_guid FROM weeds_images WHERE weed_id IN (104, 106)");
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class).setup().get();
        syncFromMenu(types);

        List<String> progress = progressMessages();
        assertEquals("Starting update...", progress.get(0));
        assertEquals("Update complete", progress.get(progress.size() - 1));
        // No toast means no error was reported.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        WeedsActivity grass = BrowseTest.openFromTypes(R.id.imageButtonGrass);
        assertEquals(Arrays.asList("Annual ryegrass", "Paradoxa grass", "Wild oats", "Windmill grass"), BrowseTest.names(grass));
        Weed paradoxa = BrowseTest.adapter(grass).getItem(1);
        SQLiteDatabase db = db();
        // The mature image of the new "Paradoxa grass" entry must come from the database with a
        // decoded bitmap.
        WeedImage img = paradoxa.getImageOrDefault(db, types.getAssets(), WeedAge.MATURE);
        assertEquals(WeedAge.MATURE, img.age);
        assertNotNull(img.bmp);
        Cursor c = db.rawQuery("SELECT md5, data FROM images WHERE guid = ?", new String[] {img.guid.toString()});
        c.moveToFirst();
        // The stored md5 must equal the hex MD5 of the stored blob, so the downloaded data matches
        // its checksum.
        assertEquals(DigestUtils.md5Hex(c.getBlob(1)), c.getString(0));
        c.close();
        db.close();

        WeedsActivity rosettes = BrowseTest.openFromTypes(R.id.imageButtonRosettes);
        assertTrue(BrowseTest.adapter(rosettes).getItem(1).renderHTML().contains("break into corky segments"));
        assertEquals("Prostate or erect (0)", BrowseTest.title(BrowseTest.openFromTypes(R.id.imageButtonProstrateOrErect)));
        List<String> images = column("SELECT guid FROM images");
        for (String old : oldImages) {
            assertFalse(old, images.contains(old));
        }
        // The set of mapped images equals the set of stored images: every mapping has its image
        // and no image is left unmapped.
        assertEquals(column("SELECT DISTINCT image_guid FROM weeds_images ORDER BY 1"), column("SELECT guid FROM images ORDER BY 1"));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The Help screen gains a second tab from the synced "Herbicide resistance" section.
        assertEquals(2, help.getSupportActionBar().getTabCount());
        assertEquals("Herbicide resistance", help.getSupportActionBar().getTabAt(1).getText());

        String before = snapshot();
        int requests = server.requests().size();
        syncFromMenu(types);
        List<String> second = server.requests().subList(requests, server.requests().size());
        // A second sync makes exactly one request, carries a from= parameter for changes since the
        // last update, and leaves the snapshot unchanged.
        assertEquals(1, second.size());
        assertTrue(second.get(0), second.get(0).contains("&from="));
        assertEquals(before, snapshot());
    }

    @Test
    public void yesAtStartSyncsThenAdvancesAndThePromptWaitsSevenDays() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the sync, two seconds of looper time release the delayed start of TypesActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(TypesActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Weed 108 exists only after the sync has stored the feed.
        assertTrue(column("SELECT _id FROM weeds").contains("108"));
        SQLiteDatabase db = db();
        long age = System.currentTimeMillis() - Synchronizer.getLastUpdateDate(db).getTime();
        db.close();
        assertTrue(String.valueOf(age), age >= 29000 && age < 60000);

        // On a second start after a recent sync, accepting the terms shows no update prompt: the
        // latest dialog is still the terms dialog, and TypesActivity starts after the delay.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(terms, ShadowAlertDialog.getLatestDialog());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(TypesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serverDownShowsConnectionErrorAndKeepsTheData() {
        String before = snapshot();
        // With the server stopped the sync cannot connect, so the error toast appears.
        server.stop();
        syncFromMenu(Robolectric.buildActivity(TypesActivity.class).setup().get());
        assertEquals("Error connecting to update server", ShadowToast.getTextOfLatestToast());
        assertEquals(before, snapshot());
        // app_metadata stays empty, so a failed sync records no last-update value.
        assertEquals(Arrays.asList(), column("SELECT value FROM app_metadata"));
    }

    @Test
    public void malformedFeedShowsParseErrorAndKeepsTheData() {
        String before = snapshot();
        // The server sends a truncated feed, so parsing fails and neither the tables nor
        // app_metadata change.
        server.setTruncateFeed(true);
        syncFromMenu(Robolectric.buildActivity(TypesActivity.class).setup().get());
        assertEquals("Error parsing XML", ShadowToast.getTextOfLatestToast());
        assertEquals(before, snapshot());
        assertEquals(Arrays.asList(), column("SELECT value FROM app_metadata"));
    }
}
