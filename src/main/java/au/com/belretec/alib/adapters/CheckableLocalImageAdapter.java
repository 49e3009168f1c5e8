/*
 * Lets a user tick image thumbnails from a media-store folder and collect the ticked files. The
 * tick state lives in a boolean array indexed by position, not in the views, so it survives rows
 * being rebuilt. getCheckedImages walks that array and maps each set position back to a File
 * through the base adapter's cursor.
 */
package au.com.belretec.alib.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import au.com.belretec.alib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheckableLocalImageAdapter extends LocalImageAdapter {
	/**
	 * One flag per adapter position; all start false.
	 */
	private final boolean[] isChecked;
	private final Context context;

	public CheckableLocalImageAdapter(Context c, String folder) {
		super(c, folder);
		context = c;
		// getCount already works here because the superclass constructor has run the query, or
		// reports 0 when storage is unreadable.
		isChecked = new boolean[getCount()];
	}
	
	public List<File> getCheckedImages() {
		List<File> checkedImages = new ArrayList<File>();
		for (int i = 0; i < this.isChecked.length; i++) {
			if (this.isChecked[i]) {
				checkedImages.add(getItem(i));
			}
		}
		return checkedImages;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View checkedImageView = LayoutInflater.from(context).inflate(R.layout.snippet_checkable_image, parent, false);
		
		final ImageView imageView = (ImageView)checkedImageView.findViewById(R.id.checkableImage);		
		Bitmap image = getThumbnail(position);		
		imageView.setImageBitmap(image);

		final CheckBox checkBoxView = (CheckBox)checkedImageView.findViewById(R.id.checkBox);
		// The box is set from the stored flag before the listener is attached, so restoring the
		// state does not trigger a write back.
		checkBoxView.setChecked(this.isChecked[position]);
		checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The outer-class qualifier is needed because the listener's isChecked parameter
				// shadows the field name.
				CheckableLocalImageAdapter.this.isChecked[position] = checkBoxView.isChecked();
			}
		});
		
		// Clicking the image toggles its check box
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// toggle fires onCheckedChanged, so the flag array is updated by the listener
				// above.
				checkBoxView.toggle();
			}			
		});
		
		return checkedImageView;
	}

}
