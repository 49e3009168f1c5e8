package au.com.belretec.alib.handlers;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.widget.Gallery;

import au.com.belretec.alib.adapters.LocalImageAdapter;
import au.com.belretec.alib.helpers.FilesCommon;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared by the photo handlers: builds timestamped file paths and refreshes the gallery after the
 * media scanner runs.
 */
class HandlerHelper {

	static final String TAG = HandlerHelper.class.getSimpleName();
	
	/**
	 * Utility for returning a standard File store path for an image. Returns a path 
	 * that a File can be saved to.
	 */
	static File getImageStorePath(String dir) throws IOException {
		// The file name uses a 24-hour clock with second resolution, e.g. "2024-03-05
		// 14.07.09.jpg". Two images saved within the same second get the same name, and the later
		// write replaces the earlier file.
		File root = FilesCommon.getPublicPicsDir(dir);
		String filename = new StringBuilder(
				new SimpleDateFormat("yyyy-MM-dd kk.mm.ss")
					.format(new Date())).append(".jpg").toString();

		return new File(root, filename);
	}
	
	
	/**
	 * Causes the media library to scan and add specified files, then (once this is done) focus the gallery
	 * on a specific file.
	 */
	static void scanFiles(final Activity activity, final LocalImageAdapter adapter, 
			final Gallery gallery, String[] filePaths, String[] mimeTypes, final File focusOn) {
		// The scanner reports completion on a background thread, and it calls back once per
		// scanned path. With several files, the adapter is reset and the gallery refocused once
		// for each file.
		MediaScannerConnection.OnScanCompletedListener l = new MediaScannerConnection.OnScanCompletedListener() {
			
			@Override
			public void onScanCompleted(String path, Uri uri) {
				Log.i(TAG, "onScanCompleted()");
				
				// Doing this because otherwise you get CalledFromWrongThreadException ... again!
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Important to do this or won't recognise newly added files
						adapter.reset();
						
						Log.i(TAG, String.format("Focusing on new image: '%s'", focusOn));
						focusOnNewImage(adapter, gallery, focusOn);
					}
					
				});
			}
			
		};		
		
		// The filePaths and mimeTypes arrays are matched by index, so they must have the same
		// length.
		MediaScannerConnection.scanFile(activity, filePaths, mimeTypes, l);
	}
	
	static void focusOnNewImage(LocalImageAdapter adapter, Gallery gallery, File savedFile) {
		int position = adapter.getPosition(savedFile);
		
		// getPosition returns -1 when the file is not in the adapter, for example if the scan has
		// not made it visible yet. In that case the selection is left unchanged.
		if (position != -1) {
			gallery.setSelection(position);
		}
	}	
	
}
