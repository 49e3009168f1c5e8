package au.com.belretec.alib.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import au.com.belretec.alib.MyWebViewClient;
import au.com.belretec.alib.R;

/**
 * A generic fragment that presents web content in a web view.
 */
public class WebViewFragment extends Fragment {

	private static final String TAG = WebViewFragment.class.getSimpleName();

	// The URL to load
	private String url;
	// The HTML to load
	private String html;
	// The base URL HTML is relative to
	private String baseUrl = null;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Logs only the URL, so HTML tabs log a null URL.
		Log.d(TAG, String.format("onCreateView(): URL is '%s'", url));
		final View v = inflater.inflate(R.layout.snippet_webview, container,
				false);

		// Grab the embedded web view
		final WebView wv = (WebView) v.findViewById(R.id.webViewWebView);

		// Set our custom web view client
		wv.setWebViewClient(new MyWebViewClient(baseUrl));

		// A non-null URL takes priority; html and baseUrl are used only when url is null.
		if (url != null) {
			// Load the web page through the client
			wv.loadUrl(url);
		} else {
			// Load the HTML relative to the base URL
			wv.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
		}

		return v;
	}

	// Setters that record the URL/HTML/base URL to render
	// Rendering happens in onCreateView()
	public void setUrl(final String url) {
		this.url = url;
	}
	public void setHtml(final String html) {
		this.html = html;
	}
	public void setBaseUrl(final String baseUrl) {
		this.baseUrl = baseUrl;
	}


}
