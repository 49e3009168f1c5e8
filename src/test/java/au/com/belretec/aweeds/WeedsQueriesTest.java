/*
 * Runs WeedsQueries against the database WeedsDatabaseHelper opens, with one readable connection
 * opened before each test and closed after it. The expected values are tied to that database's
 * rows: the weed names of each type, which states, cycles and flags each grass has, and its single
 * help page. getWeedsByType takes a type, three only-flags (flowering, native, distinctive smell)
 * and the allowed state and cycle sets. names drains a cursor into its common_name values. grass
 * fixes the type to GRASS, so each filter can be varied on its own.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The filters and ordering WeedsQueries builds, run on the shipped database. */
@RunWith(RobolectricTestRunner.class)
public class WeedsQueriesTest {

    /**
     * Sets holding every member mean no state or cycle filtering, the base case that each
     * narrowing check starts from.
     */
    private static final Set<AustralianState> ALL_STATES = EnumSet.allOf(AustralianState.class);
    private static final Set<PlantCycle> ALL_CYCLES = EnumSet.allOf(PlantCycle.class);

    private SQLiteDatabase db;

    @Before
    public void open() {
        db = new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    @After
    public void close() {
        db.close();
    }

    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<String>();
        // A fresh cursor sits before the first row, so moveToNext visits every row in query order,
        // and that order is part of what is checked.
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndexOrThrow("common_name")));
        }
        // The cursor is closed here, so callers can pass a query result inline without keeping a
        // reference.
        c.close();
        return names;
    }

    private List<String> grass(boolean flowering, boolean nativeOnly, boolean smell,
            Set<AustralianState> states, Set<PlantCycle> cycles) {
        return names(WeedsQueries.getWeedsByType(db, WeedType.GRASS, flowering, nativeOnly, smell, states, cycles));
    }

    @Test
    public void byTypeIsAlphabeticalAndEachFilterNarrowsIt() {
        assertEquals(Arrays.asList("Capeweed", "Wild radish"),
                names(WeedsQueries.getWeedsByType(db, WeedType.ROSETTES, false, false, false, ALL_STATES, ALL_CYCLES)));
        // With no filters all three grasses come back, sorted by common name.
        assertEquals(Arrays.asList("Annual ryegrass", "Wild oats", "Windmill grass"),
                grass(false, false, false, ALL_STATES, ALL_CYCLES));
        // states are ORed; 'W' (none) and 'X' (unknown) count as absent
        assertEquals(Arrays.asList("Windmill grass"), grass(false, false, false, EnumSet.of(AustralianState.NT), ALL_CYCLES));
        // Adding TAS to NT brings back all three grasses, so Annual ryegrass and Wild oats are
        // present in TAS although absent from NT.
        assertEquals(Arrays.asList("Annual ryegrass", "Wild oats", "Windmill grass"),
                grass(false, false, false, EnumSet.of(AustralianState.NT, AustralianState.TAS), ALL_CYCLES));
        // ANNUAL alone drops Windmill grass, so its cycle in this data is not annual.
        assertEquals(Arrays.asList("Annual ryegrass", "Wild oats"), grass(false, false, false, ALL_STATES, EnumSet.of(PlantCycle.ANNUAL)));
        // Native-only keeps just Windmill grass. Smell-only empties the grasses but keeps Wild
        // carrot among the carrot-like weeds, so that flag can match.
        assertEquals(Arrays.asList("Windmill grass"), grass(false, true, false, ALL_STATES, ALL_CYCLES));
        assertEquals(Arrays.asList(), grass(false, false, true, ALL_STATES, ALL_CYCLES));
        assertEquals(Arrays.asList("Wild carrot"),
                names(WeedsQueries.getWeedsByType(db, WeedType.CARROT_LIKE, false, false, true, ALL_STATES, ALL_CYCLES)));
    }

    @Test
    public void floweringOnlyKeepsTheWeedsThatFlowerThisMonth() {
        // Calendar.MONTH runs from 0 for January to 11, so index 0 gives "jan" and the column
        // flowering_jan.
        String month = new String[] {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"}
                [Calendar.getInstance().get(Calendar.MONTH)];
        for (WeedType type : WeedType.values()) {
            List<String> expected = new ArrayList<String>();
            Cursor all = WeedsQueries.getWeedsByType(db, type, false, false, false, ALL_STATES, ALL_CYCLES);
            while (all.moveToNext()) {
                // The expected names come from the unfiltered cursor's own column for the current
                // month, so the check holds in any month without fixed names. Any non-zero value
                // counts as flowering.
                if (all.getInt(all.getColumnIndexOrThrow("flowering_" + month)) != 0) {
                    expected.add(all.getString(all.getColumnIndexOrThrow("common_name")));
                }
            }
            all.close();
            // Comparing whole lists also checks that the filtered query keeps the unfiltered
            // order.
            assertEquals(expected, names(WeedsQueries.getWeedsByType(db, type, true, false, false, ALL_STATES, ALL_CYCLES)));
        }
    }

    @Test
    public void imageColumnsListEachAgesGuids() {
        Cursor c = WeedsQueries.getWeedsByType(db, WeedType.ROSETTES, false, false, false, ALL_STATES, ALL_CYCLES);
        c.moveToFirst();  // Capeweed: mature, flowering and seedling images, no seed ones
        // The match covers the whole string, so it fits exactly one lowercase GUID: Capeweed has
        // one mature image and one seedling image.
        assertTrue(c.getString(c.getColumnIndexOrThrow("mature_images")).matches("[0-9a-f-]{36}"));
        assertTrue(c.getString(c.getColumnIndexOrThrow("seedling_images")).matches("[0-9a-f-]{36}"));
        // An age with no images gives SQL NULL, not an empty string.
        assertTrue(c.isNull(c.getColumnIndexOrThrow("seed_images")));
        c.close();
    }

    @Test
    public void helpPagesAreTheWeedSections() {
        List<WeedHelpPage> pages = WeedsQueries.getHelpPages(db);
        // The database holds exactly one help page, and it gives null, not an empty string, for
        // the terms and conditions.
        assertEquals(1, pages.size());
        assertEquals("Using this guide", pages.get(0).title);
        assertEquals(null, WeedsQueries.getTermsAndConditions(db));
    }
}
