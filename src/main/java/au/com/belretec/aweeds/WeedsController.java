/*
 * Holds the filter settings for a weed image gallery and builds the WeedsImageAdapter that
 * displays them. The settings come from a launching Intent (first constructor) or a saved instance
 * Bundle (second constructor). Each constructor chooses a Mode, reads either a weed type or a
 * search query plus the flowering, native, smell, state and cycle filters, and passes them all to
 * the adapter. addExtrasToIntent writes the same keys back, so an Intent it fills can be read by
 * the first constructor. Weed age is supplied separately and later changes go straight to the
 * adapter through onWeedAgeChanged.
 */
package au.com.belretec.aweeds;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import au.com.belretec.alib.Controller;
import au.com.belretec.alib.helpers.JavaCommon;
import au.com.belretec.aweeds.adapters.WeedsImageAdapter;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedAge;
import au.com.belretec.aweeds.enums.WeedType;
import au.com.belretec.aweeds.fragments.LifecycleFragment;

import java.util.Set;

import org.apache.commons.lang3.Validate;

public class WeedsController extends Controller implements
        LifecycleFragment.OnWeedAgeChangedListener {
    private static final String TAG = "WeedsController";


    // instance:
    private final String searchQuery;
    /**
     * Non-null only in BY_TYPE mode; getTitle and addExtrasToIntent dereference it only in that
     * mode.
     */
    private final WeedType weedType;

    private final WeedsImageAdapter weedImages;


    /**
     * The controller keeps no weed age of its own, so the adapter is the only holder of the
     * current age.
     */
    @Override
    public void onWeedAgeChanged(WeedAge weedAge) {
        weedImages.setWeedAge(weedAge);
    }

    private final boolean floweringOnly;
    private final boolean nativeOnly;
    private final boolean distinctiveSmellOnly;

    private final Set<AustralianState> ausState;
    private final Set<PlantCycle> cycle;

    /**
     * Requires a non-null weedAge and an Intent with extras; otherwise it throws
     * NullPointerException, from Validate or from the explicit check.
     */
    public WeedsController(Context context, Intent intent, WeedAge weedAge) {
        Log.d(TAG, "Creating from intent");
        Validate.notNull(weedAge);

        Bundle extras = intent.getExtras();
        if (extras == null) { // Should always contain extras.
            throw new NullPointerException("intent.getExtras() is null!");
        }

        String intentAction = intent.getAction();
        String passedMode = extras.getString(WeedsCommon.TAG_MODE);
        Log.d(TAG, String.format("intent.getAction(): %s intent.getExtras(): '%s'; intent.getDataString(): '%s'",
                intentAction, extras.toString(), intent.getDataString()));

        // Mode must be chosen first because the switch below reads it to decide which of weedType
        // or searchQuery to fill.
        Mode mode = chooseMode(intentAction, passedMode);
        setMode(mode);
        Log.d(TAG, String.format("Display mode: '%s'", mode.name()));

        floweringOnly = getFloweringOnly(extras);
        nativeOnly = getNativeOnly(extras);
        distinctiveSmellOnly = getDistinctiveSmellOnly(extras);

        ausState = getAustralianStates(extras);
        cycle = getPlantCycles(extras);

        // Both final fields have to be assigned in every branch, and the adapter is built only
        // after they are set.
        switch (mode) {
            case BY_TYPE:
                String typeStr = extras.getString(WeedsCommon.TAG_WEED_TYPE);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the type extra is missing.
                weedType = WeedType.valueOf(typeStr);
                searchQuery = null;

                weedImages = new WeedsImageAdapter(context, searchQuery, weedType, weedAge, floweringOnly,
                        nativeOnly, distinctiveSmellOnly, ausState, cycle);
                break;
            case BY_SEARCH:
                // For a search action the SearchManager.QUERY extra is used, with the Intent's
                // data string as fallback; any other BY_SEARCH Intent is read from
                // TAG_SEARCH_QUERY, as written by addExtrasToIntent.
                if (Intent.ACTION_SEARCH.equals(intentAction)) {
                    searchQuery = (extras.getString(SearchManager.QUERY) != null) ? extras
                            .getString(SearchManager.QUERY) : intent.getDataString();
                } else {
                    searchQuery = extras.getString(WeedsCommon.TAG_SEARCH_QUERY);
                }
                weedType = null;

                weedImages = new WeedsImageAdapter(context, searchQuery, weedType, weedAge, floweringOnly,
                        nativeOnly, distinctiveSmellOnly, ausState, cycle);
                break;
            default:
                throw new IllegalArgumentException(String.format("Bad mode: %s", mode));
        }

        // Sanity check:
        Validate.notNull(getMode());
        Validate.notNull(weedImages);
    }

    /**
     * The mode comes only from the saved TAG_MODE, with no search-action or BY_TYPE fallback, so a
     * bundle without that key makes Mode.valueOf throw NullPointerException.
     */
    public WeedsController(Context context, Bundle savedInstanceState, WeedAge weedAge) {
        Log.d(TAG, "Restoring saved instance");
        Validate.notNull(weedAge);

        String savedMode = savedInstanceState.getString(WeedsCommon.TAG_MODE);

        Mode mode = chooseMode(savedMode);
        setMode(mode);
        Log.d(TAG, String.format("Display mode: '%s'", mode.name()));

        switch (mode) {
            case BY_TYPE:
                String weedTypeStr = savedInstanceState.getString(WeedsCommon.TAG_WEED_TYPE);
                weedType = WeedType.valueOf(weedTypeStr);
                searchQuery = null;
                break;
            case BY_SEARCH:
                searchQuery = savedInstanceState.getString(WeedsCommon.TAG_SEARCH_QUERY);
                weedType = null;
                break;
            default:
                throw new IllegalArgumentException(String.format("Bad mode: %s", mode));
        }

        floweringOnly = getFloweringOnly(savedInstanceState);

        nativeOnly = getNativeOnly(savedInstanceState);
        distinctiveSmellOnly = getDistinctiveSmellOnly(savedInstanceState);

        ausState = getAustralianStates(savedInstanceState);
        cycle = getPlantCycles(savedInstanceState);

        weedImages = new WeedsImageAdapter(context, searchQuery, weedType, weedAge, floweringOnly,
                nativeOnly, distinctiveSmellOnly, ausState, cycle);
    }

    /**
     * Precedence: ACTION_SEARCH forces BY_SEARCH, then the passed mode name, then BY_TYPE. For
     * example, ACTION_SEARCH with passedMode "BY_TYPE" gives BY_SEARCH, and a null action with a
     * null mode gives BY_TYPE.
     */
    private Mode chooseMode(String intentAction, String passedMode) {
        Log.d(TAG, String.format("Choosing display mode; intent action: '%s'; passed mode: '%s'",
                intentAction, passedMode));

        // Cater for search:
        Mode ret;
        if (Intent.ACTION_SEARCH.equals(intentAction)) {
            ret = Mode.BY_SEARCH;
        } else if (passedMode != null) {
            ret = Mode.valueOf(passedMode);
        } else {
            ret = Mode.BY_TYPE;
        }

        Validate.notNull(ret);
        return ret;
    }

    private Mode chooseMode(String savedMode) {
        Mode ret = Mode.valueOf(savedMode);
        Validate.notNull(ret);

        return ret;
    }


    /**
     * Reads the array of enum names that addExtrasToIntent stores with JavaCommon.enumNames,
     * reversing that conversion.
     */
    private Set<PlantCycle> getPlantCycles(Bundle bundle) {
        String[] cycleStr = bundle.getStringArray(WeedsCommon.TAG_CYCLE);

        return JavaCommon.parseEnums(cycleStr, PlantCycle.class);
    }

    private Set<AustralianState> getAustralianStates(Bundle bundle) {
        String[] ausStateStr = bundle.getStringArray(WeedsCommon.TAG_AUS_STATE);

        return JavaCommon.parseEnums(ausStateStr, AustralianState.class);
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so an absent flag means that filter is
     * off.
     */
    private boolean getDistinctiveSmellOnly(Bundle bundle) {
        return bundle.getBoolean(WeedsCommon.TAG_DISTINCTIVE_SMELL_ONLY);
    }

    private boolean getNativeOnly(Bundle bundle) {
        return bundle.getBoolean(WeedsCommon.TAG_NATIVE_ONLY);
    }

    private boolean getFloweringOnly(Bundle bundle) {
        return bundle.getBoolean(WeedsCommon.TAG_FLOWERING_ONLY);
    }


    /**
     * Builds the label from the mode's key plus the count. For example, a type whose human name is
     * "Grasses" with 12 results gives "Grasses (12)", and the query thistle with 5 results gives
     * "'thistle' (5)".
     */
    @Override
    public String getTitle(int numResults) {
        Mode mode = getMode();
        String ret;
        switch (mode) {
            case BY_TYPE:
                ret = String.format("%s (%d)", weedType.getHumanName(), numResults);
                break;
            case BY_SEARCH:
                ret = String.format("'%s' (%d)", searchQuery, numResults);
                break;
            default:
                // Any other mode is logged and yields a null title.
                Log.wtf(TAG, String.format("Unrecognized mode: '%s'", mode));
                ret = null;
                break;
        }
        return ret;
    }

    @Override
    public WeedsImageAdapter getGalleryAdapter() {
        return weedImages;
    }

    public boolean isFloweringOnly() {
        return floweringOnly;
    }


    public boolean isNativeOnly() {
        return nativeOnly;
    }


    public boolean isDistinctiveSmellOnly() {
        return distinctiveSmellOnly;
    }


    public Set<AustralianState> getAusState() {
        return ausState;
    }


    public Set<PlantCycle> getCycle() {
        return cycle;
    }

    @Override
    public void finish() {
        // Passes the finish call on to the adapter so it can release whatever it holds.
        if (weedImages != null) {
            weedImages.finish();
        }
    }

    /**
     * Writes every key that the Intent constructor reads, so that constructor can rebuild this
     * state. The stored mode is used unless the receiving Intent's action is ACTION_SEARCH.
     */
    @Override
    public void addExtrasToIntent(Intent intent) {
        Bundle extras = new Bundle();
        Mode mode = getMode();

        extras.putString(WeedsCommon.TAG_MODE, mode.name());

        // There is no default branch, so any other mode stores only the mode and the filters.
        switch (mode) {
            case BY_TYPE:
                extras.putString(WeedsCommon.TAG_WEED_TYPE, weedType.name());
                break;
            case BY_SEARCH:
                extras.putString(WeedsCommon.TAG_SEARCH_QUERY, searchQuery);
                break;
        }

        extras.putBoolean(WeedsCommon.TAG_FLOWERING_ONLY, floweringOnly);
        extras.putBoolean(WeedsCommon.TAG_NATIVE_ONLY, nativeOnly);
        extras.putBoolean(WeedsCommon.TAG_DISTINCTIVE_SMELL_ONLY, distinctiveSmellOnly);

        // The enum sets travel as string arrays of names and are parsed back by
        // getAustralianStates and getPlantCycles.
        extras.putStringArray(WeedsCommon.TAG_AUS_STATE, JavaCommon.enumNames(ausState));
        extras.putStringArray(WeedsCommon.TAG_CYCLE, JavaCommon.enumNames(cycle));

        intent.putExtras(extras);
    }
}
