package au.com.belretec.alib.xml;

import android.util.Log;

import au.com.belretec.alib.helpers.LibraryCommon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * A specialisation of an ImageXML that adds the ability to download
 * the image over the web.
 */
public class WebImage extends ImageXml {

	private static final String TAG = WebImage.class.getSimpleName();

	// The URL to fetch the image from
	private final URL url;

	/**
	 * The username/password pair passed when connecting, or null if the
	 * server needs no authentication.
	 */
	private final String auth_pair;

	/**
	 * Creates a new WebImage representing an image to be fetched and parsed
	 * from a web resource.
	 */
	public WebImage(final UUID guid, final URL url,
			final String title, final String md5) {
		super(guid, title, md5);
		this.url = url;

		// Determine the username/password to use for the server this image
		// is on
		if (url.getHost().equals("site.example")) {
			// Auth is chosen from the URL host when the object is built; unknown hosts get none.
			auth_pair = null; // Production server doesn't need auth
		} else if (url.getHost().equals("uat.site.example")) {
			auth_pair = "USERNAME:PASSWORD";// UAT server uses basic auth
		} else {
			auth_pair = null;
		}
	}

	/**
	 * Downloads the image
	 *
	 * @return The content of the image downloaded
	 * @throws IOException If the download fails.
	 */
	public byte[] download() throws IOException {
		// Counts attempts from 1; a SocketException on the third attempt is rethrown.
		int numTry = 1;

		// Loop until we succeed or give up after repeated socket errors
		while (true) {

			HttpURLConnection conn = null;
			InputStream stream = null;

			try {

				// Log the attempt
				Log.i(TAG, String.format("Downloading image: '%s'", url));
				// Connect and grab the stream
				conn = LibraryCommon.connect(url, auth_pair);
				// Any IOException other than SocketException is not caught, so it propagates at
				// once without a retry.
				stream = conn.getInputStream();
				// Read the stream
				final byte[] image = IOUtils.toByteArray(stream);
				return image;

			} catch (final SocketException e) {
				// Clean up, retry if we haven't tried too often...
				if (conn != null) {
					// The finally block disconnects and closes again, so both run twice on this
					// path.
					conn.disconnect();
				}
				IOUtils.closeQuietly(stream);
				// There is no delay between attempts, despite the log message below.
				if (numTry >= 3) {
					// ...and give up otherwise
					Log.w(TAG, String.format("Connection error: giving up (try %d)", numTry));
					throw e;
				} else {
					Log.i(TAG, String.format("Connection error: retrying image download after a short sleep (try %d)", numTry));
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				IOUtils.closeQuietly(stream);
			}

			numTry++;

		}

	}

}
