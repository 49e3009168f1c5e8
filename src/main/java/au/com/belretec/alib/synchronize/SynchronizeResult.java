package au.com.belretec.alib.synchronize;

/**
 * Result from update; can be used to determine any problems that occur
 */
public enum SynchronizeResult {
	/** success */
	SUCCESS,
	
	/** non-specific failure */
	UNSPECIFIED_FAILURE,
	
	/** problem connecting to server */
	CONNECTION_ERROR,
	
	/** problem parsing XML data */
	XML_PARSING_ERROR;
}
