package au.com.belretec.alib.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import au.com.belretec.alib.synchronize.DatabaseUpdater;
import au.com.belretec.alib.synchronize.SynchronizeTask;
import au.com.belretec.alib.synchronize.Synchronizer;
import au.com.belretec.alib.synchronize.UpdateCompletedListener;
import au.com.belretec.alib.synchronize.UteGuideXMLParser;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationException;
import au.com.belretec.alib.xml.LocalImage;
import au.com.belretec.alib.xml.WebImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class LibraryCommon {
	public static final String DATA_COLUMN = "data";
	public static final String GUID_COLUMN = "guid";
	public static final String MD5_COLUMN = "md5";
	public static final String TITLE_COLUMN = "title";

	public static final String DEV_URL = "dev.example";
	public static final String LIVE_URL = "live.example";
	public static final String UAT_URL = "uat.example";
	public static final String UAT_USERNAME = "UAT_USERNAME";
	public static final String UAT_PASSWORD = "UAT_PASSWORD";
	public static final String UAT_AUTH_PAIR = UAT_USERNAME + ":" + UAT_PASSWORD;
	
	public static final String TAG_SELECTED_GALLERY_ITEM = "au.com.belretec.alib.TAG_SELECTED_GALLERY_ITEM";

	public static final String PREFERENCES_NAME = "app_settings";

	private static final String TAG = "LibraryCommon";

	private static final int DAYS_PER_UPDATE_PROMPT = 7;

	/**
	 * Checks if this installation is due for an update prompt.
	 * 
	 * <p>
	 * Prompts if it's been {@link #DAYS_PER_UPDATE_PROMPT} days since the last
	 * update, or if no update date is recorded.
	 * </p>
	 * 
	 * @param helper
	 *            Open SQLite helper (or DAO) to access the local database
	 */
	public static boolean shouldPromptForUpdate(SQLiteOpenHelper helper) {
		Calendar now = Calendar.getInstance();
		// Cutoff is now minus seven days; an update at or after it suppresses the prompt.
		now.add(Calendar.DATE, -DAYS_PER_UPDATE_PROMPT);
		Date past = now.getTime();
		Date lastUpdated;
		SQLiteDatabase db = null;
		try {
			// The database is closed here, so the helper must not be shared with a caller that
			// still holds it open.
			db = helper.getReadableDatabase();
			lastUpdated = Synchronizer.getLastUpdateDate(db);
		} finally {
			if (db != null)
				db.close();
		}

		// Prompt if there is no recorded update, or the last one is older
		// than the cutoff.
		boolean shouldPrompt = (lastUpdated == null || past.after(lastUpdated));

		Log.d(TAG, String.format("Will prompt for update?: %b", shouldPrompt));
		return shouldPrompt;
	}

	/**
	 * Writes out an internal database to the public pictures directory.
	 * 
	 * Used for developer testing and debugging.
	 */
	public static void copyDatabaseToDir(Context c, String dbFilename,
			String publicDirName) throws IOException {
		File dbfile = new File(c.getDatabasePath(dbFilename)
				.getAbsolutePath());
		File dir = FilesCommon.getPublicPicsDir(publicDirName);

		FileUtils.copyFileToDirectory(dbfile, dir);
		Log.i(TAG, String.format(
				"Copied database to '%s'", publicDirName));
	}

	/**
	 * Each non-blank, non-comment line is run as one statement, so a statement must not span
	 * lines. All lines run in one transaction, and a failing line rolls back every earlier one.
	 */
	public static void runCreateScript(SQLiteDatabase db, AssetManager ass,
			String createScript) throws IOException {
		InputStream is = ass.open(createScript);
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		
		final int FLAGS = Pattern.MULTILINE;
		Pattern p = Pattern.compile("^\\s*$", FLAGS);
		Matcher mp = p.matcher("");
		
		// A line counts as a comment only if "--" is its first non-space text; a trailing comment
		// stays part of the SQL.
		Pattern cp = Pattern.compile("^\\s*\\-\\-.*$", FLAGS);
		Matcher cm = cp.matcher("");

		db.beginTransaction();
		try {
			for (;;) {
				String line = br.readLine();
				if (line == null)
					break;
				mp.reset(line);
				cm.reset(line);
				if (!mp.matches() && !cm.matches()) {
					Log.d(TAG, String.format("Executing SQL: '%s'", line));
					db.execSQL(line);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			br.close();
		}
	}
	
	/**
	 * Creates a dialog that prompts the user to perform an update.
	 * 
	 * @param context Context used in the listener
	 * @param listener UpdateCompletedListener that will be invoked when
	 * 		the user presses Yes or No
	 * @param parser Parser used to parse data downloaded in the background
	 * @param updater Strategy to replace old data with newly parsed data
	 * @param helper Helper to open the local database
	 * @param guideID ID of the user's selected guide
	 * @param assetImageDir Assets directory to look for LocalImages in, 
	 * 		if not in the database
	 * @param url Default URL to download the update from
	 */
	public static Dialog getUpdatePrompt(final Context context, final UpdateCompletedListener listener, 
			final UteGuideXMLParser parser, final DatabaseUpdater updater,
			final SQLiteOpenHelper helper, final String guideID, 
			final String assetImageDir, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Check for update?")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SynchronizeTask task = new SynchronizeTask(context, 
									listener, guideID, 
									assetImageDir, updater, 
									parser, helper, url);
						task.execute();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// "No" counts as a finished update, so the caller goes on without syncing.
						listener.onUpdateCompleted();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 15000;
	private static final int DOWNLOAD_READ_TIMEOUT_MS = 60000;

	/**
	 * Connects to the given URL with the authentication details (if needed).
	 * 
	 * @param toConnect URL to connect to
	 * @param authpair username:password authentication string, or null if not needed
	 * @return Connection to the given URL
	 * @throws IOException URL was valid but couldn't be connected to
	 */
	public static HttpURLConnection connect(URL toConnect, String authpair) throws IOException {
		Validate.notNull(toConnect);
		
	    // Sets keep-alive off JVM-wide for every later connection, not only this one.
	    System.setProperty("http.keepAlive", "false");
		HttpURLConnection conn = (HttpURLConnection) toConnect
				.openConnection();
		
		if (authpair != null) {
			String basicAuth = "Basic "
				+ new String(new Base64().encode(authpair.getBytes()));
			conn.setRequestProperty("Authorization", basicAuth);
		}
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
		// Any connect failure or timeout, after 15 s to connect or 60 s per read, surfaces as
		// IOException.
		conn.connect();
		return conn;
	}
	
	/**
	 * Dodgy way of escaping SQL LIKE strings: removes everything except
	 * word characters and spaces.
	 */
	public static String dodgySQLEscapeSearchQuery(String s) {
		// Example: "o'brien 50%" becomes "obrien 50".
		return s.replaceAll("[^\\w ]", "");
	}
	
	public static String dodgySQLEscapeSearchQueryWithSpace(String s) {
		// Keeps word boundaries: "a-b" becomes "a b" rather than "ab".
		return s.replaceAll("[^\\w ]", " ");
	}

	/**
	 * Downloads and inserts the image if the guid doesn't already exist
	 * or its MD5 differs.
	 * 
	 * @param db Database to insert image into
	 * @param img Image to check for, download and insert
	 */
	public static void insertImage(SQLiteDatabase db, WebImage img) 
			throws SynchronizationException {
		boolean download = false;
		Cursor c = null;
		try {
			c = db.query(
					"images", 
					new String[] { GUID_COLUMN, MD5_COLUMN }, 
					String.format("%s = ?", GUID_COLUMN), 
					new String[] {
							img.guid.toString()
					}, null, null, null);
			// More than one matching row would only have its first compared.
			if (c.getCount() > 0) {
				c.moveToFirst();
				int md5Idx = c.getColumnIndexOrThrow(MD5_COLUMN);
				String existingMd5 = c.getString(md5Idx);
		
				// This *should* only ever return one result.
				if (existingMd5 == null
						|| !existingMd5.equalsIgnoreCase(img.md5)) {
					Log.i(TAG, String.format("Downloading image (%s) "
							+ "because MD5's don't match; "
							+ "OLD MD5: '%s'; NEW MD5: '%s'",
							img.guid, existingMd5, img.md5));
					download = true;
				} else {
					Log.i(TAG, String.format("Not Downloading image (%s) ", img.guid));
				}
			} else {
				Log.i(TAG, String.format("Downloading image (%s): no existing image found",
						img.guid));
				download = true;
			}
		} finally {
			if (c != null) c.close();
		}

		if (download) {
			try {
				byte[] data = img.download();
				ContentValues cv = new ContentValues();
				cv.put(LibraryCommon.GUID_COLUMN, img.guid.toString());
				cv.put(LibraryCommon.MD5_COLUMN, img.md5);
				cv.put(LibraryCommon.TITLE_COLUMN, img.title);
				cv.put(LibraryCommon.DATA_COLUMN, data);
				// Replace on conflict overwrites the stored row when the guid is unique.
				db.insertWithOnConflict("images", null, cv,
						SQLiteDatabase.CONFLICT_REPLACE);
			} catch (IOException e) {
				// A failed download is only logged; the sync goes on and the old row, if any,
				// stays.
				Log.e(TAG, "Unable to download imge: " + img.guid);
			}
		}
	}
	
	/**
	 * @see LibraryCommon#getImages(SQLiteDatabase, AssetManager, String, UUID[])
	 */
	public static LocalImage getImage(SQLiteDatabase db, AssetManager am, String assetsFolder,
			UUID guid) {
		Validate.notNull(guid);
		
		UUID[] guids = new UUID [] { guid };
		LocalImage[] images = getImages(db, am, assetsFolder, guids);
		// Null when the guid is in neither the database table nor its matching row.
		return images.length > 0 ? images[0] : null;
	}
	
	/**
	 * Makes a comma separated set of "?," placeholders for SQL queries.
	 * 
	 * @param len Number of placeholders to make
	 * @return ?,?,?,?...
	 */
	public static String makePlaceholders(int len) {
	    // Example: 3 gives "?,?,?"; 0 gives "", which makes "IN ()" in getImages.
	    Character[] places = new Character [len];
	    for (int i = 0; i < places.length; i++)
	        places[i] = '?';
	    String placeholders = StringUtils.join(places, ',');
		return placeholders;
	}
	
	/**
	 * Gets multiple images from the database queries. Uses the assets folder
	 * if the image can't be found in the database.
	 * 
	 * @param am AssetManager to look in
	 * @param assetsFolder Folder in assets to look for images, if they can't be found in the database
	 * @param guids GUIDs to search for
	 * @return Images with GUIDs, searching first in the database, then the assets folder
	 */
	public static LocalImage[] getImages(SQLiteDatabase db, 
			AssetManager am, String assetsFolder, UUID[] guids) {
		Validate.notNull(guids);
		
		String sqlPlaceholders = makePlaceholders(guids.length);
		String[] sqlParameters = new String [guids.length];
		for (int i = 0; i < guids.length; i++)
			sqlParameters[i] = guids[i].toString();
				
		Cursor c = null;
		List<LocalImage> images = new ArrayList<LocalImage>();
		try {
			c = db.query("images", new String[] {
							GUID_COLUMN, MD5_COLUMN, TITLE_COLUMN, DATA_COLUMN
					}, 
					String.format("%S IN (%s)", GUID_COLUMN, sqlPlaceholders), 
					sqlParameters, GUID_COLUMN, null, null);
			while (c.moveToNext()) {
				LocalImage img = getImageFromCursor(am, c, assetsFolder);
				images.add(img);
			}
		} finally {
			if (c != null) c.close();
		}
		LocalImage[] arr = new LocalImage [ images.size() ];
		return images.toArray(arr);
	}
		
	private static LocalImage getImageFromCursor(AssetManager am, Cursor c, String assetsFolder) {
		// Rejects a blank folder even when the image comes from the database.
		Validate.notBlank(assetsFolder);
		
		int guidIdx = c.getColumnIndexOrThrow(GUID_COLUMN);
		String guidStr = c.getString(guidIdx);
		UUID guid = UUID.fromString(guidStr);

		int md5Idx = c.getColumnIndexOrThrow(MD5_COLUMN);
		String md5 = c.getString(md5Idx);
		
		int titleIdx = c.getColumnIndexOrThrow(TITLE_COLUMN);
		String title = c.getString(titleIdx);
		
		int dataIdx = c.getColumnIndexOrThrow(DATA_COLUMN);
		
		Bitmap bmp = null;
		// A null blob falls back to a file in assets named by the lower-case guid.
		if (!c.isNull(dataIdx)) {
			Log.d(TAG, "Getting image from DB");
			byte[] data = c.getBlob(dataIdx);
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		} else {
			Log.d(TAG, "Getting image from assets");
			
			InputStream s = null;
			try {
				s = am.open(
						assetsFolder + "/" + guid.toString());
				// Undecodable data gives a null bitmap, not an exception.
				bmp = BitmapFactory.decodeStream(s);
			} catch (IOException e) {
				Log.w(TAG, String.format("Couldn't find image with GUID '%s'", 
						guid.toString()));
				
				// Last ditch: retry with the upper-case GUID.
				try {
					s = am.open(
						assetsFolder + "/" + guid.toString().toUpperCase());
					bmp = BitmapFactory.decodeStream(s);
				} catch (IOException e1) {
					Log.w(TAG, String.format("Couldn't find image with GUID '%s'", 
							guid.toString()).toUpperCase());
				} 
			} finally {
				IOUtils.closeQuietly(s);
			}
		}
		// bmp stays null when neither source has the image.
		LocalImage img = new LocalImage(guid, bmp, title, md5);
		return img;
	}
	

	/**
	 * Pulls UUIDs from a UUID list formatted with commas
	 * e.g. a000cbe5-de6c-4da4-96ad-34c5cadb857d,6d47f4c0-0917-402b-9a13-ab8b2450f7b7
	 * 
	 * @param cursor Cursor positioned on the row to read
	 * @param columnIdx Index of the column holding the comma separated UUIDs
	 * @return UUIDs in the column, or an empty array if the column is null
	 */
	public static UUID[] getGuids(Cursor cursor, int columnIdx) {
		String guidstr = cursor.getString(columnIdx);
		String[] guidstrs;
		if (guidstr != null)
			guidstrs = guidstr.split(",");
		else
			guidstrs = new String [] {};
		
		UUID[] guids = new UUID [ guidstrs.length ];
		for (int i = 0; i < guids.length; i++)
			guids[i] = UUID.fromString(guidstrs[i]);
		return guids;
	}
}
