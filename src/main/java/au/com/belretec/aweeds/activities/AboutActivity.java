/*
 * Shows one tab that loads the bundled about page from the app's assets, handing that tab to a
 * tabbed web-view handler once the base activity has been set up.
 */
package au.com.belretec.aweeds.activities;

import android.os.Bundle;
import android.util.Log;

import au.com.belretec.alib.tabs.TabbedWebViewHandler;
import au.com.belretec.alib.tabs.WebViewFragmentTab;

public class AboutActivity extends BaseActivity {

	private static final String TAG = "AboutActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		
		super.onCreate(savedInstanceState);
		
		WebViewFragmentTab tab = new WebViewFragmentTab("About", "file:///android_asset/about.html");
		
		new TabbedWebViewHandler(this, tab);
	}
}
