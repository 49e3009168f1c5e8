package au.com.belretec.alib.handlers;

import android.app.Activity;
import android.content.Intent;

/**
 * A very basic handler abstraction - it lets you invoke code on an action in a very decoupled way.
 * Eliminates having to write wrapper classes everywhere (similar to a callback).
 */
public abstract class Handler {

	/**
	 * Equal to Activity.RESULT_OK, so a caller passing this as a request code gets the same int as
	 * a success result code.
	 */
	public final static int IGNORE_RESULT = Activity.RESULT_OK;
	
	/**
	 * The actual invocation of the handler behaviour.
	 * @param requestCode Optional code that can be passed in - some implementations of this need
	 *		to start Activities and get result back. Lets them define action.
	 */
	public abstract void handle(int requestCode);
	
	/**
	 * If the above handle() call required you to call startActivityForResult(), you should then
	 * implement below, which will hopefully get an action when the results are available back.
	 */
	public abstract void handleResult(int resultCode, Intent data);
	
}
