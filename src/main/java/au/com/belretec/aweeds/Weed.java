/*
 * Holds one weed record's names, description, life cycles, flowering months, per-state
 * distribution and image ids, and turns the record into an HTML page and a representative image.
 * The static parse helpers turn flat boolean and per-state values into the set and map the
 * constructor takes, so a caller builds those first and then constructs the record. renderHTML
 * fills one page template from four private helpers, one per section, and each helper substitutes
 * a placeholder paragraph when its input is null. getImageOrDefault asks getImageForAge for the
 * requested growth stage and falls back through the other stages in a fixed order. All fields are
 * final and are set once by the constructor.
 */
package au.com.belretec.aweeds;

import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import au.com.belretec.alib.helpers.LibraryCommon;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.Distribution;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedAge;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.Validate;

public class Weed {

    private final static String TAG = Weed.class.getSimpleName();

    private final long id;
    /**
     * Life cycles the plant can follow; the set is empty when none of the three flags given to
     * parseYear were true.
     */
    private final Set<PlantCycle> year;
    /**
     * Distribution for each state, as passed in; the distribution section of renderHTML reads all
     * seven keys from it.
     */
    private final Map<AustralianState, Distribution> states;
    /**
     * Zero-based month numbers as in Calendar.MONTH, so January is 0 and December is 11;
     * isFlowering compares today's month against this set.
     */
    private final Set<Integer> floweringMonths;
    /**
     * Image ids for each growth stage. Only the first entry of each array is read, by
     * getImageForAge, and an empty array means that stage has no image.
     */
    private final UUID[] matureImages;
    private final UUID[] floweringImages;
    private final UUID[] seedlingImages;
    private final UUID[] seedImages;
    private final boolean hasDistinctiveSmell;
    private final boolean isNative;
	private final String commonName;
    private final String scientificName;
    private final String familyName;
    private final String otherName;
    private final String description;
    private final WeedType type;

    public Weed(long id,
                String commonName,
                String otherName,
                String familyName,
                String scientificName,
                String description,
                boolean hasDistinctiveSmell,
                boolean isNative,
                Set<PlantCycle> year,
                WeedType type,
                Map<AustralianState, Distribution> states,
                Set<Integer> floweringMonths,
                UUID[] matureImages,
                UUID[] floweringImages,
                UUID[] seedlingImages,
                UUID[] seedImages) {
        // The sets, the map and the arrays are stored by reference rather than copied, and the
        // getters hand back the same objects.
        this.id = id;
        this.commonName = commonName;
        this.otherName = otherName;
        this.familyName = familyName;
        this.scientificName = scientificName;
        this.description = description;
        this.hasDistinctiveSmell = hasDistinctiveSmell;
        this.isNative = isNative;
        this.year = year;
        this.type = type;
        this.states = states;
        this.floweringMonths = floweringMonths;
        // The four image arrays must be non-null because getImageForAge reads their length without
        // a null check; Validate.notNull throws NullPointerException otherwise. Null names,
        // description, cycles, months and states are accepted, and renderHTML handles them.
        Validate.notNull(matureImages);
        this.matureImages = matureImages;
        Validate.notNull(floweringImages);
        this.floweringImages = floweringImages;
        Validate.notNull(seedlingImages);
        this.seedlingImages = seedlingImages;
        Validate.notNull(seedImages);
        this.seedImages = seedImages;
    }

    /**
     * Any combination of flags is allowed, e.g. (true, false, true) gives {ANNUAL, PERENNIAL} and
     * all false gives an empty set.
     */
    public static Set<PlantCycle> parseYear(boolean isAnnual, boolean isBiennial, boolean isPerennial) {
        Set<PlantCycle> year = EnumSet.noneOf(PlantCycle.class); // This will get us the relative efficiency of encoding states as bit mask
        if (isAnnual)
            year.add(PlantCycle.ANNUAL);
        if (isBiennial)
            year.add(PlantCycle.BIENNIAL);
        if (isPerennial)
            year.add(PlantCycle.PERENNIAL);
        return year;
    }

    /**
     * Maps twelve month flags to Calendar month constants, e.g. only mar and apr true gives {2,
     * 3}; these are the numbers isFlowering and getFloweringMonthsHTML look up.
     */
    public static Set<Integer> parseFlowering(boolean jan,
                                              boolean feb,
                                              boolean mar,
                                              boolean apr,
                                              boolean may,
                                              boolean jun,
                                              boolean jul,
                                              boolean aug,
                                              boolean sep,
                                              boolean oct,
                                              boolean nov,
                                              boolean dec) {
        Set<Integer> flowering = new HashSet<Integer>(); // Months are zero-based, as in Calendar.MONTH
        if (jan)
            flowering.add(Calendar.JANUARY);
        if (feb)
            flowering.add(Calendar.FEBRUARY);
        if (mar)
            flowering.add(Calendar.MARCH);
        if (apr)
            flowering.add(Calendar.APRIL);
        if (may)
            flowering.add(Calendar.MAY);
        if (jun)
            flowering.add(Calendar.JUNE);
        if (jul)
            flowering.add(Calendar.JULY);
        if (aug)
            flowering.add(Calendar.AUGUST);
        if (sep)
            flowering.add(Calendar.SEPTEMBER);
        if (oct)
            flowering.add(Calendar.OCTOBER);
        if (nov)
            flowering.add(Calendar.NOVEMBER);
        if (dec)
            flowering.add(Calendar.DECEMBER);
        return flowering;
    }

    /**
     * Puts all seven state keys into an EnumMap, which iterates in enum order; a null argument is
     * stored as a null value rather than being left out.
     */
    public static Map<AustralianState, Distribution> parseStates(Distribution nsw,
                                                                 Distribution vic,
                                                                 Distribution qld,
                                                                 Distribution sa,
                                                                 Distribution wa,
                                                                 Distribution nt,
                                                                 Distribution tas) {
		Map<AustralianState, Distribution> distributions = new EnumMap<AustralianState, Distribution>(AustralianState.class);
        distributions.put(AustralianState.NSW, nsw);
        distributions.put(AustralianState.VIC, vic);
        distributions.put(AustralianState.QLD, qld);
        distributions.put(AustralianState.SA, sa);
        distributions.put(AustralianState.WA, wa);
        distributions.put(AustralianState.NT, nt);
        distributions.put(AustralianState.TAS, tas);
        return distributions;
    }

    public long getId() {
        return id;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getScientificName() {
        return scientificName;
    }

    public String getOtherName() {
        return otherName;
    }

    public String getDescription() {
        return description;
    }

    public Set<Integer> getFlowering() {
        return floweringMonths;
    }

    /**
     * Reads the month from the device's current date in the default time zone. Calendar.MONTH uses
     * the same zero-based numbering that parseFlowering stores, so in March this checks for 2.
     */
    public boolean isFlowering() {
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        boolean isFlowering = floweringMonths.contains(currentMonth);
        return isFlowering;
    }

    public Map<AustralianState, Distribution> getStates() {
        return states;
    }

    public Set<PlantCycle> getYear() {
        return year;
    }

    public boolean hasDistinctiveSmell() {
        return hasDistinctiveSmell;
    }

    public boolean isNative() {
        return isNative;
    }

    public WeedType getType() {
        return type;
    }

    /**
     * The common name appears as both the page title and the main heading, followed by the other
     * name, the scientific name, the life-cycle badges, the description, the flowering-month grid
     * and the per-state distribution.
     */
    public String renderHTML() {
        // Null names become empty strings so that String.format does not print the word null in
        // their place.
        String common = getCommonName();
        if (common == null)
            common = "";

        String other = getOtherName();
        if (other == null)
            other = "";

        String scientific = getScientificName();
        if (scientific == null)
            scientific = "";

        // The three names are HTML-escaped because they are plain text placed inside tags. The
        // description, cycle, month and distribution fragments are inserted unchanged, so they are
        // read as markup.
        common = TextUtils.htmlEncode(common);
        other = TextUtils.htmlEncode(other);
        scientific = TextUtils.htmlEncode(scientific);

        String description = getDescription();
        Set<PlantCycle> cycles = getYear();
        Set<Integer> flowering = getFlowering();
        Map<AustralianState, Distribution> dist = getStates();

        String descriptionHTML = getDescriptionHTML(description);

        String cycleHTML = getCycleHTML(cycles);

        String floweringMonthsHTML = getFloweringMonthsHTML(flowering);

        String distributionHTML = getDistributionHTML(dist);


        // Percent signs in the CSS are doubled because the template goes through String.format.
        // The eight %s slots take the arguments in this order: title, heading, other name,
        // scientific name, cycle list, description, month grid, distribution.
        String html = String.format("<html><head><title>%s</title><meta http-equiv='Content-Type' content='text/html; charset=utf-8'>" +
                "<style type='text/css'>" +
                    "* {margin:0;padding:0;font-size:1em;} " +
                    "body {font-family: Helvetica;padding:10px;color:#444;font-size:0.9em;} " +
                    "h1 {color:#595959;font-weight:bold;margin:0 0 1em 0;} " +
                    "h1 em {font-weight:normal;} " +
                    "h2 {color:#386F00;font-weight:bold;margin:0 0 0.5em 0;} " +
                    "h3 {color:#595959;font-weight:bold;margin:0 0 0.5em 0;} " +
                    "ul {margin:0 0 0 20px;} " +
                    "ul li {margin:0 0 1em 0;} " +
                    "p {margin:0 0 1em 0;} " +
                    "ul.year {float:left;width:100%%;list-style:none;margin:0 0 1em 0;} " +
                    "ul.year li {float:left;width:30%%;margin:0 3%% 0 0;color:#fff;font-weight:bold;text-align:center;padding:5px 0 3px 0;} " +
                    "ul.year li.ann {background-color:#ED7A09;} " +
                    "ul.year li.per {background-color:#A01313;} " +
                    "ul.year li.bia {background-color:#386F00;} " +
                    "ul.months {float:left;list-style:none;width:96%%;margin:0 0 1em 4%%;} " +
                    "ul.months li {background:#386F00;float:left;width:20%%;margin:0 4%% 5px 0;color:#fff;font-weight:bold;padding:5px 0 3px 0;text-align: center;} " +
                    "ul.months li.off {background:#BDD0AB;}" +
                "</style></head>" +
                "<body><h1>%s</h1><h2>%s</h2><h3>%s</h3>%s<h2>Description</h2>%s" +
                "<h2>Main flowering months</h2>%s" +
                "<h2>Distribution and prevalence</h2>%s</body></html>", common, common, other, scientific, cycleHTML, descriptionHTML, floweringMonthsHTML, distributionHTML);
        return html;
    }

    /**
     * A null or whitespace-only description gives a placeholder paragraph; any other text is
     * returned unchanged and becomes HTML in the page.
     */
    private static String getDescriptionHTML(String description) {
        if (description == null || description.trim().length() == 0)
            return "<p>No description available</p>";
        else
            return description;
    }

    /**
     * Emits one badge per life cycle in the fixed order annual, perennial, biennial, whatever the
     * set's own order. An empty set gives an empty list; only a null set gives the placeholder
     * paragraph.
     */
    private static String getCycleHTML(Set<PlantCycle> cycles) {
        String result;
        if (cycles != null) {
            StringBuilder cycleHTML = new StringBuilder("<ul class='year'>");
            if (cycles.contains(PlantCycle.ANNUAL))
                cycleHTML.append("<li class='ann'>Annual</li>");
            if (cycles.contains(PlantCycle.PERENNIAL))
                cycleHTML.append("<li class='per'>Perennial</li>");
            if (cycles.contains(PlantCycle.BIENNIAL))
                cycleHTML.append("<li class='bia'>biennial</li>");
            cycleHTML.append("</ul>");
            result = cycleHTML.toString();
        } else {
            result = "<p>No cycle data available</p>";
        }
        return result;
    }

    /**
     * Writes one paragraph per state in a fixed order, each holding that state's Distribution
     * description. getDescription is called on all seven values, so each state key must map to a
     * Distribution, as it does in a map built by parseStates from non-null arguments.
     */
    private static String getDistributionHTML(Map<AustralianState, Distribution> dist) {
        String result;
        if (dist != null) {
            Distribution nsw = dist.get(AustralianState.NSW);
            Distribution vic = dist.get(AustralianState.VIC);
            Distribution qld = dist.get(AustralianState.QLD);
            Distribution wa = dist.get(AustralianState.WA);
            Distribution sa = dist.get(AustralianState.SA);
            Distribution tas = dist.get(AustralianState.TAS);
            Distribution nt = dist.get(AustralianState.NT);

            result = String.format("<p><strong>New South Wales</strong> %s</p>" +
                            "<p><strong>Victoria</strong> %s</p>" +
                            "<p><strong>Queensland</strong> %s</p>" +
                            "<p><strong>Western Australia</strong> %s</p>" +
                            "<p><strong>South Australia</strong> %s</p>" +
                            "<p><strong>Tasmania</strong> %s</p>" +
                            "<p><strong>Northern Territory</strong> %s</p>",
                    nsw.getDescription(),
                    vic.getDescription(),
                    qld.getDescription(),
                    wa.getDescription(),
                    sa.getDescription(),
                    tas.getDescription(),
                    nt.getDescription());
        } else {
            result = "<p>No distribution data available</p>";
        }

        return result;
    }

    /**
     * Always lists all twelve months. A month in the set gets an empty class and any other month
     * gets class off, which the page styles in the lighter colour. With {0, 1}, January and
     * February are highlighted and the other ten are off.
     */
    private static String getFloweringMonthsHTML(Set<Integer> flowering) {
        String result;
        if (flowering != null) {
            boolean jan = flowering.contains(Calendar.JANUARY);
            boolean feb = flowering.contains(Calendar.FEBRUARY);
            boolean mar = flowering.contains(Calendar.MARCH);
            boolean apr = flowering.contains(Calendar.APRIL);
            boolean may = flowering.contains(Calendar.MAY);
            boolean jun = flowering.contains(Calendar.JUNE);
            boolean jul = flowering.contains(Calendar.JULY);
            boolean aug = flowering.contains(Calendar.AUGUST);
            boolean sep = flowering.contains(Calendar.SEPTEMBER);
            boolean oct = flowering.contains(Calendar.OCTOBER);
            boolean nov = flowering.contains(Calendar.NOVEMBER);
            boolean dec = flowering.contains(Calendar.DECEMBER);

            result = String.format("<ul class='months'>" +
                            "<li class='%s'>Jan</li>" +
                            "<li class='%s'>Feb</li>" +
                            "<li class='%s'>Mar</li>" +
                            "<li class='%s'>Apr</li>" +
                            "<li class='%s'>May</li>" +
                            "<li class='%s'>Jun</li>" +
                            "<li class='%s'>Jul</li>" +
                            "<li class='%s'>Aug</li>" +
                            "<li class='%s'>Sep</li>" +
                            "<li class='%s'>Oct</li>" +
                            "<li class='%s'>Nov</li>" +
                            "<li class='%s'>Dec</li>" +
                            "</ul>",
                    jan ? "" : "off",
                    feb ? "" : "off",
                    mar ? "" : "off",
                    apr ? "" : "off",
                    may ? "" : "off",
                    jun ? "" : "off",
                    jul ? "" : "off",
                    aug ? "" : "off",
                    sep ? "" : "off",
                    oct ? "" : "off",
                    nov ? "" : "off",
                    dec ? "" : "off");
        } else {
            result = "<p>No flowering months data available</p>";
        }
        return result;
    }

    /**
     * Tries the requested stage first, then mature, flowering, seedling and seed in that order,
     * skipping the stage already tried. For example, asking for SEED on a weed with only flowering
     * images tries SEED, then MATURE, then FLOWERING, and returns the flowering image. Returns
     * null when all four image arrays are empty.
     */
    public WeedImage getImageOrDefault(SQLiteDatabase databaseConnection, AssetManager am, WeedAge weedAge) {
        WeedImage img = getImageForAge(databaseConnection, am, weedAge);

        if (img == null
                && weedAge != WeedAge.MATURE)
            img = getImageForAge(databaseConnection, am, WeedAge.MATURE);

        if (img == null
                && weedAge != WeedAge.FLOWERING)
            img = getImageForAge(databaseConnection, am, WeedAge.FLOWERING);

        if (img == null
                && weedAge != WeedAge.SEEDLING)
            img = getImageForAge(databaseConnection, am, WeedAge.SEEDLING);

        if (img == null
                && weedAge != WeedAge.SEED)
            img = getImageForAge(databaseConnection, am, WeedAge.SEED);

        return img;
    }

    /**
     * Picks the first id in the array for the given stage, or null when that array is empty or the
     * stage is not one of the four handled. A found id is loaded through LibraryCommon.getImage
     * from the weed asset folder and wrapped with the stage that was asked for.
     */
    private WeedImage getImageForAge(SQLiteDatabase databaseConnection, AssetManager am, WeedAge weedAge) {
        UUID wantGuid;
        switch (weedAge) {
            case MATURE:
                if (matureImages.length > 0)
                    wantGuid = matureImages[0];
                else
                    wantGuid = null;
                break;
            case SEED:
                if (seedImages.length > 0)
                    wantGuid = seedImages[0];
                else
                    wantGuid = null;
                break;
            case SEEDLING:
                if (seedlingImages.length > 0)
                    wantGuid = seedlingImages[0];
                else
                    wantGuid = null;
                break;
            case FLOWERING:
                if (floweringImages.length > 0)
                    wantGuid = floweringImages[0];
                else
                    wantGuid = null;
                break;
            default:
                // Log.wtf reports a condition that is not expected to happen. The method still
                // returns null, so the fallback chain in the caller moves on to the next stage.
                Log.wtf(TAG, String.format("Unrecognized weed age: '%s'", weedAge));
                wantGuid = null;
                break;
        }
        WeedImage img;
        if (wantGuid != null)
            img = new WeedImage(LibraryCommon.getImage(databaseConnection, am, WeedsCommon.WEED_ASSET_IMAGE_FOLDER, wantGuid), weedAge);
        else
            img = null;
        return img;
    }

}
