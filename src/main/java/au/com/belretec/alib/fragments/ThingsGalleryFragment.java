package au.com.belretec.alib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import au.com.belretec.alib.R;

import org.apache.commons.lang3.Validate;

public class ThingsGalleryFragment extends Fragment {
	
	// Used for debugging
	private static final String TAG = "ThingsGalleryFragment";
	public static final String FRAG_TAG = TAG;

	// Since element selected state is not automatically preserved like it is
	// for ListView, the selected position must be explicitly saved and restored
	public static final String TAG_GALLERY_SELECTED = "TAG_GALLERY_SELECTED";
	
	/**
	 * The hosting activity must implement this. The adapter must be non-null; the listeners and
	 * message may be null.
	 */
	public interface ThingsGalleryFragmentOwner {
		SpinnerAdapter getThingsGalleryAdapter();
		AdapterView.OnItemSelectedListener getThingsGalleryItemSelectedListener();
		AdapterView.OnItemLongClickListener getThingsGalleryItemLongClickListener();
		String getNoImagesFoundMsg();
	}
		
	private ThingsGalleryFragmentOwner parent;
	
	private Gallery thingsGallery;
	
	@Override
	public void onAttach(final Activity activity) {	
		Log.i(TAG, "onAttach()");
		super.onAttach(activity);
		try {
			parent = (ThingsGalleryFragmentOwner) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException(
				String.format("%s must implement %s", activity, "ThingsGalleryFragmentOwner"));
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
							 final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.i(TAG, "onCreateView()");
		
		final View view = inflater.inflate(R.layout.fragment_things_gallery, container, 
										   false);
		thingsGallery = (Gallery) view.findViewById(R.id.thingsGallery);
		
		// Setup the empty/not found view for Things Gallery
		final View thingsGalleryEmpty = view.findViewById(R.id.thingsGalleryEmpty);
		// A null or blank message leaves the layout's own empty text in place.
		if (parent.getNoImagesFoundMsg() != null && 
			parent.getNoImagesFoundMsg().trim().length() > 0) 
		{
			final TextView thingsGalleryEmptyText = 
					(TextView) thingsGalleryEmpty.findViewById(R.id.thingsGalleryEmptyText);
			
			thingsGalleryEmptyText.setText(parent.getNoImagesFoundMsg());
		}
		
		thingsGallery.setEmptyView(thingsGalleryEmpty);
		
		// Configure the Things Gallery view/widget
		final SpinnerAdapter galleryAdapter = parent.getThingsGalleryAdapter();
		// A null adapter from the owner makes Validate throw here.
		Validate.notNull(galleryAdapter);
		
		Log.v(TAG,
			  String.format("Setting adapter: %d images", 
			  				galleryAdapter.getCount()));
		
		thingsGallery.setAdapter(galleryAdapter);
		
		final AdapterView.OnItemSelectedListener itemSelectedListener = 
				parent.getThingsGalleryItemSelectedListener();
		
		if (itemSelectedListener != null) {
			Log.v(TAG, "Registering item selected listener");
			// With fling callbacks off, the listener fires once the gallery settles rather than
			// for each item passed during a fling.
			thingsGallery.setCallbackDuringFling(false);
			thingsGallery.setOnItemSelectedListener(itemSelectedListener);
		}

		final AdapterView.OnItemLongClickListener itemLongClickListener = 
				parent.getThingsGalleryItemLongClickListener();
		
		if (itemLongClickListener != null) {
			thingsGallery.setLongClickable(true);
			thingsGallery.setOnItemLongClickListener(itemLongClickListener);
		}
		
		// This fragment may be run in an environment where saved state 
		// is not available or passed through the intent and invoking 
		// Activity.
		int selectedPos;
		
		// Saved state takes priority over the intent extra. onSaveInstanceState always writes this
		// key, so the getInt default is not relied on.
		if (savedInstanceState != null) {
			selectedPos = savedInstanceState.getInt(TAG_GALLERY_SELECTED);
		} else {
			final Intent intent = getActivity().getIntent();
			selectedPos = 
					intent.getIntExtra(TAG_GALLERY_SELECTED, -1);
		}
		
		// -1 means no selection was saved (INVALID_POSITION) or the intent carried no extra.
		if (selectedPos != -1) {
			thingsGallery.setSelection(selectedPos);
		}
		
		return view;
	}
	
	/**
	 * Valid only after onCreateView has set thingsGallery.
	 */
	public Object getSelectedItem() {
		return thingsGallery.getSelectedItem();
	}
	
	public int getSelectedItemPosition() {
		return thingsGallery.getSelectedItemPosition();
	}

	/**
	 * Store the Fragment state so that it can be restored next time the
	 * Activity is active.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Remember the position of the selected item in the gallery
		// This doesn't seem to be automatic like it is for ListView
		final int selectedIPos = thingsGallery.getSelectedItemPosition();
		
		savedInstanceState.putInt(TAG_GALLERY_SELECTED, selectedIPos);
	}
}
