/*
 * Runs WeedsController and RefineOptionsAdapter under Robolectric with the application context.
 * roundTrip builds a controller from a launch intent and writes its state into an empty intent
 * with addExtrasToIntent. It then rebuilds a second controller from those extras and requires
 * mode, title, state set, cycle set and all three only-flags to match. It returns the rebuilt
 * controller for further checks. The refine test changes the adapter only by clicking its child
 * views, then reads the checked sets back.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;

import au.com.belretec.alib.Controller;
import au.com.belretec.aweeds.adapters.RefineOptionsAdapter;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.PlantCycle;
import au.com.belretec.aweeds.enums.WeedAge;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller's extras round trip, and the refine options it feeds. */
@RunWith(RobolectricTestRunner.class)
public class WeedsControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private WeedsController roundTrip(Intent launch) {
        WeedsController first = new WeedsController(context, launch, WeedAge.MATURE);
        Intent saved = new Intent();
        first.addExtrasToIntent(saved);
        // This rebuild goes through the Bundle constructor rather than the Intent one, so it
        // checks that addExtrasToIntent writes everything that constructor reads.
        WeedsController again = new WeedsController(context, saved.getExtras(), WeedAge.MATURE);
        assertEquals(first.getMode(), again.getMode());
        // The title carries the weed type or the search query, so comparing it checks that these
        // survive too. 7 is just the count that goes into the title.
        assertEquals(first.getTitle(7), again.getTitle(7));
        assertEquals(first.getAusState(), again.getAusState());
        assertEquals(first.getCycle(), again.getCycle());
        assertEquals(first.isFloweringOnly(), again.isFloweringOnly());
        assertEquals(first.isNativeOnly(), again.isNativeOnly());
        assertEquals(first.isDistinctiveSmellOnly(), again.isDistinctiveSmellOnly());
        // The returned controller is queried after finish, so these getters are expected to keep
        // working on a finished controller.
        first.finish();
        again.finish();
        return again;
    }

    @Test
    public void extrasRebuildTheSameTypeOrQueryAndFilters() {
        // The type and the cycles are given as constant names, and the states as an array of
        // names.
        WeedsController byType = roundTrip(new Intent()
                .putExtra(WeedsCommon.TAG_WEED_TYPE, "ROSETTES")
                .putExtra(WeedsCommon.TAG_AUS_STATE, new String[] {"WA", "SA"})
                .putExtra(WeedsCommon.TAG_CYCLE, new String[] {"ANNUAL"})
                .putExtra(WeedsCommon.TAG_NATIVE_ONLY, true));
        assertEquals(Controller.Mode.BY_TYPE, byType.getMode());
        // A type title is the display name plus the count in parentheses: ROSETTES with 7 gives
        // "Rosettes (7)".
        assertEquals("Rosettes (7)", byType.getTitle(7));
        // The states go in as WA then SA and come back as an EnumSet, so their order does not
        // count.
        assertEquals(EnumSet.of(AustralianState.SA, AustralianState.WA), byType.getAusState());
        assertTrue(byType.isNativeOnly());

        // An ACTION_SEARCH intent carrying SearchManager.QUERY gives search mode; no cycle extra
        // is given.
        WeedsController bySearch = roundTrip(new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, "wild").putExtra(WeedsCommon.TAG_DISTINCTIVE_SMELL_ONLY, true));
        assertEquals(Controller.Mode.BY_SEARCH, bySearch.getMode());
        // A search title quotes the query: "wild" with 7 gives "'wild' (7)".
        assertEquals("'wild' (7)", bySearch.getTitle(7));
        // A missing cycle extra is expected to mean every cycle, not none.
        assertEquals(EnumSet.allOf(PlantCycle.class), bySearch.getCycle());
        assertTrue(bySearch.isDistinctiveSmellOnly());
    }

    @Test
    public void refineOptionsStartFromTheFiltersAndToggleOnClick() {
        // The adapter starts with QLD checked, all cycles checked, flowering-only on and
        // native-only and smell-only off, as the final asserts show.
        RefineOptionsAdapter options = new RefineOptionsAdapter(context, EnumSet.of(AustralianState.QLD),
                EnumSet.allOf(PlantCycle.class), true, false, false);
        ExpandableListView list = new ExpandableListView(context);

        // Group 0 holds the states, group 1 the cycles and group 2 the flags. Children in groups 0
        // and 1 are addressed by enum ordinal. Each click toggles one item: NSW on, QLD off,
        // BIENNIAL off, flowering off, smell on.
        options.getChildView(0, AustralianState.NSW.ordinal(), false, null, list).performClick();
        options.getChildView(0, AustralianState.QLD.ordinal(), false, null, list).performClick();
        options.getChildView(1, PlantCycle.BIENNIAL.ordinal(), false, null, list).performClick();
        options.getChildView(2, RefineOptionsAdapter.OPTION_FLOWERING_IDX, false, null, list).performClick();
        options.getChildView(2, RefineOptionsAdapter.OPTION_DISTINCTIVE_SMELL_IDX, false, null, list).performClick();

        assertEquals(EnumSet.of(AustralianState.NSW), options.getCheckedStates());
        assertEquals(EnumSet.of(PlantCycle.ANNUAL, PlantCycle.PERENNIAL), options.getCheckedCycles());
        assertFalse(options.isFloweringOnlyChecked());
        assertFalse(options.isNativeOnlyChecked());
        assertTrue(options.isDistinctiveSmellOnlyChecked());
        // The child item at NSW's position also reads as checked, so the item objects and
        // getCheckedStates agree.
        assertTrue(options.getChild(0, AustralianState.NSW.ordinal()).isChecked());
    }
}
