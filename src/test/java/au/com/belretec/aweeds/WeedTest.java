/*
 * Checks Weed against the database that WeedsDatabaseHelper opens under Robolectric. The first
 * test checks how getImageOrDefault falls back across ages, the second checks the escaping and
 * placeholders in renderHTML, and the third checks the Distribution and WeedType code conversions.
 * The weed helper fills only the id, name, GRASS type and the four per-age image arrays, so each
 * test varies just what it checks. imageOf reads image GUIDs from weeds_images, so the fallback
 * test uses GUIDs that exist in that database.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import au.com.belretec.aweeds.enums.Distribution;
import au.com.belretec.aweeds.enums.WeedAge;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Weed's image fallback and HTML, and the codes the database stores. */
@RunWith(RobolectricTestRunner.class)
public class WeedTest {

    private static Weed weed(String name, UUID[] mature, UUID[] flowering, UUID[] seedling, UUID[] seed) {
        // Every other field is null or false, which is what leaves renderHTML with nothing to show
        // but its placeholders in the HTML test.
        return new Weed(1, name, null, null, null, null, false, false, null, WeedType.GRASS, null, null,
                mature, flowering, seedling, seed);
    }

    private static UUID imageOf(SQLiteDatabase db, int weedId, WeedAge age) {
        // Ages are matched through getFileCode, the code stored in the weed_age column, not the
        // ordinal or the name.
        android.database.Cursor c = db.rawQuery("SELECT image_guid FROM weeds_images WHERE weed_id = ? AND weed_age = ?",
                new String[] {String.valueOf(weedId), String.valueOf(age.getFileCode())});
        // The result of moveToFirst is not checked: if no row matches, getString throws and the
        // test fails instead of running on a null GUID.
        c.moveToFirst();
        UUID guid = UUID.fromString(c.getString(0));
        c.close();
        return guid;
    }

    @Test
    public void missingAgeFallsBackInTheOrderMatureFloweringSeedlingSeed() {
        SQLiteDatabase db = new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Weeds 105 and 106 are expected to have a seedling and a seed image in this database.
        UUID seedling = imageOf(db, 105, WeedAge.SEEDLING);
        UUID seed = imageOf(db, 106, WeedAge.SEED);
        UUID[] none = new UUID[0];
        android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

        // FLOWERING is asked for while mature and flowering are empty, so the next age in order,
        // seedling, is expected rather than seed.
        WeedImage img = weed("x", none, none, new UUID[] {seedling}, new UUID[] {seed})
                .getImageOrDefault(db, assets, WeedAge.FLOWERING);
        assertEquals(WeedAge.SEEDLING, img.age);
        assertEquals(seedling, img.guid);
        assertTrue(img.bmp != null);  // read from assets/weeds, as the row's data is NULL
        // With only seed images, asking for SEED returns seed.
        assertEquals(WeedAge.SEED, weed("x", none, none, none, new UUID[] {seed}).getImageOrDefault(db, assets, WeedAge.SEED).age);
        // With no images for any age the result is null, not an exception.
        assertEquals(null, weed("x", none, none, none, none).getImageOrDefault(db, assets, WeedAge.MATURE));
        db.close();
    }

    @Test
    public void renderHtmlEscapesNamesAndShowsPlaceholdersForMissingData() {
        String html = weed("Cat's <ear>", new UUID[0], new UUID[0], new UUID[0], new UUID[0]).renderHTML();
        assertTrue(html, html.contains("<h1>Cat&#39;s &lt;ear&gt;</h1>"));
        assertTrue(html.contains("<p>No description available</p>"));
        assertTrue(html.contains("<p>No cycle data available</p>"));
        assertTrue(html.contains("<p>No flowering months data available</p>"));
        assertTrue(html.contains("<p>No distribution data available</p>"));
    }

    @Test
    public void distributionAndTypeCodesRoundTrip() {
        for (Distribution d : Distribution.values()) {
            assertEquals(d, Distribution.fromCode(d.getCode()));
        }
        // A char that is not any constant's code maps to UNKNOWN rather than throwing, unlike
        // WeedType below.
        assertEquals(Distribution.UNKNOWN, Distribution.fromCode('?'));
        for (WeedType t : WeedType.values()) {
            assertEquals(t, WeedType.getWeedTypeFromDatabaseCode(t.getDatabaseCode()));
        }
        // 0 and 9 lie outside the WeedType codes; fail() runs only if the call returns normally.
        for (int bad : new int[] {0, 9}) {
            try {
                WeedType.getWeedTypeFromDatabaseCode(bad);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
