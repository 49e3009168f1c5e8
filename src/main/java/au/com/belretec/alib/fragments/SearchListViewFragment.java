/*
 * Shows the owning activity's adapter in the list of the search_list_view layout and sends item
 * clicks to the activity's listener. onAttach must run before onCreateView, because it stores the
 * activity as the owner that supplies both. The owner interface only re-declares the list owner's
 * methods, so an activity that implements it also passes the superclass's cast.
 */
package au.com.belretec.alib.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import au.com.belretec.alib.R;

/**
 * A generic Fragment consisting of a ListView for implemeting a search function. 
 * The Fragment expects its parent Activity to supply the adapter and the
 * action logic for adapter item click handling.
 */

public class SearchListViewFragment extends ListViewFragment {

	private static final String TAG = "SearchListViewFragment";
	public static final String FRAG_TAG = TAG;
	
	public interface SearchListViewFragmentOwner extends ListViewFragmentOwner {
		BaseAdapter getListAdapter();
	    AdapterView.OnItemClickListener getOnItemClickListener();
	}

	private SearchListViewFragmentOwner parent;
	
	@Override
	public void onAttach(final Activity activity) {	
		Log.i(TAG, "onAttach()");
		// The superclass cast runs first, so an activity implementing neither interface fails with
		// the ListViewFragmentOwner message.
		super.onAttach(activity);
		try {
			// This field is separate from the superclass's private owner field, but both end up
			// holding the same activity.
			parent = (SearchListViewFragmentOwner) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException(
				String.format("%s must implement SearchListViewFragmentOwner", activity));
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
		
		// With no parent given, the root's layout parameters from the XML are not applied.
		final View view = inflater.inflate(R.layout.search_list_view, null);
		
		final BaseAdapter adapter = parent.getListAdapter();
		final ListView listView = (ListView) view.findViewById(R.id.search_list);
		listView.setOnItemClickListener(parent.getOnItemClickListener());
		listView.setAdapter(adapter);
		
		return view;
	}
}
