package au.com.belretec.alib.tabs;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.List;

/**
 * This class can be placed in an activity to show a collection of tabs, each
 * of which references a fragment housing a web view.
 */
public class TabbedWebViewHandler {

	// Host activity context
	private final Context hostContext;
	// The host application's action bar
	private final ActionBar actionBar;
	// The host application's fragment manager
	private final FragmentManager fragmentManager;

	/**
	 * Configure and add some tabs. Accepts a list of tab/url pairs that will
	 * be placed in the host activity.
	 */
	public TabbedWebViewHandler(final SherlockFragmentActivity host,
			final WebViewFragmentTab... tabs) {
		// Store the host context, which we'll need later
		hostContext = host;

		// Grab the host's action bar
		actionBar = host.getSupportActionBar();

		// Grab the host's fragment manager
		fragmentManager = host.getSupportFragmentManager();

		// Ensure that the action bar is in tab mode (as opposed to list, etc.)
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create and add each of the tabs
		for (final WebViewFragmentTab tab : tabs) {
			// URL constructor: only title and url are read, so html and baseUrl on each entry are
			// ignored.
			final ActionBar.Tab newTab = makeTab(tab.title, tab.url);
			actionBar.addTab(newTab);
		}
	}

	/**
	 * Build a new tab.
	 */
	public ActionBar.Tab makeTab(final String title, final String renderUrl) {
		// Create the fragment each tab will show
		final WebViewFragment fragment =
				(WebViewFragment) SherlockFragment.instantiate(hostContext,
						WebViewFragment.class.getName());
		// The URL is only recorded here; loading happens when the fragment creates its view.
		fragment.setUrl(renderUrl);

		// Provide the tab with a listener to replace the current fragment
		// when the tab is selected.
		final ActionBar.TabListener listener = new WebViewFragmentTabListener(fragment);

		// ...and finally create the tab.
		final ActionBar.Tab newTab = actionBar.newTab();
		newTab.setText(title);
		newTab.setTabListener(listener);
		return newTab;
	}

	/**
	 * Configure and add some tabs. Accepts a list of tab/HTML entries that
	 * will be placed in the host activity.
	 */
	public TabbedWebViewHandler(final SherlockFragmentActivity host,
			final List<WebViewFragmentTab> tabs) {
		// Store the host context, which we'll need later
		hostContext = host;

		// Grab the host's action bar
		actionBar = host.getSupportActionBar();

		// Grab the host's fragment manager
		fragmentManager = host.getSupportFragmentManager();

		// Ensure that the action bar is in tab mode (as opposed to list, etc.)
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Create and add each of the tabs
		for (final WebViewFragmentTab tab : tabs) {
			// List constructor: title, html and baseUrl are read and url is ignored, so these tabs
			// render their HTML.
			final ActionBar.Tab newTab = makeHtmlTab(tab.title, tab.html, tab.baseUrl);
			actionBar.addTab(newTab);
		}
	}

	/**
	 * Build a new tab with HTML.
	 */
	public ActionBar.Tab makeHtmlTab(final String title, final String html,
			final String baseUrl) {
		// Create the fragment each tab will show
		final WebViewFragment fragment =
				(WebViewFragment) SherlockFragment.instantiate(hostContext,
						WebViewFragment.class.getName());
		// The fragment's url stays null, which makes onCreateView load this HTML instead of a URL.
		fragment.setHtml(html);
		fragment.setBaseUrl(baseUrl);

		// Provide the tab with a listener to replace the current fragment
		// when the tab is selected.
		final ActionBar.TabListener listener = new WebViewFragmentTabListener(fragment);

		// ...and finally create the tab.
		final ActionBar.Tab newTab = actionBar.newTab();
		newTab.setText(title);
		newTab.setTabListener(listener);
		return newTab;
	}


	/**
	 * A basic implementation of a <code>TabListener</code>. Delegates tab
	 * selection logic to the supplied fragment. If no transaction is supplied,
	 * the fragment is replaced in the activity's fragment manager.
	 */
	private class WebViewFragmentTabListener implements ActionBar.TabListener {

		/**
		 * One fragment instance per tab, reused every time the tab is selected.
		 */
		private final WebViewFragment fragment;

		public WebViewFragmentTabListener(final WebViewFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
			// With no transaction supplied, a new one is started and committed here; with one
			// supplied, the caller commits it.
			if (ft == null) {
				// Replace the fragment in the host activity
				fragmentManager.beginTransaction()
					.replace(android.R.id.content, fragment).commit();
			} else {
				// Replace the fragment using the current fragment transaction
				ft.replace(android.R.id.content, fragment);
			}
		}

		@Override
		public void onTabUnselected(final ActionBar.Tab tab,
				final FragmentTransaction ft) {
			// Unlike onTabSelected, this has no null check, so it relies on a transaction always
			// being supplied.
			ft.remove(fragment);
		}

		@Override
		public void onTabReselected(final ActionBar.Tab tab,
				final FragmentTransaction ft) {
			// Do nothing
		}

	}

}
