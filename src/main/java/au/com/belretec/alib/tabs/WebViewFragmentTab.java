package au.com.belretec.alib.tabs;

/**
 * A warehouse for the information needed to build a WebViewFragment.
 * Has two constructors - pass a URL string to load a web site, or pass HTML
 * and a base URL to load a HTML snippet.
 */
public class WebViewFragmentTab {

	/**
	 * The handler constructor that is called decides which of url or html is used; the other field
	 * is ignored.
	 */
	public final String title;
	public final String url;
	public final String html;
	public final String baseUrl;

	/**
	 * Constructs this object with the supplied parameters
	 */
	public WebViewFragmentTab(final String title, final String url) {
		this.title = title;
		this.url = url;
		// With only a URL supplied, html and baseUrl are explicitly null.
		this.html = null;
		this.baseUrl = null;
	}

	/**
	 * Constructs this object with the supplied parameters
	 */
	public WebViewFragmentTab(final String title, final String url,
			final String html, final String baseUrl) {
		this.title = title;
		// The list-based handler ignores url, even when one is supplied here.
		this.url = url;
		this.html = html;
		this.baseUrl = baseUrl;
	}

}
