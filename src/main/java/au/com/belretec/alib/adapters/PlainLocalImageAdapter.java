package au.com.belretec.alib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import au.com.belretec.alib.helpers.AndroidCommon;

public class PlainLocalImageAdapter extends LocalImageAdapter {
	
	private Context context;
	
	public PlainLocalImageAdapter(Context c, String folder) {
		super(c, folder);
		context = c;
	}

	// A new ImageView is created on every call; convertView is not reused.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		final int galleryItemBackground = AndroidCommon.getGalleryItemBackground(context);
		
		ImageView imageView = new ImageView(context);
		Bitmap image = getThumbnail(position);
		imageView.setImageBitmap(image);

		
		// Scale the image
		imageView.setLayoutParams(new Gallery.LayoutParams(
				Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Set the background to the gallery item
		imageView.setBackgroundResource(galleryItemBackground);
		
		return imageView;
	}
}
