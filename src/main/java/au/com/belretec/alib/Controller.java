package au.com.belretec.alib;

import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Abstracts out the adapters for our feature-specific behavior between modes
 */
public abstract class Controller {
	
	public Controller() { }
	
	public enum Mode {
		BY_TYPE,
		BY_SEARCH,
		BY_ITEM
	}

	private Mode mode;
		
	// Client interface for mode dependent shared behavior
	public abstract String getTitle(int position);
	public abstract void addExtrasToIntent(Intent intent);
	public abstract void finish();
	public abstract BaseAdapter getGalleryAdapter();
	

	/**
	 * Null until a concrete class calls setMode during its initialisation.
	 */
	public Mode getMode() { return mode; }
	
	// Set by concrete classes during initialisation
	protected void setMode(Mode m) { this.mode = m; }

}
