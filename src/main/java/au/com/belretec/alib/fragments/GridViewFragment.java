package au.com.belretec.alib.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import au.com.belretec.alib.R;

/**
 * A generic Fragment consisting of a GridView which can be used wherever 
 * a floating GridView might be needed within an Activity. The Fragment
 * expects its parent Activity to take care of presentation considerations
 * such as background drawable and action logic for adapter item 
 * click handling.
 */

public class GridViewFragment extends Fragment {

	private static final String TAG = "GridViewFragment";
	public static final String FRAG_TAG = TAG;
	
	/**
	 * The hosting activity must implement this; all three getters are read again each time the
	 * view is created.
	 */
	public interface GridViewFragmentOwner {
		BaseAdapter getListAdapter();
		Drawable getBackgroundDrawable();
		AdapterView.OnItemClickListener getOnItemClickListener();
	}

	private GridViewFragmentOwner parent;
	
	@Override
	public void onAttach(final Activity activity) {	
		Log.i(TAG, "onAttach()");
		super.onAttach(activity);
		try {
			// onAttach runs before onCreateView, so parent is set before it is used there. A host
			// that lacks the interface fails here, with a message that names it.
			parent = (GridViewFragmentOwner) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException(
				String.format("%s must implement GridViewFragmentOwner", activity));
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
							 final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.i(TAG, "onCreateView()");
		
		// Not attached to container because the fragment manager adds the returned view itself.
		final View view = inflater.inflate(R.layout.grid_view, container, false);
				
		final BaseAdapter adapter = parent.getListAdapter();
		final GridView gridView = (GridView) view.findViewById(R.id.grid);
		gridView.setBackgroundDrawable(parent.getBackgroundDrawable());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(parent.getOnItemClickListener());

		return view;
	}
}
