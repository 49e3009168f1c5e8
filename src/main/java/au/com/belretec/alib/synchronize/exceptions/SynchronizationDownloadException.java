package au.com.belretec.alib.synchronize.exceptions;

/**
 * Indicates an error downloading data during synchronization.
 */
public class SynchronizationDownloadException extends SynchronizationException {

	private static final long serialVersionUID = 1L;

	public SynchronizationDownloadException(final Exception cause) {
		// Keeps the original failure as the cause; there is no message-only constructor here.
		super(cause);
	}

}
