/*
 * Tests WeedsActivity's search mode and the search-suggestion content provider against the bundled
 * weeds database. Queries arrive as ACTION_SEARCH intents opened through BrowseTest, which also
 * reads back the listed names and the title. The title is the quoted query followed by the match
 * count in parentheses. Suggestions are read straight from the provider URI, and the data of the
 * returned row is replayed the way a clicked suggestion would start the activity.
 */
package au.com.belretec.aweeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import au.com.belretec.aweeds.activities.WeedsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search through WeedsActivity, and suggestions through the provider. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The explicit class makes BrowseTest.open start WeedsActivity directly, with the query
     * carried in the QUERY extra.
     */
    private static WeedsActivity search(String query) {
        return BrowseTest.open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(RuntimeEnvironment.getApplication(), WeedsActivity.class));
    }

    @Test
    public void searchListsNamesStartingWithTheQueryFirst() {
        WeedsActivity found = search("ca");
        List<String> names = BrowseTest.names(found);
        // A name that starts with the query, such as "Capeweed", comes before names that only
        // contain it further on.
        assertEquals("Capeweed", names.get(0));
        // The remaining names are copied and the copy sorted, so the check compares order without
        // reordering the list under test.
        List<String> rest = new ArrayList<String>(names.subList(1, names.size()));
        List<String> sorted = new ArrayList<String>(rest);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, rest);
        // "Wild carrot" matches "ca" inside a later word, so it falls into the sorted remainder.
        assertTrue(rest.contains("Wild carrot"));
        // The count in the title equals the number of listed names, so "'ca' (n)" with n =
        // names.size().
        assertEquals("'ca' (" + names.size() + ")", BrowseTest.title(found));

        WeedsActivity none = search("zzz");
        assertEquals("'zzz' (0)", BrowseTest.title(none));
        // With zero matches the title shows (0) and the empty-gallery view is made visible.
        assertEquals(View.VISIBLE, none.findViewById(R.id.thingsGalleryEmpty).getVisibility());
    }

    @Test
    public void suggestionsComeFromTheProviderAndAClickedOneShowsThatWeed() {
        // The last path segment after search_suggest_query is the typed text, here "rad".
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://au.com.belretec.aweeds.suggestions/search_suggest_query/rad"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Wild radish", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The intent-data column is what the system sets as the search intent's data when this
        // suggestion is clicked.
        String data = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        c.close();

        // as the system search starts it for a clicked suggestion: the data, and no QUERY extra
        Intent clicked = new Intent(Intent.ACTION_SEARCH, Uri.parse(data))
                .putExtra(SearchManager.USER_QUERY, "rad").setClass(RuntimeEnvironment.getApplication(), WeedsActivity.class);
        // Without a QUERY extra the activity has to find the weed from the data URI; the title
        // then uses the weed's name, not the typed "rad".
        WeedsActivity shown = BrowseTest.open(clicked);
        assertEquals(Arrays.asList("Wild radish"), BrowseTest.names(shown));
        assertEquals("'Wild radish' (1)", BrowseTest.title(shown));
    }
}
