/*
 * Tests the weed gallery screen, reached through the real TypesActivity buttons or through a
 * hand-made intent. Results are checked on the adapter, the action bar, the WebView and the refine
 * dialog. The static helpers open, openFromTypes, title, adapter and names are also used by other
 * test classes to reach the grass gallery. Expected names and counts come from the shipped data:
 * grass holds three weeds in the order listed, and their image sets differ by growth stage.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;

import au.com.belretec.aweeds.activities.TypesActivity;
import au.com.belretec.aweeds.activities.WeedsActivity;
import au.com.belretec.aweeds.adapters.WeedsImageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browse by type, growth stage and refine, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and gallery
     * adapter are ready on return.
     */
    static WeedsActivity open(Intent intent) {
        return Robolectric.buildActivity(WeedsActivity.class, intent).setup().get();
    }

    /**
     * Clicks the given type button and opens the activity it started. getNextStartedActivity
     * removes that intent from the queue, so it can be read only once.
     */
    static WeedsActivity openFromTypes(int buttonId) {
        TypesActivity types = Robolectric.buildActivity(TypesActivity.class).setup().get();
        types.findViewById(buttonId).performClick();
        return open(shadowOf(types).getNextStartedActivity());
    }

    static String title(WeedsActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    static WeedsImageAdapter adapter(Activity a) {
        return (WeedsImageAdapter) ((Gallery) a.findViewById(R.id.thingsGallery)).getAdapter();
    }

    /**
     * Names are collected in adapter order, so comparing against a list also checks the order.
     */
    static List<String> names(Activity a) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter(a).getCount(); i++) {
            names.add(adapter(a).getItem(i).getCommonName());
        }
        return names;
    }

    /**
     * Builds a fresh item view with no recycled view, so each call reflects the adapter's current
     * stage, for example after a growth-stage button is clicked.
     */
    private static View item(Activity a, int position) {
        return adapter(a).getView(position, null, (Gallery) a.findViewById(R.id.thingsGallery));
    }

    /**
     * Returns whether the "image not found" label is visible. It also asserts that the image has a
     * colour filter exactly when the label shows.
     */
    private static boolean greyedAndLabelled(View v) {
        boolean labelled = v.findViewById(R.id.theImageNotFound).getVisibility() == View.VISIBLE;
        assertEquals(labelled, ((ImageView) v.findViewById(R.id.theImage)).getColorFilter() != null);
        return labelled;
    }

    @Test
    public void typeButtonOpensItsGalleryAndSelectingAWeedRendersIt() {
        WeedsActivity weeds = openFromTypes(R.id.imageButtonGrass);

        assertEquals("Grass (3)", title(weeds));
        assertEquals(Arrays.asList("Annual ryegrass", "Wild oats", "Windmill grass"), names(weeds));

        ((Gallery) weeds.findViewById(R.id.thingsGallery)).setSelection(1);
        // Selection callbacks are posted to the main looper. Idling runs them so the WebView has
        // loaded the selected weed.
        shadowOf(Looper.getMainLooper()).idle();
        WebView info = (WebView) weeds.findViewById(R.id.theInfo);
        // The expected page comes from the item's own renderHTML, so this checks the wiring rather
        // than the markup.
        assertEquals(adapter(weeds).getItem(1).renderHTML(), shadowOf(info).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void growthStageButtonsSwitchImagesWithGreyFallbackAndPlaceholder() {
        WeedsActivity weeds = openFromTypes(R.id.imageButtonGrass);
        View seeds = weeds.findViewById(R.id.buttonSeeds);
        seeds.performClick();

        assertTrue(seeds.isSelected());
        assertFalse(weeds.findViewById(R.id.buttonMature).isSelected());
        assertFalse(greyedAndLabelled(item(weeds, 0)));  // ryegrass has seed images
        assertTrue(greyedAndLabelled(item(weeds, 1)));   // wild oats only mature ones
        // Position 2 has no image at any stage, so it shows the placeholder drawable and the label
        // together.
        View none = item(weeds, 2);                      // windmill grass has none
        assertEquals(R.drawable.image_not_available,
                shadowOf(((ImageView) none.findViewById(R.id.theImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, none.findViewById(R.id.theImageNotFound).getVisibility());
    }

    @Test
    public void ageFromTheIntentIsTheOneShownAndSelected() {
        // Opens the gallery directly with type and age extras, skipping TypesActivity. With
        // FLOWERING, positions 0 and 1 split the same way as for seeds above.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WeedsActivity.class)
                .putExtra(WeedsCommon.TAG_WEED_TYPE, "GRASS").putExtra(WeedsCommon.TAG_WEED_AGE, "FLOWERING");
        WeedsActivity weeds = open(i);

        assertTrue(weeds.findViewById(R.id.buttonFlower).isSelected());
        assertFalse(greyedAndLabelled(item(weeds, 0)));
        assertTrue(greyedAndLabelled(item(weeds, 1)));
    }

    @Test
    public void unlessChosenTheSelectedWeedIsShownAsItLooksThisMonth() {
        WeedsActivity weeds = openFromTypes(R.id.imageButtonGrass);
        Gallery gallery = (Gallery) weeds.findViewById(R.id.thingsGallery);
        // Visits position 2, then position 0. For each, exactly one of the flower and mature
        // buttons is selected, and which one follows the weed's isFlowering. No age button is
        // clicked, so getUserSelectedWeedAge stays null.
        for (int pos : new int[] {2, 0}) {
            gallery.setSelection(pos);
            shadowOf(Looper.getMainLooper()).idle();
            boolean flowering = adapter(weeds).getItem(pos).isFlowering();
            assertEquals(flowering, weeds.findViewById(R.id.buttonFlower).isSelected());
            assertEquals(!flowering, weeds.findViewById(R.id.buttonMature).isSelected());
        }
        assertNull(weeds.getUserSelectedWeedAge());
    }

    @Test
    public void refineRestartsTheGalleryWithTheCheckedFilters() {
        WeedsActivity weeds = openFromTypes(R.id.imageButtonGrass);
        View refine = weeds.findViewById(R.id.buttonRefine);
        int[] refineAt = new int[2];
        int[] handleAt = new int[2];
        refine.getLocationOnScreen(refineAt);
        weeds.findViewById(R.id.theInfoHandle).getLocationOnScreen(handleAt);
        // Compares y coordinates: the bottom edge of the refine button must be at or above the top
        // of the info handle.
        assertTrue(refineAt[1] + refine.getHeight() <= handleAt[1]);  // not under the Info handle
        refine.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ExpandableListView options = (ExpandableListView) dialog.findViewById(R.id.refineOptions);
        ExpandableListAdapter adapter = options.getExpandableListAdapter();
        // Child views are built straight from the adapter rather than found in the list, so the
        // groups need not be expanded first.
        adapter.getChildView(1, 0, false, null, options).performClick();  // untick annual
        adapter.getChildView(2, 1, false, null, options).performClick();  // tick native
        // Confirming does not update the gallery in place. It starts a new activity, which is why
        // the restart intent is opened again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(weeds).getNextStartedActivity();
        assertNotNull(restart);
        WeedsActivity refined = open(restart);
        // Of three grasses, unticking annual and ticking native leaves one, Windmill grass.
        assertEquals("Grass (1)", title(refined));
        assertEquals(Arrays.asList("Windmill grass"), names(refined));
    }
}
