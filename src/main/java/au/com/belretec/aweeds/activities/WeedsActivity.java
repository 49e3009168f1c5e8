/*
 * Gallery screen for browsing weeds. A lifecycle fragment sits above the gallery, a refine/compare
 * fragment below it, and a sliding info drawer holds a web view. Order matters in onCreate: the
 * lifecycle fragment supplies the starting weed age to the controller, which then listens for age
 * changes and supplies the gallery's adapter. In landscape both side fragments' views are hidden.
 * Whether the drawer is open is saved and restored when the activity is recreated, and the
 * controller is finished on destroy.
 */
package au.com.belretec.aweeds.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SlidingDrawer;
import android.widget.SpinnerAdapter;

import au.com.belretec.alib.fragments.ThingsGalleryFragment;
import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedSelectedListener;
import au.com.belretec.aweeds.WeedsController;
import au.com.belretec.aweeds.enums.WeedAge;
import au.com.belretec.aweeds.fragments.LifecycleFragment;
import au.com.belretec.aweeds.fragments.RefineCompareFragment;

public class WeedsActivity 
		extends BaseActivity 
		implements ThingsGalleryFragment.ThingsGalleryFragmentOwner {

	private static final String TAG = "WeedsActivity";
	/**
	 * Bundle key for whether the info drawer was open.
	 */
	private static final String TAG_SLIDING_DRAWER_STATE = "TAG_SLIDING_DRAWER_STATE";
	private LifecycleFragment lcf;
	private RefineCompareFragment rcf;
	private WeedsController controller;
	private ThingsGalleryFragment tgf;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate()");

		setContentView(R.layout.activity_gallery);

		AndroidCommon.disableActionBarIfLandscape(this);

		FragmentManager myFragmentManager = getSupportFragmentManager();
		
		lcf = AndroidCommon.makeFrag(myFragmentManager, LifecycleFragment.FRAG_TAG, 
						LifecycleFragment.class, R.id.aboveGalleryFrame);
	
		rcf = AndroidCommon.makeFrag(myFragmentManager, RefineCompareFragment.FRAG_TAG, 
				RefineCompareFragment.class, R.id.belowGalleryFrame);
		
		
		
		// Both fragment views are null-checked before hiding, because a fragment's view may not
		// exist yet during onCreate.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View lcfv = lcf != null ? lcf.getView() : null;
			if(lcfv != null)
				lcfv.setVisibility(View.GONE);
			View rcfv = rcf != null ? rcf.getView() : null;
			if(rcfv != null)
				rcfv.setVisibility(View.GONE);
		}
		
		controller = new WeedsController(this, getIntent(), lcf.getWeedAge());

		lcf.setOnWeedAgeChangedListener(controller);
		
		tgf = AndroidCommon.makeFrag(myFragmentManager, ThingsGalleryFragment.FRAG_TAG, 
				ThingsGalleryFragment.class, R.id.mainFrame);


		AndroidCommon.setTitle(this, controller);

		// On a fresh start there is no saved state, so the drawer stays closed.
		boolean drawerOpen = 
				savedInstanceState != null 
				&& savedInstanceState.getBoolean(TAG_SLIDING_DRAWER_STATE);

		if(drawerOpen) {
			SlidingDrawer drawer = (SlidingDrawer) this.findViewById(R.id.theInfoDrawer);
			drawer.open();
		}
		
		boolean imagesToShow = true;
		
		if(!imagesToShow) {
			rcf.disableCompareButton();
			lcf.getView().setVisibility(View.GONE);
		}
	}

	public WeedAge getUserSelectedWeedAge() {
		
		// Returns null unless the user has picked an age, so the lifecycle fragment's default age
		// is not reported as a choice.
		return lcf.userHasSelectedWeedAge() ? lcf.getWeedAge() : null;
	}
	
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		Log.i(TAG, "onSaveInstanceState()");

		SlidingDrawer sd = (SlidingDrawer) this.findViewById(R.id.theInfoDrawer);

		// Read back in onCreate through the same key to reopen the drawer.
		state.putBoolean(TAG_SLIDING_DRAWER_STATE, sd.isOpened());

	}

	public WeedsController getController() {
		return controller;
	}

	@Override
	public SpinnerAdapter getThingsGalleryAdapter() {

		return controller.getGalleryAdapter();
	}

	@Override
	public AdapterView.OnItemSelectedListener getThingsGalleryItemSelectedListener() {
		WebView infoView = (WebView) findViewById(R.id.theInfo);
		// Unlike the compare screen, the selection listener here gets the drawer's web view as
		// well as the lifecycle fragment.
		return new WeedSelectedListener(lcf, infoView);
	}

	@Override
	public AdapterView.OnItemLongClickListener getThingsGalleryItemLongClickListener() {
		return null;
	}

	public int getSelectedItemPosition(){
		// Reads the position from the gallery fragment made in onCreate, so it is only valid once
		// onCreate has run.
		return tgf.getSelectedItemPosition();
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		
		if(null != controller) 
			controller.finish();
	}

	@Override
	public String getNoImagesFoundMsg() {
		return null;
	}		
}
