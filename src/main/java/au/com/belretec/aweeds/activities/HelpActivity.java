/*
 * Builds one web-view tab per help page read from the database and hands the list to a tabbed
 * handler. The database is opened only for the query and is closed in finally before any tab is
 * built, so the tabs are made from the returned page objects alone.
 */
package au.com.belretec.aweeds.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import au.com.belretec.alib.tabs.TabbedWebViewHandler;
import au.com.belretec.alib.tabs.WebViewFragmentTab;
import au.com.belretec.aweeds.WeedHelpPage;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.WeedsDatabaseHelper;
import au.com.belretec.aweeds.WeedsQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows and handles all the tabs
 * of the help topics
 */
public class HelpActivity extends BaseActivity {

	private static final String TAG = "HelpActivity";
	private List<WebViewFragmentTab> tabs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		SQLiteDatabase db = null;
		List<WeedHelpPage> helpPages = new ArrayList<WeedHelpPage>();

		WeedsDatabaseHelper h = new WeedsDatabaseHelper(HelpActivity.this);
		
		try {
			
			db = h.getReadableDatabase();
			// If the query throws, finally still closes the database and the exception leaves
			// onCreate, so no tabs are built.
			helpPages = WeedsQueries.getHelpPages(db);
			
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		
		tabs = new ArrayList<WebViewFragmentTab>();
		
		for (WeedHelpPage helpPage : helpPages) {
			
			// Each tab gets the page's rendered HTML in place of a URL, which is null, together
			// with the base URL.
			WebViewFragmentTab tab = new WebViewFragmentTab(
					helpPage.title,
					null,
					helpPage.renderHTML(), WeedsCommon.SITECORE_BASE_URL);
			tabs.add(tab);
		}
		
		
		
		new TabbedWebViewHandler(this, tabs);
		
	}
}
