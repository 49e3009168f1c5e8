/*
 * Entry screen. It registers for push notifications, then either opens the notification's web page
 * in a browser and closes, or shows the terms and conditions. Accepting the terms leads to an
 * optional content-update prompt. Once the update is done or not needed, onUpdateCompleted lets
 * the splash advance to the types screen. Declining closes the activity. This activity is both the
 * terms result listener and the update completion listener, so the flow goes on in these callbacks
 * and not in onCreate.
 */
package au.com.belretec.aweeds.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import au.com.belretec.alib.SplashAdvancer;
import au.com.belretec.alib.TermsAndConditions;
import au.com.belretec.alib.helpers.LibraryCommon;
import au.com.belretec.alib.pushnotifications.PushUtilities;
import au.com.belretec.alib.synchronize.UpdateCompletedListener;
import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedHelpPage;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.WeedsDatabaseHelper;
import au.com.belretec.aweeds.WeedsQueries;
import au.com.belretec.aweeds.synchronize.WeedsDatabaseUpdater;
import au.com.belretec.aweeds.synchronize.WeedsXMLParser;

/**
 * Activity that shows the splash screen and the
 * terms and conditions, or opens the page of a
 * push notification
 */
public class SplashActivity 
		extends BaseActivity
		implements 
			UpdateCompletedListener,
			TermsAndConditions.TermsAndConditionsResultListener{

	private static final String TAG = "SplashActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		ImageView theImage = (ImageView) findViewById(R.id.splashImage);
		theImage.setImageResource(R.drawable.splash);

		// Push setup runs on every launch, before the intent is checked for a notification.
		PushUtilities.setUpPushNotifications(this, "YOUR_APP_GUID", WeedsCommon.SITECORE_PUSH_BASE_URL, "YOUR_PUSH_CREDENTIALS", "YOUR_GCM_SENDER_ID");
		
		if(PushUtilities.isFromPush(getIntent())) {
			String sID = PushUtilities.getPushNotificationId(getIntent());
			handlePush(sID);
		}
		else {
			loadNormal();
		}
	}
		
	private void handlePush(String sID) {
		// The notification id is appended to a fixed notifications path to form the page address.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.weedguide.example/Resources/App-Store/Notifications/" + sID));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browserIntent);
		// The splash finishes right after starting the browser, so it is removed rather than left
		// in the back stack.
		finish();
	}
	
	private void loadNormal() {
		SQLiteDatabase db = null;
		WeedHelpPage termsAndConditionsPage;
		
		WeedsDatabaseHelper h = new WeedsDatabaseHelper(this);

		// The database is closed before the dialog is shown; only the returned page object is used
		// after this.
		try {
			db = h.getReadableDatabase();
			termsAndConditionsPage = WeedsQueries.getTermsAndConditions(db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		
		
		TermsAndConditions tnc = new TermsAndConditions(this, this);
		
		// When the database has no terms page, the bundled terms file is used; its asset URL goes
		// in where the HTML would, with a null base URL.
		if(termsAndConditionsPage != null) {
			Log.i(TAG, "Loading TC from db");
			tnc.showTermsAndConditions(termsAndConditionsPage.renderHTML(), WeedsCommon.SITECORE_BASE_URL);
		}
		else {
			Log.i(TAG, "Loading static TC");
			tnc.showTermsAndConditions("file:///android_asset/terms_and_conditions.html", null);
		}
		
	}

	@Override
	public void onUpdateCompleted() {
		SplashAdvancer<TypesActivity> sa = new SplashAdvancer<TypesActivity>(this, TypesActivity.class);
		sa.enableAdvance();
	}

	@Override
	public void onTermsAndConditionsResult(boolean result) {
		if(result) {
			
			SQLiteOpenHelper dbh = new WeedsDatabaseHelper(this);

			// When no update is due, the completion callback is called directly, without a prompt.
			if(LibraryCommon.shouldPromptForUpdate(dbh)) {
				WeedsXMLParser xmlParser = new WeedsXMLParser();
				WeedsDatabaseUpdater dbUpdater = new WeedsDatabaseUpdater();
				Dialog d = LibraryCommon.getUpdatePrompt(this, this, xmlParser, dbUpdater, 
						dbh, "YOUR_APP_GUID", WeedsCommon.WEED_ASSET_IMAGE_FOLDER, WeedsCommon.SITECORE_BASE_URL);
				d.show();
			}
			else {
				onUpdateCompleted();
			}
		}
		else {
			// Declining the terms finishes the splash without starting any other screen.
			finish();
		}
		
		
	}
}
