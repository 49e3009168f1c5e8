package au.com.belretec.alib.xml;

import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Provides a representation of an image as it is encoded in xml.
 */
public abstract class ImageXml {

	// The unique identifier of this image
	public final UUID guid;
	// The image's title
	public final String title;
	// The image's checksum
	public final String md5;

	public ImageXml(final UUID guid, final String title, final String md5) {
		// The GUID must not be null
		Validate.notNull(guid);

		this.guid = guid;
		// Only guid is checked, so subclasses may pass null for title and md5.
		this.title = title; // title and md5 can be null
		this.md5 = md5;
	}

}
