/*
 * Compares photos with weeds. A lifecycle fragment sits above a weed gallery, and a compare
 * gallery fragment sits below it to take, load or email photos. onCreate makes the lifecycle
 * fragment first, because the controller is built from its current weed age and is then registered
 * as its age-change listener. The gallery fragment, as the owner's client, gets its adapter from
 * that controller through this activity. Photo menu items and the camera or picker results are
 * passed to the compare gallery fragment by request code. The controller is finished when the
 * activity is destroyed.
 */
package au.com.belretec.aweeds.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import au.com.belretec.alib.fragments.CompareGalleryFragment;
import au.com.belretec.alib.fragments.ThingsGalleryFragment;
import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedSelectedListener;
import au.com.belretec.aweeds.WeedsController;
import au.com.belretec.aweeds.fragments.LifecycleFragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class CompareActivity 
		extends BaseActivity 
		implements ThingsGalleryFragment.ThingsGalleryFragmentOwner {

	private static final String TAG = "CompareActivity";

	private LifecycleFragment lcf;

	private CompareGalleryFragment cgf;

	private WeedsController controller;

	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compare);
		
		AndroidCommon.disableActionBarIfLandscape(this);

		FragmentManager myFragmentManager = getSupportFragmentManager();

		lcf = AndroidCommon.makeFrag(myFragmentManager, LifecycleFragment.FRAG_TAG, 
				LifecycleFragment.class, R.id.aboveGalleryFrame);
		
		// The controller is set before the gallery fragment is added, so it already exists if that
		// fragment asks for getThingsGalleryAdapter.
		controller = new WeedsController(this, getIntent(), lcf.getWeedAge());

		lcf.setOnWeedAgeChangedListener(controller);
		
		AndroidCommon.makeFrag(myFragmentManager, ThingsGalleryFragment.FRAG_TAG, 
				ThingsGalleryFragment.class, R.id.mainFrameTop);
		

		// These arguments give the compare gallery the folder name for saved pictures and the
		// subject line for its send-email action.
		Bundle cgfArgs = new Bundle();
		cgfArgs.putString(CompareGalleryFragment.TAG_PICS_DIR, "Weed Guide pics");
		cgfArgs.putString(CompareGalleryFragment.TAG_EMAIL_SUBJECT, getString(R.string.email_subject));
		cgf = AndroidCommon.makeFrag(myFragmentManager, CompareGalleryFragment.FRAG_TAG, 
				CompareGalleryFragment.class, R.id.mainFrameBottom, cgfArgs);
	
		AndroidCommon.setTitle(this, controller);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu()");

		// The photo items are inflated before the base call, so they come ahead of the global
		// items in the same menu.
		getSupportMenuInflater().inflate(R.menu.photo_menu, menu);

		super.onCreateOptionsMenu(menu);
		
		// Always returns true, whatever super returned, so the menu is shown.
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i(TAG, "onOptionsItemSelected()");
		
		boolean handled;

		try {
			int id = item.getItemId();

			if (id == R.id.take_photo) {
				Log.d(TAG, "TAKE PHOTO");
				cgf.handleTakePhoto();
				handled = true;
			}
			else if (id == R.id.load_photo) {
				Log.d(TAG, "LOAD PHOTO");
				cgf.handleLoadPhoto();
				handled = true;
			}
			else if (id == R.id.send_photo) {
				Log.d(TAG, "SEND PHOTO");
				cgf.handleSendEmail();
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

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(TAG, "onActivityResult()");

		// Only the two compare-gallery request codes are consumed here; every other result goes to
		// the base activity.
		if (requestCode == CompareGalleryFragment.TAKE_PHOTO_REQUEST) {
			cgf.handleTakePhotoResult(resultCode, data);
		}
		else if (requestCode == CompareGalleryFragment.LOAD_PHOTO_REQUEST) {
			cgf.handleLoadPhotoResult(resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public SpinnerAdapter getThingsGalleryAdapter() {
		return controller.getGalleryAdapter();
	}

	@Override
	public AdapterView.OnItemSelectedListener getThingsGalleryItemSelectedListener() {
		// No info web view is passed on this screen, unlike the weeds screen, so the listener only
		// gets the lifecycle fragment.
		return new WeedSelectedListener(lcf, null);
	}

	@Override
	public AdapterView.OnItemLongClickListener getThingsGalleryItemLongClickListener() {
		// Gallery items have no long-click action here.
		return null;
	}

	public WeedsController getController() {
		return controller;
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		
		// The null check covers an onCreate that ended before the controller was built.
		if(null != controller) 
			controller.finish();
	}

	@Override
	public String getNoImagesFoundMsg() {
		return null;
	}
}
