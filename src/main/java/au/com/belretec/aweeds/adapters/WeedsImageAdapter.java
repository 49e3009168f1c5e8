/*
 * Runs one weed query when constructed and serves the resulting rows as Weed objects to a list or
 * grid view. The constructor opens a readable database, searches by text when a query is given or
 * otherwise by weed type, and resolves every column index once. getItem moves the shared cursor
 * and builds a Weed from those indices. getView shows that weed's name and an image for the
 * current weedAge, greying it when the image belongs to another age. setWeedAge redraws with a new
 * age, and finish must be the last call, because it closes the cursor and the connection.
 */
package au.com.belretec.aweeds.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.helpers.LibraryCommon;
import au.com.belretec.aweeds.Columns;
import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.Weed;
import au.com.belretec.aweeds.WeedImage;
import au.com.belretec.aweeds.WeedsDatabaseHelper;
import au.com.belretec.aweeds.WeedsQueries;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.Distribution;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedAge;
import au.com.belretec.aweeds.enums.WeedType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Displays images and names of weeds.
 *
 * The shown images follow the selected weed age.
 *
 * Owns its own database connection and cursor; callers must call finish() to release them.
 */
public class WeedsImageAdapter extends BaseAdapter {
    private static final String TAG =
        "WeedsImageAdapter";


    private final Context context;

    // The current set of weeds displayed
    private final Cursor cursor;

    // The database connection opened by this adapter.
    private final SQLiteDatabase databaseConnection;

    /**
     * Resolved once in the constructor. getColumnIndexOrThrow makes construction fail if the query
     * result lacks any of these columns.
     */
    private final int idIdx;
    private final int smellIdx;
    private final int nativeIdx;
    private final int typeIdx;
    private final int familyIdx;
    private final int otherIdx;
    private final int scientificIdx;
    private final int descriptionIdx;
    private final int commonIdx;
    private final int floweringJanIdx;
    private final int floweringFebIdx;
    private final int floweringMarIdx;
    private final int floweringAprIdx;
    private final int floweringMayIdx;
    private final int floweringJunIdx;
    private final int floweringJulIdx;
    private final int floweringAugIdx;
    private final int floweringSepIdx;
    private final int floweringOctIdx;
    private final int floweringNovIdx;
    private final int floweringDecIdx;
    private final int isAnnualIdx;
    private final int isBiennialIdx;
    private final int isPerennialIdx;
    private final int nswDistIdx;
    private final int vicDistIdx;
    private final int qldDistIdx;
    private final int saDistIdx;
    private final int waDistIdx;
    private final int ntDistIdx;
    private final int tasDistIdx;
    private final int matureImagesIdx;
    private final int floweringImagesIdx;
    private final int seedlingImagesIdx;
    private final int seedImagesIdx;

    // Age of the weeds whose images are shown
    private WeedAge weedAge;

    /**
     * Starts a new search of weeds based on various settings
     */
    public WeedsImageAdapter(Context c,
            String query,
            WeedType weedType,
            WeedAge weedAge,
            boolean floweringOnly,
            boolean nativeOnly,
            boolean distinctiveSmellOnly,
            Set<AustralianState> ausState,
            Set<PlantCycle> cycle)
    {   Log.i(TAG, "WeedsImageAdapter");

        // weedAge is required. A query or a weedType must be given; only the case where both are
        // null is rejected.
        Validate.notNull(weedAge);
        if (query == null && weedType == null)
            throw new IllegalArgumentException("Both query and weedType are null");

        context = c;
        this.weedAge = weedAge;

        // The connection stays open for the adapter's lifetime because getView passes it on to
        // load images, not just for this query.
        WeedsDatabaseHelper dbHelper = new WeedsDatabaseHelper(context);
        databaseConnection = dbHelper.getReadableDatabase();

        // A non-null query takes precedence: weedType is ignored whenever search text is given.
        if (query != null)
            cursor = WeedsQueries.getWeedsBySearch(databaseConnection,
                    query, floweringOnly, nativeOnly, distinctiveSmellOnly, ausState, cycle);
        else
            cursor = WeedsQueries.getWeedsByType(databaseConnection,
                    weedType, floweringOnly, nativeOnly, distinctiveSmellOnly, ausState, cycle);

        idIdx               = cursor.getColumnIndexOrThrow(Columns.ID);
        smellIdx            = cursor.getColumnIndexOrThrow(Columns.SMELL);
        nativeIdx           = cursor.getColumnIndexOrThrow(Columns.NATIVE);
        typeIdx             = cursor.getColumnIndexOrThrow(Columns.TYPE);
        familyIdx           = cursor.getColumnIndexOrThrow(Columns.FAMILY);
        otherIdx            = cursor.getColumnIndexOrThrow(Columns.OTHER);
        scientificIdx       = cursor.getColumnIndexOrThrow(Columns.SCIENTIFIC);
        descriptionIdx      = cursor.getColumnIndexOrThrow(Columns.DESCRIPTION);
        commonIdx           = cursor.getColumnIndexOrThrow(Columns.COMMON);
        floweringJanIdx     = cursor.getColumnIndexOrThrow(Columns.JAN);
        floweringFebIdx     = cursor.getColumnIndexOrThrow(Columns.FEB);
        floweringMarIdx     = cursor.getColumnIndexOrThrow(Columns.MAR);
        floweringAprIdx     = cursor.getColumnIndexOrThrow(Columns.APR);
        floweringMayIdx     = cursor.getColumnIndexOrThrow(Columns.MAY);
        floweringJunIdx     = cursor.getColumnIndexOrThrow(Columns.JUN);
        floweringJulIdx     = cursor.getColumnIndexOrThrow(Columns.JUL);
        floweringAugIdx     = cursor.getColumnIndexOrThrow(Columns.AUG);
        floweringSepIdx     = cursor.getColumnIndexOrThrow(Columns.SEP);
        floweringOctIdx     = cursor.getColumnIndexOrThrow(Columns.OCT);
        floweringNovIdx     = cursor.getColumnIndexOrThrow(Columns.NOV);
        floweringDecIdx     = cursor.getColumnIndexOrThrow(Columns.DEC);
        isAnnualIdx         = cursor.getColumnIndexOrThrow(Columns.ANNUAL);
        isBiennialIdx       = cursor.getColumnIndexOrThrow(Columns.BIENNIAL);
        isPerennialIdx      = cursor.getColumnIndexOrThrow(Columns.PERENNIAL);
        nswDistIdx          = cursor.getColumnIndexOrThrow(Columns.NSW);
        vicDistIdx          = cursor.getColumnIndexOrThrow(Columns.VIC);
        qldDistIdx          = cursor.getColumnIndexOrThrow(Columns.QLD);
        saDistIdx           = cursor.getColumnIndexOrThrow(Columns.SA);
        waDistIdx           = cursor.getColumnIndexOrThrow(Columns.WA);
        ntDistIdx           = cursor.getColumnIndexOrThrow(Columns.NT);
        tasDistIdx          = cursor.getColumnIndexOrThrow(Columns.TAS);
        matureImagesIdx     = cursor.getColumnIndexOrThrow(Columns.MATURE_IMAGES);
        floweringImagesIdx  = cursor.getColumnIndexOrThrow(Columns.FLOWERING_IMAGES);
        seedlingImagesIdx   = cursor.getColumnIndexOrThrow(Columns.SEEDLING_IMAGES);
        seedImagesIdx       = cursor.getColumnIndexOrThrow(Columns.SEED_IMAGES);
    }





    /**
     * Closes database connection and the cursor.
     */
    public void finish() {
        // Observers are told the data is invalid before the cursor and the connection are closed.
        // Afterwards the adapter must not be asked for items or views.
        notifyDataSetInvalidated();

        if (cursor != null)
            cursor.close();

        if (databaseConnection != null)
            databaseConnection.close();
    }

    @Override public int getCount() {
        return cursor.getCount();
    }

    /**
     * Retrieve a weed from the current cursor.
     */
    @Override public Weed getItem(int position) {
        // The cursor is shared, so every getItem or getItemId call moves it. position must lie in
        // 0 to getCount() - 1.
        cursor.moveToPosition(position);

        // Flag columns are integers where any non-zero value counts as true, so 1 gives true and 0
        // gives false.
        boolean hasDistinctiveSmell = cursor.getInt(smellIdx) != 0;
        boolean isNative = cursor.getInt(nativeIdx) != 0;
        WeedType type = WeedType.getWeedTypeFromDatabaseCode(cursor.getInt(typeIdx));

        // The twelve month flags are passed to Weed.parseFlowering in calendar order to build the
        // set of flowering months.
        boolean jan = cursor.getInt(floweringJanIdx) != 0;
        boolean feb = cursor.getInt(floweringFebIdx) != 0;
        boolean mar = cursor.getInt(floweringMarIdx) != 0;
        boolean apr = cursor.getInt(floweringAprIdx) != 0;
        boolean may = cursor.getInt(floweringMayIdx) != 0;
        boolean jun = cursor.getInt(floweringJunIdx) != 0;
        boolean jul = cursor.getInt(floweringJulIdx) != 0;
        boolean aug = cursor.getInt(floweringAugIdx) != 0;
        boolean sep = cursor.getInt(floweringSepIdx) != 0;
        boolean oct = cursor.getInt(floweringOctIdx) != 0;
        boolean nov = cursor.getInt(floweringNovIdx) != 0;
        boolean dec = cursor.getInt(floweringDecIdx) != 0;
        Set<Integer> flowering = Weed.parseFlowering(
                jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec);

        // Each state's distribution column is decoded by getDistrib, so an empty cell becomes
        // UNKNOWN instead of failing.
        Distribution nsw = getDistrib(cursor.getString(nswDistIdx));
        Distribution vic = getDistrib(cursor.getString(vicDistIdx));
        Distribution qld = getDistrib(cursor.getString(qldDistIdx));
        Distribution sa  = getDistrib(cursor.getString(saDistIdx ));
        Distribution wa  = getDistrib(cursor.getString(waDistIdx ));
        Distribution nt  = getDistrib(cursor.getString(ntDistIdx ));
        Distribution tas = getDistrib(cursor.getString(tasDistIdx));
        Map<AustralianState, Distribution> states = Weed.parseStates(
                nsw, vic, qld, sa, wa, nt, tas);

        // The three life-cycle flags are decoded like the other integer flags before
        // Weed.parseYear turns them into a set.
        boolean isAnnual = cursor.getInt(isAnnualIdx) != 0;
        boolean isBiennial = cursor.getInt(isBiennialIdx) != 0;
        boolean isPerennial = cursor.getInt(isPerennialIdx) != 0;
        Set<PlantCycle> year = Weed.parseYear(isAnnual, isBiennial, isPerennial);

        // Each of the four image columns is decoded into an array of UUIDs by
        // LibraryCommon.getGuids.
        UUID[] matureImages = LibraryCommon.getGuids(cursor, matureImagesIdx);
        UUID[] floweringImages = LibraryCommon.getGuids(cursor, floweringImagesIdx);
        UUID[] seedlingImages = LibraryCommon.getGuids(cursor, seedlingImagesIdx);
        UUID[] seedImages = LibraryCommon.getGuids(cursor, seedImagesIdx);

        Weed w = new Weed(cursor.getLong(idIdx),
                cursor.getString(commonIdx),
                cursor.getString(otherIdx),
                cursor.getString(familyIdx),
                cursor.getString(scientificIdx),
                cursor.getString(descriptionIdx),
                hasDistinctiveSmell,
                isNative,
                year,
                type,
                states,
                flowering,
                matureImages,
                floweringImages,
                seedlingImages,
                seedImages);

        return w;
    }

    /**
     * Only the first character is decoded: a null or empty string gives UNKNOWN, and a value such
     * as "Ab" is passed to fromCode as 'A'.
     */
    private Distribution getDistrib(String distribStr) {
        return !StringUtils.isEmpty(distribStr) ? Distribution.fromCode(distribStr.charAt(0)) : Distribution.UNKNOWN;
    }

    /**
     * Moves the shared cursor, then looks the id column up by name again rather than using idIdx.
     */
    @Override public long getItemId(int position) {
        cursor.moveToPosition(position);
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(Columns.ID));
        return id;
    }

    /**
     * Gets a view for displaying the weed at the given position, using the
     * image for the current weed age where available.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a full Weed from the cursor and inflates a fresh view; convertView is
        // not reused.
        Weed w = getItem(position);
        AssetManager assets = context.getAssets();

        View v = ((LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.snippet_image, null);

        TextView tv = (TextView)v.findViewById(R.id.theName);
        // Labels are numbered from 1, so position 0 shows "1. " followed by the common name.
        tv.setText(String.format("%d. %s", (position + 1), w.getCommonName()));

        Log.i(TAG, w.getCommonName());

        // The result may be an image of a different age than requested, or null when the weed has
        // no image at all. The branches below handle both cases.
        WeedImage weedImage = w.getImageOrDefault(databaseConnection, assets, weedAge);
        ImageView iv = (ImageView)v.findViewById(R.id.theImage);
        TextView noImageTv = (TextView)v.findViewById(R.id.theImageNotFound);
        if (weedImage != null) {
            iv.setImageBitmap(weedImage.bmp);

            if (weedImage.age != weedAge) {
                int filterColour = Color.GRAY;

                iv.setColorFilter(filterColour, PorterDuff.Mode.MULTIPLY);
                noImageTv.setVisibility(View.VISIBLE);

                // Reapply the text view's default colour once it is visible.
                noImageTv.setTextColor(noImageTv.getTextColors().getDefaultColor());
            }
        }
        else {
            // The warning logs the weed's database id to help trace which row has no images.
            Log.w(TAG, String.format("No weed image found for weed: '%d'", w.getId()));

            // No image found: show the placeholder image and the not-found text.
            iv.setImageResource(R.drawable.image_not_available);
            noImageTv.setVisibility(View.VISIBLE);
        }

        // Applies the background resource that AndroidCommon resolves from the context to every
        // item view.
        int galleryItemBackground = AndroidCommon.getGalleryItemBackground(context);
        v.setBackgroundResource(galleryItemBackground);

        return v;
    }

    /**
     * Notifies only when the age really changes. The cursor is not queried again; views rebuilt by
     * getView then pick up the new age.
     */
    public void setWeedAge(WeedAge age) {
        if (age != weedAge) {
            weedAge = age;

            Log.d(TAG, "Data set changed");
            notifyDataSetChanged();
        }
    }
}
