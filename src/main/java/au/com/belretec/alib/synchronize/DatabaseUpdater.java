package au.com.belretec.alib.synchronize;

import android.database.sqlite.SQLiteDatabase;

import au.com.belretec.alib.synchronize.exceptions.SynchronizationException;

/**
 * Used to abstract the updating of specific database types that occur when 
 * data needs to be downloaded from an XML-based web service.
 * 
 * @param <E>  the kind of item to store in the database
 */
public abstract class DatabaseUpdater<E extends ParsedUteGuideItem> {
	
	/**
	 * Store the item in the database using the transaction passed in. 
	 * Transactions will be handled by the encompassing update class; 
	 * the database implementation may treat this activity as a single
	 * item in a batch transaction.
	 * 
	 * @param db    the writable transaction
	 * @param item  the item to store
	 * @throws SynchronizationException
	 */
	public abstract void storeItem(SQLiteDatabase db, E item) 
			throws SynchronizationException;
		
	
	/**
	 * Delete the item with the given ID from the database with the given
	 * transaction. Transactions will be handled by the encompassing update
	 * class; the database implementation may treat this activity as a single
	 * item in a batch transaction.
	 * 
	 * @param db      the writable tranaction
	 * @param itemID  the unique identifier for the item
	 * @throws SynchronizationException
	 */
	public abstract void deleteItem(SQLiteDatabase db, long itemID) 
			throws SynchronizationException;
	
	/**
	 * Delete the orphaned images after an update since they can count up later...
	 * 
	 * @throws SynchronizationException
	 */
	public abstract void deleteOrphanedImages(SQLiteDatabase db) 
			throws SynchronizationException;
}
