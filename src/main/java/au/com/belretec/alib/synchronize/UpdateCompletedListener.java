/*
 * Callback with a single no-argument method signalling that an update has finished.
 */
package au.com.belretec.alib.synchronize;

public interface UpdateCompletedListener {
	
	void onUpdateCompleted();

}
