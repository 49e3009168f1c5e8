package au.com.belretec.alib.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FilesCommon {
	private static final String TAG = FilesCommon.class.getSimpleName();
	
	/**
	 * mkdir creates only the last path element, so the parent must already exist.
	 */
	private static void initOrValidateDir(File dir) throws IOException {
		if (!dir.exists()) {
			Log.i(TAG,String.format("Creating dir: '%s'", dir));
			boolean created = dir.mkdir();
			if (!created)
				throw new IOException(String.format("Could not create dir: '%s'", dir));
		}
		// Also covers a plain file already sitting at that path.
		if (!dir.isDirectory())
			throw new IOException(String.format("Dir is not actually a directory: '%s'", dir));
	}
	
	/**
	 * Gets the application's private pictures dir. Creates it if doesn't exist.
	 * 
	 * @param context Application context
	 * @return Application file
	 * @throws IOException If directory cannot be initiated for some reason
	 */
	public static File getApplicationPicsDir(Context context) throws IOException {
		// May return null when external storage is unavailable, which then fails in
		// initOrValidateDir with a NullPointerException.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		initOrValidateDir(dir);
		return dir;
	}
	
	/**
	 * Gets the application's directory on the public pictures directory. Creates it if doesn't exist.
	 * 
	 * @param dirname Subdirectory inside the public pictures directory
	 * @return Public pictures directory
	 * @throws IOException If directory cannot be initiated for some reason
	 */
	public static File getPublicPicsDir(String dirname) throws IOException {
		File systemPicsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The shared pictures directory is created first, because mkdir on the subdirectory cannot
		// create missing parents.
		initOrValidateDir(systemPicsDir);
		
		File ourPicsDir = new File(systemPicsDir, dirname);
		initOrValidateDir(ourPicsDir);
		return ourPicsDir;
	}

	public static boolean isExternalStorageReadable() {
		String storageState = Environment.getExternalStorageState();
	    // Read-only media still counts as readable.
	    if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
	        return true;
	    }
	    return false;
	}
	
	public static boolean isExternalStorageWritable() {
		boolean mediaWritable;
		String storageState = Environment.getExternalStorageState();
	    // Only fully mounted media is writable; MEDIA_MOUNTED_READ_ONLY is not.
	    if (Environment.MEDIA_MOUNTED.equals(storageState)) {
	        mediaWritable = true;
	    } else {
	        mediaWritable = false;
	    }
	    return mediaWritable;
	}
}
