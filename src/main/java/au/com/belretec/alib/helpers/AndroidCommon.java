package au.com.belretec.alib.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import au.com.belretec.alib.Controller;
import au.com.belretec.alib.R;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class AndroidCommon {
	private static final String TAG = AndroidCommon.class.getSimpleName();

	/**
	 * Builds a fresh listener on every call; pressing the button cancels the dialog, so its cancel
	 * listener runs as if the user backed out.
	 */
	public static DialogInterface.OnClickListener getSimpleCancelListener() {
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		return cancelListener;
	}

	public static int getGalleryItemBackground(Context c) {
		// Index 0 below is the first attribute listed in the DefaultGallery styleable; the array
		// must be recycled once read.
		TypedArray attr = c.obtainStyledAttributes(R.styleable.DefaultGallery);
		int galleryItemBackground = attr.getResourceId(0, 0);
		attr.recycle();
		return galleryItemBackground;
	}

	/**
	 * Same as the five-argument form with no arguments bundle.
	 */
	public static <T extends Fragment> T makeFrag(FragmentManager fragMgr,
			String fragTag, Class<T> fragClass, int frameId) {
		return makeFrag(fragMgr, fragTag, fragClass, frameId, null);
	}

	/**
	 * Writes out an internal database to the external storage directory.
	 * 
	 * Used for developer testing and debugging.
	 */
	public static void copyDatabaseToExternalStorage(final Context c,
			final String dbFilename) {
		AsyncTask<Void, Void, Boolean> writer = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Log.i(TAG, "Writing out DB");

				try {
					// The database file is copied as is, under its own name, into the root of
					// external storage.
					File dbfile = new File(c.getDatabasePath(dbFilename)
							.getAbsolutePath());
					File dir = Environment.getExternalStorageDirectory();

					FileUtils.copyFileToDirectory(dbfile, dir);
					Log.i(TAG, String.format(
							"Copied database to '%s'", dir.getAbsolutePath()));
				} catch (IOException e) {
					// Runs on the background thread; nonFatalError shows its toast on the main
					// thread.
					nonFatalError(TAG, c,
							String.format("Error copying database to directory: '%s'",
									Environment.getExternalStorageDirectory().getAbsolutePath()), e);
					return false;
				}
				Log.i(TAG, "Done writing out DB");
				return true;
			}
		};
		writer.execute();
	}

	/**
	 * Writes out all images in an internal database. Formats them into files
	 * named by their GUID in the external storage directory.
	 * 
	 * Used for developer testing and debugging.
	 */
	public static void copyImagesToExternalStorage(final Context context,
			final SQLiteDatabase db) {
		AsyncTask<Void, Void, Boolean> writer = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Log.i(TAG, "Writing out images");
				Cursor cursor = null;
				try {
					cursor = db
							.query("images", new String[] {
									LibraryCommon.GUID_COLUMN, LibraryCommon.DATA_COLUMN }, null,
									new String[0], null, null, null);
					// Throws IllegalArgumentException if either column is missing, which the
					// IOException handler below does not catch.
					int guidIdx = cursor.getColumnIndexOrThrow(LibraryCommon.GUID_COLUMN);
					int dataIdx = cursor.getColumnIndexOrThrow(LibraryCommon.DATA_COLUMN);
					while (cursor.moveToNext()) {
						String guidStr = cursor.getString(guidIdx);
						// A guid that is not a valid UUID string throws IllegalArgumentException
						// and ends the whole export.
						UUID guid = UUID.fromString(guidStr);
						byte[] data = cursor.getBlob(dataIdx);
						File dir = Environment.getExternalStorageDirectory();
						File writeTo = new File(dir, guid.toString());
						Log.i(TAG, String.format("Writing image to: %s",
								writeTo.getAbsolutePath()));
						// An existing file with the same guid name is overwritten.
						FileOutputStream fos = new FileOutputStream(writeTo);
						try {
							IOUtils.write(data, fos);
						} finally {
							// Each stream is closed before the next row, so one open file at most.
							IOUtils.closeQuietly(fos);
						}
					}
				} catch (IOException e) {
					nonFatalError(TAG, context, "Error exporting images", e);
					return false;
				} finally {
					if (cursor != null)
						cursor.close();
					// The caller opens the database for this export alone.
					db.close();
				}
				Log.i(TAG, "Done writing out images");
				return true;
			}
		};
		writer.execute();
	}

	/**
	 * Returns the fragment already registered under fragTag if there is one; in that case args and
	 * frameId are ignored and the transaction commits empty.
	 */
	public static <T extends Fragment> T makeFrag(FragmentManager fragMgr,
			String fragTag, Class<T> fragClass, int frameId, Bundle args) {
		FragmentTransaction fragTrns = fragMgr.beginTransaction();

		@SuppressWarnings("unchecked")
		T f = (T) fragMgr.findFragmentByTag(fragTag);
		if (f == null) {
			Log.d(TAG, String.format("Creating fragment %s", fragTag));
			try {
				// Needs a public no-argument constructor; a missing one surfaces as the
				// RuntimeException below.
				f = fragClass.newInstance();
				f.setArguments(args);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			fragTrns.add(frameId, f, fragTag);
		}
		// The commit is run at once, so the returned fragment has been created and has read its
		// arguments and intent when this returns.
		fragTrns.commit();
		fragMgr.executePendingTransactions();

		return f;
	}

	public static void setTitle(SherlockFragmentActivity activity,
			Controller controller) {
		// The title is built from the current gallery adapter count, so call this again after the
		// results change.
		int numResults = controller.getGalleryAdapter().getCount();

		ActionBar ab = activity.getSupportActionBar();
		if (ab != null)
			ab.setTitle(controller.getTitle(numResults));
	}

	public static void disableActionBarIfLandscape(
			SherlockFragmentActivity activity) {
		Resources resources = null;
		if (activity != null)
			resources = activity.getResources();

		Configuration config = null;
		if (resources != null)
			config = resources.getConfiguration();

		// Any null along the chain gives 0, which is not landscape, so nothing is hidden.
		int orientation = config != null ? config.orientation : 0;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			activity.getSupportActionBar().hide();
	}

	/**
	 * A non-fatal error occurred. Log it and display the message to the user.
	 * 
	 * @see AndroidCommon#nonFatalError(String, Context, String, Exception)
	 */
	public static void nonFatalError(String tag, Context c, String message) {
		nonFatalError(tag, c, message, null);
	}

	/**
	 * A non-fatal error occurred. Log the exception and display the message
	 * to the user.
	 * 
	 * @param tag
	 *            Log entry tag
	 * @param c
	 *            Context for the toast
	 * @param message
	 *            Message to log and display
	 * @param e
	 *            Exception to log, or null
	 */
	public static void nonFatalError(String tag, Context c, String message,
			Exception e) {
		if (e != null)
			Log.e(tag, message, e);
		else
			Log.e(tag, message);

		// The application context keeps the toast from holding the caller's context beyond its
		// lifetime. A toast needs the main thread, so a background caller's toast is posted there.
		final Context appContext = c.getApplicationContext();
		Runnable toast = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, message, Toast.LENGTH_LONG)
						.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			toast.run();
		else
			new Handler(Looper.getMainLooper()).post(toast);
	}

	public static boolean isConnected(Context c) {
		ConnectivityManager connMgr = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// No active network gives null, reported as not connected.
		return (activeInfo != null && activeInfo.isConnected());
	}
}
