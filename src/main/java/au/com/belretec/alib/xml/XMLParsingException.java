/*
 * Checked exception for XML parsing failures, built from an underlying exception or a plain
 * message.
 */
package au.com.belretec.alib.xml;

public class XMLParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLParsingException(final Exception cause) {
		super(cause);
	}

	public XMLParsingException(final String message) {
		super(message);
	}

}
