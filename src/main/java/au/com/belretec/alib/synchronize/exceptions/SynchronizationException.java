/*
 * Abstract base for synchronization failures, letting callers catch one type; each is built around
 * either a cause or a message.
 */
package au.com.belretec.alib.synchronize.exceptions;

/**
 * Base class for exceptions raised during synchronization.
 */
public abstract class SynchronizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SynchronizationException(final Exception cause) {
		super(cause);
	}

	public SynchronizationException(final String message) {
		super(message);
	}

}
