/*
 * Runs a database synchronization off the UI thread while a non-cancelable progress dialog stays
 * on screen. onPreExecute shows a first spinner. doInBackground finds the picture directory, opens
 * a writable database, reads the last update date and hands everything to a Synchronizer, turning
 * its exceptions into a SynchronizeResult. The Synchronizer reports phases through the listener
 * methods, which store dialog state in fields and call publishProgress so that onProgressUpdate
 * rebuilds or advances the dialog on the UI thread. onPostExecute dismisses the dialog, reports
 * any failure, then notifies the completion listener.
 */
package au.com.belretec.alib.synchronize;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.helpers.FilesCommon;
import au.com.belretec.alib.helpers.JavaCommon;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationDownloadException;
import au.com.belretec.alib.synchronize.exceptions.SynchronizationException;
import au.com.belretec.alib.xml.XMLParsingException;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.Validate;

/**
 * Runs a Synchronizer object in the background while showing progress dialogs.
 */
public class SynchronizeTask extends AsyncTask<String, Void, SynchronizeResult> implements
		Synchronizer.SynchronizeProgressListener {

	private static final String TAG = "SynchronizeTask";
	
	private final Context context;
	
	private final UpdateCompletedListener listener;
	
	private final String guideID;

    private final String auth_pair;
	
	private final String url;
	
	private final String assetImageDir;
	
	/**
	 * Raw type, so the item type is not checked here; it is passed unchanged to Synchronizer.sync.
	 */
	private final DatabaseUpdater updater;
    
    private final UteGuideXMLParser parser;
    
    private final SQLiteOpenHelper dbHelper;
    
	/**
	 * Replaced by a fresh dialog on every new phase, so onPostExecute dismisses whichever one was
	 * built last.
	 */
	private ProgressDialog progressDialog;
	
	/** indicates whether we should create a new dialog */
	private boolean newDialog;
	
	/** the dialog message */
	private String progressMsg;
	
	/** the total number of units to accomplish */
	private int progressTotal;
	
	/** the total progress of accomplished goals */
	private int progressProgress; 
	

	/**
	 * @param context
	 * @param completedListener
	 * @param guideID
	 * @param assetImageDir
	 * @param updater
	 * @param parser
	 * @param dbHelper
	 * @param url
	 */
	public SynchronizeTask(Context context, UpdateCompletedListener completedListener,
			String guideID, String assetImageDir,  DatabaseUpdater updater, UteGuideXMLParser parser, SQLiteOpenHelper dbHelper,
            String url) {
		super();
		Log.v(TAG, "SynchronizeTask()");
        Validate.notNull(context);
        this.context = context;
		this.listener = completedListener;
		Validate.notNull(guideID);
		this.guideID = guideID;
		Validate.notNull(assetImageDir);
		this.assetImageDir = assetImageDir;
		Validate.notNull(updater);
		this.updater = updater;
		Validate.notNull(parser);
		this.parser = parser;
		Validate.notNull(dbHelper); 
		this.dbHelper = dbHelper;
		// url is not validated; a null url throws at the contains call below.
		this.url = url;
        // Only urls containing this host fragment get a basic-auth pair; for all others auth_pair
        // is null when handed to the Synchronizer.
        if (url.contains("uat.updates.example")) {
            // the authentication pair for use in basic auth
            auth_pair = "USERNAME:PASSWORD";
        } else {
            auth_pair = null;
        }
	}

	@Override
	protected void onPreExecute() {		
		Log.v(TAG, "onPreExecute()");
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(false);
		progressDialog.setMessage("Starting update...");
		progressDialog.setCancelable(false);
		progressDialog.show();
        JavaCommon.shortPause();
	}
	
	@Override
	protected SynchronizeResult doInBackground(String... params) {
		
        File externalImageDir;
        try {
        	externalImageDir = FilesCommon.getApplicationPicsDir(context);
        } catch(IOException e) {
        	Log.e(TAG, "Could not create picture download directory", e);
        	// Returns before any database is opened, so there is nothing to close.
        	return SynchronizeResult.UNSPECIFIED_FAILURE;
        }
		
		// go to the web
        Synchronizer synchronizer =
                new Synchronizer(this, url, auth_pair);
		
		// perform the update on the database
        SynchronizeResult ret;
        SQLiteDatabase db = null;
        try {  
        	// Assigned inside the try so the finally closes the database whatever sync throws.
        	db =  dbHelper.getWritableDatabase();
        	Date from = Synchronizer.getLastUpdateDate(db);
	        synchronizer.sync(guideID, from, parser, db, updater, context.getAssets(), assetImageDir, externalImageDir);
	        ret = SynchronizeResult.SUCCESS;
        } catch (SynchronizationDownloadException e) {
        	Log.e(TAG, "Error synchronizing", e);
        	ret = SynchronizeResult.CONNECTION_ERROR;
        } catch(XMLParsingException e) {
        	Log.e(TAG, "Error synchronizing", e);
        	ret = SynchronizeResult.XML_PARSING_ERROR;
        } catch(SynchronizationException e) {
        	Log.e(TAG, "Error synchronizing", e);
        	ret = SynchronizeResult.UNSPECIFIED_FAILURE;
        } finally {
        	if (db != null) {
        		db.close();
        	}
        }
        
        return ret;
	}
	
	@Override
	protected void onPostExecute(SynchronizeResult result) {
		// remove dialog
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		switch (result) {
		case SUCCESS:
			break;
		case CONNECTION_ERROR:
			AndroidCommon.nonFatalError(TAG, context, "Error connecting to update server");
			break;
		case XML_PARSING_ERROR:
			AndroidCommon.nonFatalError(TAG, context, "Error parsing XML");
			break;
		// Covers UNSPECIFIED_FAILURE, the only other value doInBackground returns.
		default:
			AndroidCommon.nonFatalError(TAG, context, "Unknown synchronization error");
		}
		
		// The listener is optional and is called whether or not the update succeeded.
		if (listener != null) {
			listener.onUpdateCompleted();
		}
	}

	@Override
	public void newPhase(String msg) {
		newDialog = true;
		progressMsg = msg;
		// -1 marks a phase with no known size; onProgressUpdate treats any total of zero or less
		// as an indeterminate spinner.
		progressTotal = -1;
		progressProgress = -1;
		
		publishProgress();
	}

	@Override
	public void newPhase(String msg, int total) {
		newDialog = true;
		progressMsg = msg;
		progressTotal = total;
		// With a total of, say, 40, the bar starts at 0 of 40.
		progressProgress = 0;

		publishProgress();
	}
	
	/**
	 * Sets the progress of the branch; must be less than the total
	 * 
	 * @param current
	 */
	@Override
	public void setPhaseProgress(int current) {
		progressProgress = current;

		publishProgress();
	}
	
	/**
	 * Updates the dialog as appropriate
	 */
	@Override
	protected void onProgressUpdate(Void... values) {
		// publishProgress carries no values, so the dialog shows whatever the fields hold when
		// this update runs.
		if (newDialog) {
			// A new dialog is built for each phase rather than restyling the one already showing.
			progressDialog.dismiss();
			progressDialog = new ProgressDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(progressMsg);
			if (progressTotal > 0) {
				progressDialog.setMax(progressTotal);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(false);
			}
			else {
				progressDialog.setMax(0);
				progressDialog.setProgress(0);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setIndeterminate(true);
			}
		}

		// Zero is skipped because a fresh bar already starts there; with a total of 40 and
		// progress 12, the bar shows 12 of 40.
		if (progressTotal > 0 && progressProgress > 0) {
			progressDialog.setProgress(progressProgress);
		}
		
		// The dialog is shown only after its progress is set, and the flag is cleared so later
		// setPhaseProgress calls only move the bar.
		if (newDialog) {
			progressDialog.show();
			newDialog = false;
		}
	}
}
