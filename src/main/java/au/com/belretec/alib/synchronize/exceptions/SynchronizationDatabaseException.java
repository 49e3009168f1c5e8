package au.com.belretec.alib.synchronize.exceptions;

/**
 * Indicates an error communicating with the database.
 */
public class SynchronizationDatabaseException extends SynchronizationException {

	private static final long serialVersionUID = 1L;

	public SynchronizationDatabaseException(final Exception cause) {
		// Wraps the underlying database error as the cause so callers can catch one
		// synchronization type.
		super(cause);
	}

}
