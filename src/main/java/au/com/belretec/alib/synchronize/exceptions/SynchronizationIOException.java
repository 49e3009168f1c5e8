/*
 * Signals an I/O failure during synchronization, either wrapping the underlying exception or
 * carrying only a descriptive message.
 */
package au.com.belretec.alib.synchronize.exceptions;

/**
 * Indicates an I/O error during synchronization.
 */
public class SynchronizationIOException extends SynchronizationException {

	private static final long serialVersionUID = 1L;

	public SynchronizationIOException(final Exception cause) {
		super(cause);
	}

	public SynchronizationIOException(final String message) {
		super(message);
	}

}
