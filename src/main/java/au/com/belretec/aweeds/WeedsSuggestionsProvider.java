package au.com.belretec.aweeds;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Search suggestions for the system search: the weeds whose text starts with what the user typed,
 * from WeedsQueries.getSearchSuggestions. The typed text is the last segment of the query URI.
 */
public class WeedsSuggestionsProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Nothing is opened at creation; each query builds its own database helper.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		WeedsDatabaseHelper h = new WeedsDatabaseHelper(getContext());
		// The typed text arrives as the URI's last segment. The returned cursor is the caller's to
		// close.
		return WeedsQueries.getSearchSuggestions(h.getReadableDatabase(), uri.getLastPathSegment());
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is declared for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only: insert, delete and update always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
