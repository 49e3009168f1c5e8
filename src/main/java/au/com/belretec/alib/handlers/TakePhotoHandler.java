package au.com.belretec.alib.handlers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Gallery;
import android.widget.Toast;

import au.com.belretec.alib.adapters.LocalImageAdapter;
import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.helpers.FilesCommon;

import java.io.File;
import java.io.IOException;

/**
 * Handler for taking a photo and saving in the default camera Gallery.
 */
public class TakePhotoHandler extends Handler {

	private final Activity parent;
	private final LocalImageAdapter localImages;
	private final Gallery gallery;
	private final String imageDir;
	/**
	 * Static so the requested output URI outlives this handler instance across the camera round
	 * trip. Any TakePhotoHandler that captures later overwrites it.
	 */
	private static Uri takePhoto;
	
	private static final String TAG = "TakePhotoHandler";
	
	/**
	 * Constructor
	 * 
	 * @param parent The Activity that launched this
	 * @param adapter The image list adapter for this image set
	 * @param gallery Allows us to focus on the newly added in file
	 * @param imageDir The directory within the app's SD card allocated space that the image
	 *	should be saved to
	 */
	public TakePhotoHandler(Activity parent, LocalImageAdapter adapter, Gallery gallery, String imageDir) {
		this.parent = parent;
		this.localImages = adapter;
		this.gallery = gallery;
		this.imageDir = imageDir;
	}
		
	/***
	 * Job here is to create an Intent for taking a photo, and tell the camera where to store it.
	 */
	@Override
	public void handle(int requestCode) {
		try {
			final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to this path. If the result Intent carries no URI, handleResult
			// falls back to it.
			takePhoto = Uri.fromFile(HandlerHelper.getImageStorePath(imageDir));
			Log.i(TAG, String.format("Storing photo to: '%s'", takePhoto));
			i.putExtra(MediaStore.EXTRA_OUTPUT, takePhoto);
			
			parent.startActivityForResult(i, requestCode);
		} catch (IOException e) {
			AndroidCommon.nonFatalError(TAG, parent, "Could not start camera activity", e);
		}
	}

	/***
	 * Job here is for the app parent to bring up the Intent, and for here to receive any results
	 * when the user returns from taking photo.
	 */
	@Override
	public void handleResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Handling load photo request");
			
			if (FilesCommon.isExternalStorageWritable() == false) {
				AndroidCommon.nonFatalError(TAG, parent, "External storage not writable - can't save photo");
			} else {
				Uri savedPath;

				// The returned data may or may not carry the saved location; fall back to the requested path
				if (data != null && data.getData() != null) {
					savedPath = data.getData();
				} else {
					savedPath = takePhoto;
				}

				Log.d(TAG, String.format("Photo saved to '%s'", savedPath));
				if (savedPath != null) {
					File f = new File(savedPath.getPath()).getAbsoluteFile();
				
					// The file is scanned only after it exists. Otherwise the user gets an error
					// message with the path.
					if (f.exists()) {
						Toast.makeText(parent, String.format("Photo saved to: '%s'", f.toString()), Toast.LENGTH_SHORT).show();	
						
						Log.i(TAG, String.format("Scanning files: '%s'", f.getAbsoluteFile()));
						HandlerHelper.scanFiles(parent, localImages, gallery,
								new String[] {f.getAbsolutePath()}, new String[] {"image/unknown"}, f);
					} else {
						AndroidCommon.nonFatalError(TAG, parent, 
								String.format("Photo doesn't exist at reported path: '%s'", f.toString()));
					}
				} else {
					AndroidCommon.nonFatalError(TAG, parent, "Photo saved but don't know where it was saved to");
				}				
			}			
		} else {
			Log.i(TAG, "User cancelled out of load photo action");
		}		
	}
	
	
}
