package au.com.belretec.alib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;

import au.com.belretec.alib.R;
import au.com.belretec.alib.adapters.DeletableLocalImageAdapter;
import au.com.belretec.alib.adapters.LocalImageAdapter;
import au.com.belretec.alib.handlers.Handler;
import au.com.belretec.alib.handlers.LoadPhotoHandler;
import au.com.belretec.alib.handlers.SendEmailHandler;
import au.com.belretec.alib.handlers.TakePhotoHandler;

import org.apache.commons.lang3.Validate;

public class CompareGalleryFragment extends Fragment {
	
	/**
	 * Compare Gallery Fragment is a convenience Fragment containing the following:
	 * 
	 * - A horizontal gallery widget which contains images from the local
	 * 	 pictures directory passed in the arguments.
	 * 		- The images for the gallery are loaded from that directory via a
	 * 		  deletable Local Image Adapter.
	 * 		- The long-click listener from the adapter is used to delete images.
	 * 
	 * - Two buttons, which are wired up to the take photo and load photo handlers
	 * 
	 * - Handlers for taking photos, loading photos and sending email, which can
	 *   also be invoked by the activity
	 */	
	
	// Used for debugging
	private static final String TAG = "CompareGalleryFragment";
	public static final String FRAG_TAG = TAG;

	// Since element selected state is not automatically preserved like it is for ListView,
	// the selected position must be explicitly saved and restored
	private static final String TAG_COMPARE_GALLERY_SELECTED = "TAG_COMPARE_GALLERY_SELECTED";
	
	// Argument keys
	public static final String TAG_PICS_DIR = "TAG_PICS_DIR";
	public static final String TAG_EMAIL_SUBJECT = "TAG_EMAIL_SUBJECT";
	
	// Request codes
	public static final int TAKE_PHOTO_REQUEST = 0;
	public static final int LOAD_PHOTO_REQUEST = 1;
	
	// External parameters
	private String localPicsDir;
	private String emailSubject;
	
	private LocalImageAdapter localImageAdapter;
	
	private Gallery compareGallery;
	
	private TakePhotoHandler tph;
	private LoadPhotoHandler lph;
	private SendEmailHandler seh;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "onCreate()");
		
		final Bundle args = getArguments();
		
		localPicsDir = args.getString(TAG_PICS_DIR);
		// The fragment must be created with both TAG_PICS_DIR and TAG_EMAIL_SUBJECT arguments; a
		// missing value makes Validate throw here.
		Validate.notNull(localPicsDir);
		
		emailSubject = args.getString(TAG_EMAIL_SUBJECT);
		Validate.notNull(emailSubject);
		
		// The adapter is built once per fragment instance, so every view created later shares the
		// same adapter and image list.
		localImageAdapter = new DeletableLocalImageAdapter(getActivity(), localPicsDir);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
							 final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.i(TAG, "onCreateView()");
	
		final Activity parent = getActivity();
		
		final View view = inflater.inflate(R.layout.fragment_compare_gallery, container, false);
		
		compareGallery = (Gallery) view.findViewById(R.id.compareGallery);
		
		final View emptyView = view.findViewById(R.id.compareGalleryEmpty);
		
		compareGallery.setEmptyView(emptyView);
		compareGallery.setAdapter(localImageAdapter);
		
		compareGallery.setLongClickable(true);	
		compareGallery.setOnItemLongClickListener(localImageAdapter.getDeleteItemListener(parent));
		
		// The handlers are rebuilt with each new view so they always hold the current gallery; the
		// public handle methods must not be called before onCreateView has run.
		tph = new TakePhotoHandler(parent, localImageAdapter, compareGallery, localPicsDir);
		lph = new LoadPhotoHandler(parent, localImageAdapter, compareGallery, localPicsDir);
		seh = new SendEmailHandler(parent, localImageAdapter, localPicsDir, emailSubject);
		
		if (savedInstanceState != null) {			
			// Set the selected image of the compare gallery
			final int selectedCPos = 
					savedInstanceState.getInt(TAG_COMPARE_GALLERY_SELECTED);
			// -1 is AdapterView.INVALID_POSITION, saved when nothing was selected; the gallery
			// then keeps its default selection.
			if (selectedCPos != -1) {
				compareGallery.setSelection(selectedCPos);
			}
		}
		
		setButtonClickListener((Button) view.findViewById(R.id.btnTakePhoto), tph, 
							   TAKE_PHOTO_REQUEST);
		setButtonClickListener((Button) view.findViewById(R.id.btnLoadPhoto), lph,
							   LOAD_PHOTO_REQUEST);

		return view;
	}
	
	/**
	 * Set button action listener. A click passes the request tag
	 * to the handler.
	 * @param btn Button to which this is to be bound
	 * @param handler Handler object to be used
	 * @param requestTag Request tag to be passed to handler
	 */
	private void setButtonClickListener(final Button btn, final Handler handler,
										final int requestTag) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				handler.handle(requestTag);
			}
		});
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
		final int selectedCPos = compareGallery.getSelectedItemPosition();
		
		savedInstanceState.putInt(TAG_COMPARE_GALLERY_SELECTED, selectedCPos);
	}
	
	/**
	 *  Handle take photo request 
	 */
	public void handleTakePhoto() {
		tph.handle(TAKE_PHOTO_REQUEST);
	}
	
	/**
	 * Handle the photo returned by the camera application
	 */
	public void handleTakePhotoResult(final int resultCode, final Intent data) {
		tph.handleResult(resultCode, data);		
	}
	
	/**
	 * Request to load photo 
	 */
	public void handleLoadPhoto() {
		lph.handle(LOAD_PHOTO_REQUEST);	
	}
	
	/**
	 * Handle the photo returned by a local program, normally a gallery app
	 */
	public void handleLoadPhotoResult(final int resultCode, final Intent data) {
		lph.handleResult(resultCode, data);
	}
	
	/**
	 * Handle request to email photos
	 */
	public void handleSendEmail() {
		// -1 is passed because email has no request code; it differs from both photo codes.
		seh.handle(-1);
	}
}
