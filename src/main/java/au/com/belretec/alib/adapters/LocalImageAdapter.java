/*
 * Backs a gallery with the external-storage media-store images whose bucket display name equals
 * the given folder. The constructor runs the query only when external storage is readable. The
 * resulting cursor is the state shared by getCount, getItem and getItemId, which each move it to a
 * position, so items are cursor rows by index. Subclasses build views from getThumbnail. A delete
 * goes through a confirmation dialog, removes the file and its media row, and reset then
 * re-queries and notifies observers.
 */
package au.com.belretec.alib.adapters;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.helpers.FilesCommon;

import java.io.File;

public abstract class LocalImageAdapter extends BaseAdapter {

	private final String TAG = "LocalImageAdapter";
	
	private final ContentResolver resolver;
	private final String folder;
	/**
	 * When false, no query is made, and getCount returns 0 rather than touching the cursor.
	 */
	private final boolean isStorageReadable;
	protected Cursor cursor;
	/**
	 * These column indices are refreshed after every query, because reset replaces the cursor.
	 */
	private int idColumnIdx;
	private int dataColumnIdx;
	
	public LocalImageAdapter(Context c, String folder) {
		this.folder = folder;
		resolver = c.getContentResolver();
		this.isStorageReadable = FilesCommon.isExternalStorageReadable();
		if (this.isStorageReadable) {
			getImagesCursor();
		}
		else {
			// Typically we should never get here - the storage should be readable on a phone.
			AndroidCommon.nonFatalError(TAG,
					c,
					"External storage is not readable - cannot display images");
		}		
	}
	
	protected void deleteFromMediaStore(long imageId) {
		Log.i(TAG, String.format("Deleting image from media store; id: '%d'", imageId));
		// The row is matched by _ID, with the id passed as a bound argument rather than placed in
		// the SQL text.
		resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				MediaStore.Images.Media._ID + " = ?",
				new String[] {String.valueOf(imageId)});
	}
	
	public int getPosition(File saved) {
		// Stays -1 when no item matches, including when the adapter is empty.
		int pos = -1;
		
		int numItems = getCount();
		// The file object is made up from the cursor object
		// so we traverse that
		for (int i = 0 ; i < numItems; i++) {
			File f = this.getItem(i);
			
			// File.equals compares path names, so saved must carry the same path string as the
			// DATA column for a match.
			if (f.equals(saved)) {
				pos = i;
				break;
			}
		}
		
		Log.d(TAG, String.format("File found at position %d", pos));
		return pos;
	}
	
	private void getImagesCursor() {
		// The cursor that reset replaces is closed, so each query's cursor is released.
		if (cursor != null) {
			cursor.close();
		}
		// The folder name is bound as a selection argument. A null sort order leaves the row order
		// to the provider, and positions follow that order.
		cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA },
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
				new String[] { folder },
				null);
		
		Log.i(TAG, String.format("%d images found", cursor.getCount()));
		// getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks the
		// column.
		idColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
		dataColumnIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
	}
	
	protected Bitmap getThumbnail(int position) {
		// The thumbnail is looked up by the media-store id of the row, not by file path.
		long imageId = getItemId(position);
		Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver,
				 imageId,
				 MediaStore.Images.Thumbnails.MINI_KIND,
				 null);
		return bmp;
	}
	
	@Override
	public final int getCount() {
		return isStorageReadable ? cursor.getCount() : 0;
	}

	/**
	 * Gets the raw File object corresponding to the item at location <code>position</code>.
	 */
	@Override
	public final File getItem(int position) {
		// Each accessor repositions the shared cursor before reading, so calls in any order read
		// the intended row.
		cursor.moveToPosition(position);
		String filePath = cursor.getString(dataColumnIdx);
		return new File(filePath);		
	}

	@Override
	public final long getItemId(int position) {
		cursor.moveToPosition(position);
		long imageId = cursor.getLong(idColumnIdx);
		return imageId;
	}
	
	public final void reset() {
		getImagesCursor();
		notifyDataSetChanged();		
	}
		
	private void deleteFile(int position) {
		File fToDelete = getItem(position);
		Log.i(TAG, String.format("Deleting file: '%s'", fToDelete.getAbsolutePath()));
		// A file already gone is skipped, but its media row is still removed below.
		if (fToDelete.exists()) {
			boolean deleted = fToDelete.delete();
			if (!deleted) {
				Log.e(TAG, "Could not delete file!");
			}
			
		}
		// The id must be read before reset, which replaces the cursor and shifts every later
		// position down by one.
		deleteFromMediaStore(getItemId(position));
		reset();
	}
	
	public AdapterView.OnItemLongClickListener getDeleteItemListener(final Context context) {
		return new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> gallery, View clicked, int position, long id) {
				showDeleteAlertDialog(context, position);
				// Returning false reports the long click as not consumed.
				return false;
			}
		};
	}
	
	public View.OnClickListener getDeleteItemListener(final Context context, int position) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteAlertDialog(context, position);
			}
		};
	}


	private void showDeleteAlertDialog(final Context context, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Are you sure you want to delete this image? If you've taken the photo in the app then it will be permanently deleted.")
			.setCancelable(true)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				// Uses the position captured when the dialog was opened.
				public void onClick(DialogInterface dialog, int id) {
					deleteFile(position);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
