/*
 * Shows each folder image as a thumbnail with a delete button, from an inflated layout. The button
 * opens the base class's confirmation dialog for that position. A confirmed delete removes the
 * file and its media-store row, then re-queries. The getView inherited from PlainLocalImageAdapter
 * is replaced entirely.
 */
package au.com.belretec.alib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import au.com.belretec.alib.R;
import au.com.belretec.alib.helpers.AndroidCommon;

public class DeletableLocalImageAdapter extends PlainLocalImageAdapter {
	
	private Context context;
	
	public DeletableLocalImageAdapter(Context c, String folder) {
		super(c, folder);
		context = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		// The background resource is fetched from the helper on every call.
		final int galleryItemBackground = AndroidCommon.getGalleryItemBackground(context);		
		
		// Render the deletable compare image
		View deletableImageView = LayoutInflater.from(context).inflate(R.layout.snippet_deletable_compare_image, parent, false);
		
		ImageView imageView = (ImageView)deletableImageView.findViewById(R.id.deleteImage);		
		Bitmap image = getThumbnail(position);		
		imageView.setImageBitmap(image);
		
		ImageButton imageButton = (ImageButton)deletableImageView.findViewById(R.id.deleteButton);		
		// The listener captures the position at bind time, and the dialog uses that position.
		View.OnClickListener listener = getDeleteItemListener(context, position);		
		imageButton.setOnClickListener(listener);
		
		// These settings are the same as the plain adapter's, so both adapters render thumbnails
		// alike.
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundResource(galleryItemBackground);
		
		return deletableImageView;
		
	}
}
