/*
 * Downloads a guide's changes from a server as XML and applies them to a local SQLite database,
 * reporting progress through a listener. sync first builds a request URL from the previous update
 * time. It hands the HTTP response stream to a parser, then deletes items, stores items, removes
 * orphaned images and records the new update time, all inside one transaction. The update time
 * lives in the app_metadata table: getLastUpdateDate reads it so callers can pass it back into
 * sync, and saveLastUpdateDate writes it. The base URL and both URL templates are static, so each
 * construction replaces them for every instance.
 */
package au.com.belretec.alib.synchronize;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import au.com.belretec.alib.helpers.JavaCommon;
import au.com.belretec.alib.helpers.LibraryCommon;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationDatabaseException;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationDownloadException;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationException;
import au.com.belretec.alib.xml.XMLParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;

public class Synchronizer {
	
	/**
	 * sync calls newPhase with a length only for phases that count items, then calls
	 * setPhaseProgress with 1-based counts up to that length.
	 */
	public interface SynchronizeProgressListener {
		
		void newPhase(String phaseTitle);
		
		void newPhase(String phaseTitle, int phaseLen);
		
		void setPhaseProgress(int phaseProgress);

    }

	private static final String TAG = Synchronizer.class.getSimpleName();
	/**
	 * Static and assigned in the constructor, so the url given to the most recently built
	 * Synchronizer applies to every instance.
	 */
	private static String BASE_URL = null;
	private static String UPDATE_URL_WITH_DATE = null;
	private static String UPDATE_URL_WITHOUT_DATE = null;
	private static final String LAST_UPDATED = "last_updated_date";
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    /**
     * Sent to the server as the datetimeformat query value; local formatting and parsing use
     * DATE_TIME_FORMAT instead.
     */
    private static final String DATE_TIME_FORMAT_STR = "yyyy-MM-ddTHH:mm:ss";
    /**
     * Shared by every format and parse in this class; each use sets it to UTC first, so sent and
     * stored times do not depend on the device zone.
     */
    private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	private SynchronizeProgressListener progressListener;

	/**
	 * Passed unchanged to LibraryCommon.connect on each download.
	 */
	private String auth_pair;
    /**
     * Sent as the width query argument on every request.
     */
    private static final int DEFAULT_IMG_WIDTH = 200;
    
	/**
	 * Perform a synchronization with the UTE Guide server
	 */
	public Synchronizer(SynchronizeProgressListener progressListener, String url, String auth_pair) {
		super();
		this.progressListener = progressListener;
		this.auth_pair = auth_pair;
		Synchronizer.BASE_URL = url;
		// Arguments in order: guide ID, previous update time in UTC, image width; for ID 7 this
		// gives BASE_URL?uteguide=7&datetimeformat=...&zulu=1&from=<time>&width=200&showorder=1.
		Synchronizer.UPDATE_URL_WITH_DATE = 
                BASE_URL + 
                 "?uteguide=%1$s" + 
                 "&datetimeformat=" + DATE_TIME_FORMAT_STR + 
                 "&zulu=1" + 
                 "&from=%2$s" + 
                 "&width=%3$d" + 
                 "&showorder=1";
        // Used when no previous update exists; with no from argument, the width becomes argument
        // 2.
        Synchronizer.UPDATE_URL_WITHOUT_DATE = 
                BASE_URL + 
                 "?uteguide=%1$s" + 
                 "&datetimeformat=" + DATE_TIME_FORMAT_STR + 
                 "&zulu=1" + 
                 "&width=%2$d" + 
                 "&showorder=1";
	}

	/**
	 * Performs the synchronization
	 * 
	 * @param uteGuideID
	 *            ID of UTE guide to download
	 * @param lastUpdate
	 *            the last date of a previous update, or null if there was no
	 *            previous update.
	 * @param parser
	 *            the subclass implementation of the XML parser to use.
	 * @throws SynchronizationException
	 * @throws XMLParsingException
	 */
	public void sync(String uteGuideID, Date lastUpdate, UteGuideXMLParser parser, SQLiteDatabase databaseConnection,
                     DatabaseUpdater updater, AssetManager assets, String assetImageDir, File externalImageDir)
				throws SynchronizationException, XMLParsingException {


		// Record the current time; this will become the last update time if the
		// update is successful
		Date updatedAt = new Date();

		progressListener.newPhase("Starting update...");

		// Build the URL to download
		URL updateURL;
		try {
			updateURL = getUpdateURL(uteGuideID, lastUpdate, DEFAULT_IMG_WIDTH);
		} catch (MalformedURLException e) {
			// A malformed URL is reported as a download failure, before any network or database
			// work starts.
			throw new SynchronizationDownloadException(e);
		}
		
		progressListener.newPhase("Downloading update...");

		// Download and parse finish and the connection is closed before any database change, so a
		// network or XML failure leaves the database as it was.
		ParsedUteGuideXML data = downloadData(updateURL, parser);

        // Save the result to the database
        try {
            // Everything up to setTransactionSuccessful commits together; any exception, including
            // a SynchronizationException from the updater, skips that call, so endTransaction
            // rolls back and the old update time stays.
            databaseConnection.beginTransaction();
            
            int deletionCount = data.deletions.size();
            if (deletionCount > 0) {
            	// An empty list starts no phase, so the listener never sees a phase of length
            	// zero.
            	progressListener.newPhase("Deleting old data...", deletionCount);
            	deleteData(data.deletions, databaseConnection, updater);
            }
            
            int itemCount = data.items.size();
            if (itemCount > 0) {
            	progressListener.newPhase("Storing data...", itemCount);
                storeData(data.items, databaseConnection, updater);
            }
            // Runs even when both lists are empty, and inside the same transaction as the item
            // changes.
            updater.deleteOrphanedImages(databaseConnection);

            // Written inside the transaction, so the stored time advances only if all changes
            // commit.
            saveLastUpdateDate(databaseConnection, updatedAt);
            databaseConnection.setTransactionSuccessful();
        }
        catch(SQLException e) {
            // Only SQLException is wrapped here; other exceptions pass through unchanged after the
            // rollback.
            throw new SynchronizationDatabaseException(e);
        }
        finally {
            databaseConnection.endTransaction();
        }
        
        progressListener.newPhase("Update complete");
        
        // pause a short period
        JavaCommon.shortPause();

	}

	private URL getUpdateURL(String uteGuideID, Date lastUpdate, int preferredMaxImageWidth) throws MalformedURLException {
		
		String urlstr;
        // A null lastUpdate selects the template without the from argument.
        if (lastUpdate != null) {
            DATE_TIME_FORMAT.setTimeZone(UTC_TIMEZONE);
            String dstr = DATE_TIME_FORMAT.format(lastUpdate);
            urlstr = String.format(UPDATE_URL_WITH_DATE, uteGuideID, dstr, preferredMaxImageWidth);
        } else {
        	urlstr = String.format(UPDATE_URL_WITHOUT_DATE, uteGuideID, preferredMaxImageWidth);
        }

		URL url = new URL(urlstr);

		Log.i(TAG, String.format("Update URL: '%s'", url));

		return url;
	}

	private ParsedUteGuideXML downloadData(URL updateURL, UteGuideXMLParser parser) throws SynchronizationDownloadException, XMLParsingException {
		
		Log.i(TAG, "Downloading update XML");
		
        // Connect to the update URL
        HttpURLConnection conn = null;
        InputStream stream = null;

		ParsedUteGuideXML data;
		try {

            try {
                conn = LibraryCommon.connect(updateURL, auth_pair);
                stream = conn.getInputStream();
            }
            catch(IOException e) {
                throw new SynchronizationDownloadException(e);
            }

			// The finally below closes the stream and disconnects whether parsing succeeds or
			// throws.
			data = parser.parse(stream);

		} finally {

			if (conn != null) {
				conn.disconnect();
			}
			IOUtils.closeQuietly(stream);

		}

		Log.i(TAG, "Connected to update URL; parsing");

		Log.i(TAG, String.format("Found %d item(s) to download", data.items.size()));
		Log.i(TAG, String.format("Found %d item(s) to delete", data.deletions.size()));

		return data;

	}

	private void storeData(List<ParsedUteGuideItem> items, SQLiteDatabase databaseConnection, DatabaseUpdater updater)
			throws SynchronizationException {
		
		Log.i(TAG, "Storing data");

		Validate.notNull(items);
		Validate.notNull(databaseConnection);
        Validate.notNull(updater);
		
		// Counting from 1 makes the last call equal the phase length given to newPhase; three
		// items report 1, 2 and 3.
		int progress = 1;
		for (ParsedUteGuideItem item : items) {
			Log.d(TAG, String.format("Storing item: '%s'", item.toString()));			
			updater.storeItem(databaseConnection, item);
			progressListener.setPhaseProgress(progress);
			progress++;
		}
	}

	private void deleteData(List<Long> deletions, SQLiteDatabase databaseConnection, DatabaseUpdater updater) throws SynchronizationException {
		
		Log.i(TAG, "Deleting data");

		Validate.notNull(deletions);
		Validate.notNull(databaseConnection);
        Validate.notNull(updater);

        int progress = 1;
		// Each Long is unboxed; the parser adds only parsed, non-null values.
		for (long itemID : deletions) {
			Log.d(TAG, String.format("Deleting item: '%d'", itemID));			
			updater.deleteItem(databaseConnection, itemID);			
			progressListener.setPhaseProgress(progress);
			progress++;
		}
	}

	/**
	 * Query the last update date
	 * 
	 * @return the last date when an update occurred, or null if the app has
	 *         never been updated.
	 */
	public static Date getLastUpdateDate(SQLiteDatabase db) {

		Date lastUpdated = null;

		// Lookup the time the guide was last updated
		Cursor cursor = null;

		try {

			cursor = db.rawQuery("SELECT value FROM app_metadata WHERE key = ?", new String[] { LAST_UPDATED });

			// With no matching row the method returns null; with several, only the first is read.
			if (cursor.getCount() > 0)  {

				cursor.moveToFirst();

				int valIdx = cursor.getColumnIndex("value");
				String val = cursor.getString(valIdx);

				DATE_TIME_FORMAT.setTimeZone(UTC_TIMEZONE);
				try {
					lastUpdated = DATE_TIME_FORMAT.parse(val);
				} catch (ParseException e) {
					// An unparsable stored value is logged and treated as never updated, so the
					// next sync omits the from argument.
					Log.w(TAG, String.format("Invalid date: '%s'", val), e);
				}

			}

		} finally {
			if (cursor != null)
				cursor.close();
		}

		if (lastUpdated != null)
			Log.d(TAG, String.format("Last updated: %s", DATE_TIME_FORMAT.format(lastUpdated)));
		else
			Log.d(TAG, "Last updated: never updated!");

		return lastUpdated;
	}

	/**
	 * Save the last update date
	 * 
	 * @param time
	 *            the last time the app was updated.
	 */
	private void saveLastUpdateDate(SQLiteDatabase db, Date time) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(time);

		// Regress the time back by 30 seconds so that we don't risk ignoring
		// changes made at this time in future updates (making the local end
		// time more than the server end time)
		cal.add(Calendar.SECOND, -30);

		DATE_TIME_FORMAT.setTimeZone(UTC_TIMEZONE);
		// A sync that started at 10:00:45 UTC saves 10:00:15, so the next request overlaps the
		// last 30 seconds.
		String nowStr = DATE_TIME_FORMAT.format(cal.getTime());

		Log.i(TAG, String.format("Saving update date: %s", nowStr));

		ContentValues values = new ContentValues();
		values.put("key", LAST_UPDATED);
		values.put("value", nowStr);

		// With CONFLICT_REPLACE, a constraint conflict such as an existing key row deletes the old
		// row and inserts this one.
		db.insertWithOnConflict("app_metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
}
