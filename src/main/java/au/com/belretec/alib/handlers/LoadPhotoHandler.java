package au.com.belretec.alib.handlers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Gallery;
import android.widget.Toast;

import au.com.belretec.alib.adapters.LocalImageAdapter;
import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.helpers.FilesCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Handler for loading a photo from the default Pictures directory on the phone - ie. it'll start
 * the image loader activity, wait for the results, then copy the file over to the local image
 * file store area.
 */
public class LoadPhotoHandler extends Handler {

	private final Activity parent;
	private final LocalImageAdapter localImages;
	private final Gallery gallery;
	private final String imageDir;
	
	private static final String TAG = "LoadPhotoHandler";
	
	/**
	 * Constructor
	 * 
	 * @param parent The Activity that launched this
	 * @param adapter The image list adapter for this image set
	 * @param gallery Allows us to focus on the newly added in file
	 * @param imageDir The directory within the app's SD card allocated space that the image
	 *	should be saved to
	 */
	public LoadPhotoHandler(Activity parent, LocalImageAdapter adapter, Gallery gallery, String imageDir) {
		this.parent = parent;
		this.localImages = adapter;
		this.gallery = gallery;
		this.imageDir = imageDir;
	}
		
	/***
	 * Job here is to create an Intent for picking an image from the media store.
	 */
	@Override
	public void handle(int requestCode) {
		Uri dir = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		
		Intent i = new Intent(Intent.ACTION_PICK, dir);
		
		Log.i(TAG, String.format("Loading photo from: '%s'", dir));
		
		parent.startActivityForResult(i, requestCode);
	}

	/***
	 * Job here is to handle loading the image file once loaded.
	 */
	@Override
	public void handleResult(int resultCode, Intent data) {
		// Anything other than RESULT_OK, including RESULT_CANCELED, is treated as the user backing
		// out.
		if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Handling take photo request");
			
			// Checked before copying, because the copy writes into the public pictures directory.
			if (FilesCommon.isExternalStorageWritable() == false) {
				AndroidCommon.nonFatalError(TAG, parent, "External storage not writable - can't load photo");
			} else {
				Uri loadUri = null;
				// Some pickers return RESULT_OK with a null Intent or no data URI, so both cases
				// end up in the error log below.
				if (data != null) {
					loadUri = data.getData();
				};
				
				if (loadUri != null) {
					Log.i(TAG, String.format("Photo load: '%s'", loadUri));
					// The copy runs off the UI thread. The task is an inner class and reaches
					// imageDir, localImages and gallery through the enclosing handler.
					new LoadPhotoTask(parent).execute(loadUri);
				} else {
					Log.e(TAG, "Photo loaded, but no URI returned!");
				}
			}
		} else {
			Log.i(TAG, "User cancelled out of take photo action");
		}
	}
	
	
	/**
	 * Copies each picked content URI into the image store. It records every file written so
	 * onPostExecute can scan them and focus on the last one.
	 */
	private class LoadPhotoTask extends AsyncTask<Uri, Void, Boolean> {	
		
		private static final String TAG = "LoadPhotoTask";
		
		private final Activity context;
		private final ProgressDialog progressDialog;
		private final List<File> addedFiles;
		
		
		public LoadPhotoTask(Activity activity) {
			Log.v(TAG, "LoadPhotoTask()");
			
			this.context = activity;
			this.progressDialog = new ProgressDialog(activity);
			this.addedFiles = new ArrayList<File>();
		}
		
		
		@Override
		protected void onPreExecute() {
			Log.v(TAG, "onPreExecute()");
			
			// Dialog to render while processing is underway
			progressDialog.setMessage("Loading photos...");
			// The dialog cannot be cancelled, so the user cannot dismiss it while the copy is
			// running.
			progressDialog.setCancelable(false);
			progressDialog.show();		
		}
	    

		@Override
		protected Boolean doInBackground(Uri... params) {
			Log.v(TAG, "doInBackground()");
			
			boolean success = true;
			ContentResolver content = context.getContentResolver();
			
			// A failure on one URI marks the whole run as failed but does not stop the loop, so
			// later URIs are still copied.
			for (Uri loadUri : params) {
				InputStream readPhoto = null;
				OutputStream writePhoto = null;
				
				try {
					readPhoto = content.openInputStream(loadUri);
					File writePhotoFile = HandlerHelper.getImageStorePath(imageDir);
					writePhoto = new FileOutputStream(writePhotoFile);
				
					IOUtils.copy(readPhoto, writePhoto);				

					// A file is recorded only after the copy completes. A partially written file
					// from a failed copy stays on disk but is not scanned.
					addedFiles.add(writePhotoFile);
										
				} catch (IOException e) {
					success = false;
					
					Log.e(TAG, "Error loading file", e);
				} finally {
					// The streams are closed in separate try blocks, so a failure closing one
					// still lets the other close.
					if (readPhoto != null) {
						try {
							readPhoto.close();
						} catch (IOException e) {
							Log.wtf(TAG, e);
						}
					}
					
					if (writePhoto != null) {
						try {
							writePhoto.close();
						} catch (IOException e) {
							Log.wtf(TAG,  e);
						}
					}
				}				
			}
			
			return success;
		}


		@Override
		protected void onPostExecute(Boolean success) {
			Log.v(TAG, "onPostExecute()");
			
			// Reset runs even when the copy failed, so files copied before the error still show
			// up.
			localImages.reset();
			
			// Important to close out the busy dialog!
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			// If any URI failed, files that did copy are not scanned, and the error toast is
			// shown.
			if (success == true && !addedFiles.isEmpty()) {	
				int numAddedFiles = addedFiles.size();
				String[] filePaths = new String[numAddedFiles];
				String[] mimeTypes = new String[numAddedFiles];
				
				for (int i = 0; i < numAddedFiles; i++) {
					filePaths[i] = addedFiles.get(i).getAbsolutePath();
					mimeTypes[i] = "image/unknown";
				}
				
				// The gallery focuses on the last copied file once its scan completes.
				File lastAddedFile = addedFiles.get(numAddedFiles - 1);
				HandlerHelper.scanFiles(parent, localImages, gallery, filePaths, mimeTypes, lastAddedFile);					

				Toast.makeText(context, "Photos loaded", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Error loading photos", Toast.LENGTH_LONG).show();		
			}			
		}
		
	}
	
	
}
