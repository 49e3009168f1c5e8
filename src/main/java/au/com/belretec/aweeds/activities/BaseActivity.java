/*
 * Shared base for the app's screens: it adds the global options menu and dispatches its items to
 * search, sync, about, help, a push-settings dialog, home, and export of the database or images to
 * external storage. Subclasses inflate their own menu items, then call into this class, and send
 * any item id they do not know here through super. A sync builds an XML parser, a database updater
 * and a database helper and passes them to a synchronize task. Ids this class does not match go on
 * to the framework handler.
 */
package au.com.belretec.aweeds.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.synchronize.SynchronizeTask;
import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.WeedsDatabaseHelper;
import au.com.belretec.aweeds.synchronize.WeedsDatabaseUpdater;
import au.com.belretec.aweeds.synchronize.WeedsXMLParser;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class BaseActivity extends SherlockFragmentActivity {

	private static final String TAG = "BaseActivity";

	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu()");
		
		// Inflates into whatever menu the caller passes, so a subclass that inflated its own items
		// first ends up with both sets.
		getSupportMenuInflater().inflate(R.menu.global_menu, menu);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i(TAG, "onOptionsItemSelected()");
		
		boolean handled;

		// Only ActivityNotFoundException is caught; it is reported as a non-fatal error and the
		// item counts as not handled.
		try {
			int id = item.getItemId();

			if (id == R.id.search) {
				Log.d(TAG, "SEARCH");
				onSearchRequested();
				handled = true;
			}
			else if (id == R.id.sync) {
				Log.d(TAG, "SYNC");
				WeedsXMLParser xmlParser = new WeedsXMLParser();
				WeedsDatabaseUpdater dbUpdater = new WeedsDatabaseUpdater();
				WeedsDatabaseHelper dbh = new WeedsDatabaseHelper(BaseActivity.this);
				// The task is started with execute() and this handler returns at once, without
				// waiting for the sync to finish.
				SynchronizeTask st = new SynchronizeTask(BaseActivity.this, null, "YOUR_APP_GUID", 
						WeedsCommon.WEED_ASSET_IMAGE_FOLDER, dbUpdater, xmlParser, dbh, WeedsCommon.SITECORE_BASE_URL);
				st.execute();
				handled = true;
			}
			else if (id == R.id.about) {
				Log.d(TAG, "ABOUT");
				Intent aboutIntent = new Intent(BaseActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
				handled = true;
			}
			else if (id == R.id.help) {
				Log.d(TAG, "HELP");
				Intent helpIntent = new Intent(BaseActivity.this, HelpActivity.class);
				startActivity(helpIntent);
				handled = true;
			}
			else if (id == R.id.pushNotification) {
				Log.d(TAG, "PUSH SETTINGS");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				// Inflated with a null parent, because the dialog builder gets the view through
				// setView.
				View settingsView = getLayoutInflater().inflate(R.layout.dialog_push_settings, null);
				
				builder.setView(settingsView);
				builder.setTitle("Refine weed search options");
				builder.setCancelable(true);
				builder.create().show();
				handled = true;
			}
			else if (id == android.R.id.home) {
				Log.d(TAG, "HOME");
				Intent i = new Intent(BaseActivity.this, TypesActivity.class);
				// CLEAR_TOP drops any activities above an existing types screen in the back stack,
				// so home goes back to it instead of stacking a new copy.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				handled = true;
			}
			else if (id == R.id.exportdb) {
				AndroidCommon.copyDatabaseToExternalStorage(BaseActivity.this, WeedsDatabaseHelper.DATABASE_FILENAME);
				handled = true;
			}
			else if (id == R.id.exportimages) {
				SQLiteDatabase db = new WeedsDatabaseHelper(BaseActivity.this).getReadableDatabase();
				AndroidCommon.copyImagesToExternalStorage(BaseActivity.this, db);
				handled = true;
			}
			else {
				handled = super.onOptionsItemSelected(item);
			}
		}
		catch (ActivityNotFoundException e) {
			AndroidCommon.nonFatalError(TAG, this, "Error starting menu action", e);
			handled = false;
		}
		
		return handled;
	}
}
