/*
 * Tests library code through a minimal host activity and through Robolectric's captured log. Owner
 * implements the owner interfaces, and each fragment under test takes its adapter and click
 * listener from the activity it is added to. show sets owner.adapter before committing the
 * fragment, and executePendingTransactions runs the commit at once. The fragment's views therefore
 * exist when show returns. The analytics test calls the static event methods and reads the
 * resulting lines under the GAV2 log tag.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;

import au.com.belretec.alib.fragments.GridViewFragment;
import au.com.belretec.alib.fragments.ListViewFragment;
import au.com.belretec.alib.fragments.SearchListViewFragment;
import au.com.belretec.alib.googleanalytics.GAEventController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's calls made for other programs: the list fragments and the analytics events. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** A program using the library: it owns the fragments and feeds them, as a search list's owner. */
    public static class Owner extends FragmentActivity
            implements GridViewFragment.GridViewFragmentOwner, SearchListViewFragment.SearchListViewFragmentOwner {
        /**
         * Stays null until show assigns it after setup and before the fragment is added.
         */
        BaseAdapter adapter;
        /**
         * A single no-op listener, so assertSame can prove the fragment hands this exact object to
         * its view.
         */
        final AdapterView.OnItemClickListener click = (parent, view, position, id) -> { };

        @Override
        public BaseAdapter getListAdapter() {
            return adapter;
        }

        @Override
        public Drawable getBackgroundDrawable() {
            // A fresh drawable on each call, in an opaque light grey.
            return new ColorDrawable(0xFFEEEEEE);
        }

        @Override
        public AdapterView.OnItemClickListener getOnItemClickListener() {
            return click;
        }
    }

    private static Owner show(Fragment f, String... items) {
        Owner owner = Robolectric.buildActivity(Owner.class).setup().get();
        // With no items the adapter is empty, and the list fragment then shows its empty view.
        owner.adapter = new ArrayAdapter<String>(owner, android.R.layout.simple_list_item_1, items);
        owner.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        // Commits run later by default. Running them now means findViewById can find the
        // fragment's views.
        owner.getSupportFragmentManager().executePendingTransactions();
        return owner;
    }

    @Test
    public void fragmentsShowTheOwnersAdapter() {
        Owner grid = show(new GridViewFragment(), "a", "b");
        GridView g = (GridView) grid.findViewById(R.id.grid);
        assertSame(grid.adapter, g.getAdapter());
        assertSame(grid.click, g.getOnItemClickListener());

        Owner list = show(new ListViewFragment(), "a", "b");
        assertSame(list.adapter, ((ListView) list.findViewById(R.id.list)).getAdapter());
        // A non-empty adapter hides the empty-list view. The next owner, which has no items, shows
        // it.
        assertEquals(View.GONE, list.findViewById(R.id.emptyList).getVisibility());
        Owner empty = show(new ListViewFragment());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyList).getVisibility());

        Owner search = show(new SearchListViewFragment(), "a");
        ListView s = (ListView) search.findViewById(R.id.search_list);
        assertSame(search.adapter, s.getAdapter());
        assertSame(search.click, s.getOnItemClickListener());
    }

    @Test
    public void analyticsEventsReachTheTracker() {
        // Clears the captured log so only the events sent below are read.
        ShadowLog.clear();
        android.content.Context c = RuntimeEnvironment.getApplication();
        GAEventController.sendFailedSearchEvent(c, "zzz");
        GAEventController.sendSuccessfulSearchEvent(c, "rye");
        GAEventController.sendLandingPageEventFromSearch(c, "Capeweed");
        GAEventController.sendLandingPageEventFromListing(c, "Capeweed");
        GAEventController.sendLandingPageEventFromRelated(c, "Capeweed", "Wild radish");
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2")) {
            events.add(item.msg);
        }
        // Each call logs exactly one line with value 1. The expected strings must match the logged
        // text exactly and in call order.
        assertEquals(Arrays.asList(
                "event category='Searched' action='Failed search' label='zzz' value=1",
                "event category='Searched' action='Successful search' label='rye' value=1",
                "event category='Landing Pages Viewed' action='Capeweed' label='From Search' value=1",
                "event category='Landing Pages Viewed' action='Capeweed' label='From Llisting' value=1",
                "event category='Landing Pages Viewed' action='Capeweed' label='From Related (item: Wild radish)' value=1"), events);
    }
}
