/*
 * Home screen with one image button per weed type. All eight buttons share one click listener. It
 * maps the clicked view to a WeedType by reference and opens the weeds screen, passing that type's
 * name as an intent extra.
 */
package au.com.belretec.aweeds.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.enums.WeedType;

public class TypesActivity extends BaseActivity {

	private static final String TAG = "TypesActivity";

	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_types);
		
		// The buttons are final so the anonymous listener below can compare the clicked view
		// against them.
		final ImageButton grassButton = (ImageButton) findViewById(R.id.imageButtonGrass);
		final ImageButton grassLikeButton = (ImageButton) findViewById(R.id.imageButtonGrassLike);
		final ImageButton carrotLikeButton = (ImageButton) findViewById(R.id.imageButtonCarrotLike);
		final ImageButton multipleLeafletsButton = (ImageButton) findViewById(R.id.imageButtonMultipleLeaflets);
		final ImageButton rosettesButton = (ImageButton) findViewById(R.id.imageButtonRosettes);
		final ImageButton prostrateOrErectButton = (ImageButton) findViewById(R.id.imageButtonProstrateOrErect);
		final ImageButton leavesInAWhorlButton = (ImageButton) findViewById(R.id.imageButtonLeavesInAWhorl);
		final ImageButton parasiteButton = (ImageButton) findViewById(R.id.imageButtonParasite);
		
		View.OnClickListener typeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Stays null if the listener ever gets a view that is not one of the eight
				// buttons; the weeds screen is then started with no type extra.
				WeedType weedType = null;
				
				if(v == grassButton) {
					weedType = WeedType.GRASS;
				}
				else if(v == grassLikeButton) {
					weedType = WeedType.GRASS_LIKE;
				}
				else if(v == carrotLikeButton) {
					weedType = WeedType.CARROT_LIKE;
				}
				else if(v == multipleLeafletsButton) {
					weedType = WeedType.MULTIPLE_LEAFLETS;
				}
				else if(v == rosettesButton) {
					weedType = WeedType.ROSETTES;
				}
				else if(v == prostrateOrErectButton) {
					weedType = WeedType.PROSTATE_OR_ERECT;
				}
				else if(v == leavesInAWhorlButton) {
					weedType = WeedType.LEAVES_IN_A_WHORL;
				}
				else if(v == parasiteButton) {
					weedType = WeedType.PARASITE;
				}
				
				Intent i = new Intent(TypesActivity.this, WeedsActivity.class);
				// The enum's name() is sent, so the receiver has to turn it back into a WeedType
				// by name; for example, GRASS_LIKE arrives as the string "GRASS_LIKE".
				if(weedType != null)
					i.putExtra(WeedsCommon.TAG_WEED_TYPE, weedType.name());
				startActivity(i);
			}
		};
		
		grassButton.setOnClickListener(typeClickListener);
		grassLikeButton.setOnClickListener(typeClickListener);
		carrotLikeButton.setOnClickListener(typeClickListener);
		multipleLeafletsButton.setOnClickListener(typeClickListener);
		rosettesButton.setOnClickListener(typeClickListener);
		prostrateOrErectButton.setOnClickListener(typeClickListener);
		leavesInAWhorlButton.setOnClickListener(typeClickListener);
		parasiteButton.setOnClickListener(typeClickListener);
	}

}
