package au.com.belretec.alib;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps pages under the base URL and the app's own asset pages in the WebView; any other link
 * opens in the browser.
 */
public class MyWebViewClient extends WebViewClient {

	private static final String ASSET_URL = "file:///android_asset/";

	private final String baseUrl;

	public MyWebViewClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning false lets the WebView load the page itself. With a null base URL, only the
		// asset pages stay inside.
		if (url.startsWith(ASSET_URL) || (baseUrl != null && url.startsWith(baseUrl))) {
			return false;
		}
		// Any other URL is handed to whatever app handles ACTION_VIEW. Returning true stops the
		// WebView from loading it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		view.getContext().startActivity(browserIntent);
		return true;
	}
}
