package au.com.belretec.alib.xml;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * A specialisation of an ImageXML that holds the object already downloaded
 * as a local bitmap resource (as opposed to a reference to a web resource to
 * be downloaded later).
 */
public class LocalImage extends ImageXml {

	// The image's bitmap
	public final Bitmap bmp;

	public LocalImage(final UUID guid, final Bitmap bmp,
			final String title, final String md5) {
		super(guid, title, md5);
		// The bitmap is not checked and may be null.
		this.bmp = bmp;
	}

}
