/*
 * Tests, under Robolectric, the pieces that sync depends on. WeedsXMLParser must map each field
 * and skip what it cannot use, and XmlHelper is checked on its edge cases. Synchronizer must apply
 * deletions before stores and roll back a failed update. WeedsDatabaseUpdater must replace
 * mappings and drop only orphaned images. The parser tests feed XML strings; the sync test swaps
 * in a parser that returns fixed items and deletions, so only Synchronizer and the updater run
 * against the bundled database.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import au.com.belretec.alib.helpers.XmlHelper;
import au.com.belretec.alib.synchronize.DatabaseUpdater;
import au.com.belretec.alib.synchronize.ParsedUteGuideItem;
import au.com.belretec.alib.synchronize.ParsedUteGuideXML;
import au.com.belretec.alib.synchronize.Synchronizer;
import au.com.belretec.alib.synchronize.UteGuideXMLParser;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationDatabaseException;
import au.com.belretec.alib.xml.WebImage;
import au.com.belretec.alib.xml.XMLParsingException;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.Distribution;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedType;
import au.com.belretec.aweeds.synchronize.WeedXml;
import au.com.belretec.aweeds.synchronize.WeedsDatabaseUpdater;
import au.com.belretec.aweeds.synchronize.WeedsXMLParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Node;

import stubs.GuideServer;

/** The rules sync rests on: the feed parser, XmlHelper, and the database updater. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * Encodes the string as UTF-8 bytes so the parser reads it in the XML default encoding.
     */
    private static ParsedUteGuideXML parse(String xml) throws XMLParsingException {
        return new WeedsXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parserMapsEachFieldAndSkipsWhatItCannotUse() throws Exception {
        ParsedUteGuideXML feed = parse("<items>"
                + "<item id='7' type='Weed' title='Fennel'>"
                + "<weedTypes><value type='taxonomy'> carrot LIKE </value><value type='taxonomy'>Grass</value></weedTypes>"
                + "<hasDistinctiveSmell>Yes</hasDistinctiveSmell><isNative> yes</isNative>"
                + "<otherName>Sweet fennel</otherName><familyName>Apiaceae</familyName><scientificName>Foeniculum vulgare</scientificName>"
                + "<body>&lt;p&gt;Aniseed smell&lt;/p&gt;</body>"
                + "<weedGrowthCycles><value type='taxonomy'>Biennial</value><value type='taxonomy'>Weekly</value><value type='other'>Annual</value></weedGrowthCycles>"
                + "<floweringMonths><value>December</value><value> january </value></floweringMonths>"
                + "<distributionNSW> Rare or Uncommon </distributionNSW><distributionWA>widespread not frequently found</distributionWA>"
                + "<matureImages><value type=' media ' id='{0A1B2C3D-0000-4000-8000-000000000001}' url='http://www.weedguide.example/i/1' alt='Fennel' md5='abc'/>"
                + "<value type='text' id='{0A1B2C3D-0000-4000-8000-000000000002}'/></matureImages>"
                + "</item>"
                + "<item id='8' type='Weed section' title='Old' updated='yes'><body>x</body></item>"
                + "<item id='9' type='Insect' title='Not a weed'/>"
                + "<item id='10' type='Weed section' title='Tips'><body>&lt;p&gt;Tip&lt;/p&gt;</body></item>"
                + "<deletions><item id='5'/><item id=''/><item id='x'/><item/></deletions>"
                + "</items>");

        // Of the four deletion entries only id 5 survives; the empty id, the non-numeric "x" and
        // the entry with no id are skipped.
        assertEquals(Arrays.asList(5L), feed.deletions);
        // Items 7 and 10 are kept; item 8 (marked updated) and item 9 (type Insect) are dropped.
        assertEquals(2, feed.items.size());
        WeedXml w = (WeedXml) feed.items.get(0);
        assertEquals(7, w.id);
        assertEquals("Fennel", w.commonName);
        assertEquals("Sweet fennel", w.otherName);
        assertEquals("Foeniculum vulgare", w.scientificName);
        assertEquals("<p>Aniseed smell</p>", w.description);
        // " carrot LIKE " becomes CARROT_LIKE once trimmed and matched regardless of case; the
        // second taxonomy value, "Grass", does not replace it.
        assertEquals(WeedType.CARROT_LIKE, w.weedType);
        assertTrue(w.hasDistinctiveSmell);
        assertFalse(w.isNative);  // only exactly "yes", in any case, is true
        // Only "Biennial" survives: "Weekly" matches no PlantCycle, and "Annual" has type 'other'
        // rather than 'taxonomy'.
        assertEquals(EnumSet.of(PlantCycle.BIENNIAL), w.year);
        // Months are zero-based and trimmed without regard to case, so December gives 11 and "
        // january " gives 0.
        assertEquals(new HashSet<Integer>(Arrays.asList(11, 0)), w.months);
        // " Rare or Uncommon " maps to RARE after trimming, and "widespread not frequently found"
        // maps to WIDESPREAD_NOT_FREQUENT.
        assertEquals(Distribution.RARE, w.states.get(AustralianState.NSW));
        assertEquals(Distribution.WIDESPREAD_NOT_FREQUENT, w.states.get(AustralianState.WA));
        // A state with no distribution element defaults to UNKNOWN.
        assertEquals(Distribution.UNKNOWN, w.states.get(AustralianState.TAS));
        // The type ' media ' is accepted after trimming; the value with type 'text' is dropped.
        assertEquals(1, w.matureImages.size());
        // The GUID loses its braces and is lower-cased when it becomes a UUID.
        assertEquals("0a1b2c3d-0000-4000-8000-000000000001", w.matureImages.get(0).guid.toString());
        assertEquals("abc", w.matureImages.get(0).md5);
        assertTrue(w.seedImages.isEmpty());
        WeedXml help = (WeedXml) feed.items.get(1);
        assertEquals("Weed section", help.item_type);
        assertEquals("Tips", help.commonName);
    }

    @Test
    public void parserRejectsAWrongRootABadIdAndBrokenXml() {
        // The three inputs are a wrong root element, a non-numeric item id and a truncated
        // document; fail(bad) names whichever one parsed.
        for (String bad : new String[] {"<guide/>", "<items><item id='seven' type='Weed'/></items>", "<items><item"}) {
            try {
                parse(bad);
                fail(bad);
            } catch (XMLParsingException expected) {
            }
        }
    }

    @Test
    public void xmlHelperEdgeCases() throws Exception {
        Node n = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<a><b>1</b><b>2</b><c>no</c></a>".getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement();
        assertEquals("2", XmlHelper.getText(XmlHelper.getChildren(n).get("b")));  // the last of a name wins
        // The name filter ignores case, so "B" matches both b elements.
        assertEquals(2, XmlHelper.getFilteredChildren(n, "B").size());
        // A null parent gives an empty list rather than an exception.
        assertTrue(XmlHelper.getFilteredChildren(null, "b").isEmpty());
        // A null node returns the given default.
        assertTrue(XmlHelper.getBoolean(null, true));
        // The text "no" reads as false even though the default is true.
        assertFalse(XmlHelper.getBoolean(XmlHelper.getChildren(n).get("c"), true));
        try {
            // Unlike getBoolean, a null node here throws instead of falling back to a default.
            XmlHelper.getInteger(null);
            fail();
        } catch (XMLParsingException expected) {
        }
    }

    /** Parses whatever the server sends as the given items and deletions. */
    private static UteGuideXMLParser feedOf(final List<ParsedUteGuideItem> items, final List<Long> deletions) {
        // parse ignores the stream and returns the fixed lists; readItem returns null, since the
        // overridden parse never reads items.
        return new UteGuideXMLParser() {
            @Override
            public ParsedUteGuideXML parse(InputStream xmlSource) {
                return new ParsedUteGuideXML(items, deletions);
            }

            @Override
            protected ParsedUteGuideItem readItem(Node updateItem) {
                return null;
            }
        };
    }

    private static void sync(SQLiteDatabase db, UteGuideXMLParser parser, DatabaseUpdater<?> updater) throws Exception {
        // Every callback is empty, so progress reporting does nothing during these syncs.
        Synchronizer.SynchronizeProgressListener quiet = new Synchronizer.SynchronizeProgressListener() {
            public void newPhase(String phaseTitle) {
            }

            public void newPhase(String phaseTitle, int phaseLen) {
            }

            public void setPhaseProgress(int phaseProgress) {
            }
        };
        // The base URL points at GuideServer, which is why the sync test starts the server.
        new Synchronizer(quiet, "http://www.weedguide.example/ute-guides-xml/", null)
                .sync("guide", null, parser, db, updater, null, "weeds", null);
    }

    @Test
    public void syncDeletesBeforeItStoresAndKeepsNothingOfAFailedUpdate() throws Exception {
        GuideServer server = GuideServer.start();
        SQLiteDatabase db = new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        try {
            WeedXml section = new WeedXml(201, "Weed section", "Using the guide", null, null, null, "<p>New</p>",
                    false, false, null, null, null, null, null, null, null, null);
            // The deletions include 201 itself; because deletions run before stores, 201 still
            // ends up stored while 105 is gone.
            sync(db, feedOf(Arrays.<ParsedUteGuideItem>asList(section), Arrays.asList(201L, 105L)), new WeedsDatabaseUpdater());
            assertEquals(Arrays.asList("Using the guide"), SyncTest.column(db, "SELECT common_name FROM weeds_text WHERE _id = 201"));
            assertEquals(Arrays.asList(), SyncTest.column(db, "SELECT _id FROM weeds WHERE _id = 105"));
            // A successful sync writes a last-update value into app_metadata; it is kept to
            // compare after the failed sync.
            String saved = SyncTest.column(db, "SELECT value FROM app_metadata").get(0);

            // This updater throws on every store, so the second sync fails after its deletion of
            // 104 has already been applied.
            WeedsDatabaseUpdater failing = new WeedsDatabaseUpdater() {
                @Override
                public void storeItem(SQLiteDatabase d, WeedXml parsed) {
                    throw new android.database.SQLException("disk full");
                }
            };
            try {
                sync(db, feedOf(Arrays.<ParsedUteGuideItem>asList(section), Arrays.asList(104L)), failing);
                fail();
            } catch (SynchronizationDatabaseException expected) {
            }
            // Weed 104 is still present, so the deletion was rolled back together with the failed
            // store.
            assertEquals(Arrays.asList("104"), SyncTest.column(db, "SELECT _id FROM weeds WHERE _id = 104"));
            // The last-update value is unchanged, so a failed sync does not advance the date the
            // next sync starts from.
            assertEquals(Arrays.asList(saved), SyncTest.column(db, "SELECT value FROM app_metadata"));
        } finally {
            db.close();
            server.stop();
        }
    }

    @Test
    public void updaterReplacesMappingsAndDropsOnlyImagesNoWeedUses() throws Exception {
        SQLiteDatabase db = new WeedsDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The weed-105 mappings, ordered by age, must hold at least three images; the first is
        // reused below.
        List<String> capeweed = SyncTest.column(db, "SELECT image_guid FROM weeds_images WHERE weed_id = 105 ORDER BY weed_age");
        String shared = capeweed.get(0);
        String md5 = SyncTest.column(db, "SELECT md5 FROM images WHERE guid = '" + shared + "'").get(0);
        // the image is already stored with this md5, so it is not downloaded again
        WebImage image = new WebImage(java.util.UUID.fromString(shared), new URL("http://www.weedguide.example/x"), "t", md5);
        List<WebImage> none = new ArrayList<WebImage>();
        // Weed 300 gets only the shared image, in the list the updater stores with weed_age 1, as
        // the check below shows.
        WeedXml w = new WeedXml(300, "Weed", "Test weed", null, null, null, null, false, false,
                EnumSet.of(PlantCycle.ANNUAL), WeedType.ROSETTES,
                Weed.parseStates(Distribution.NONE, Distribution.NONE, Distribution.NONE, Distribution.NONE,
                        Distribution.NONE, Distribution.NONE, Distribution.NONE),
                new HashSet<Integer>(), none, none, Arrays.asList(image), none);
        WeedsDatabaseUpdater updater = new WeedsDatabaseUpdater();
        updater.storeItem(db, w);
        // Storing the same weed twice must replace its mappings and text, not duplicate them:
        // exactly one mapping row remains.
        updater.storeItem(db, w);
        assertEquals(Arrays.asList("1" + shared), SyncTest.column(db, "SELECT weed_age || image_guid FROM weeds_images WHERE weed_id = 300"));
        assertEquals(Arrays.asList("Test weed"), SyncTest.column(db, "SELECT common_name FROM weeds_text WHERE _id = 300"));

        // Deleting 105 removes its rows from weeds and weeds_text. Its images go only if no other
        // weed maps them: the shared one stays because weed 300 uses it.
        updater.deleteItem(db, 105);
        assertEquals(Arrays.asList(), SyncTest.column(db, "SELECT _id FROM weeds WHERE _id = 105"));
        assertEquals(Arrays.asList(), SyncTest.column(db, "SELECT _id FROM weeds_text WHERE _id = 105"));
        List<String> images = SyncTest.column(db, "SELECT guid FROM images");
        assertTrue(images.contains(shared));
        assertFalse(images.contains(capeweed.get(1)));
        assertFalse(images.contains(capeweed.get(2)));
        db.close();
    }
}
