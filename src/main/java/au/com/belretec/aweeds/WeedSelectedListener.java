/*
 * Reacts to a weed being chosen in an adapter view backed by a WeedsImageAdapter. When built with
 * a WebView, it renders the chosen weed's HTML page into that view. In both cases it sets the
 * lifecycle fragment's growth stage to flowering or mature according to the current month, unless
 * the user has already chosen a stage.
 */
package au.com.belretec.aweeds;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import au.com.belretec.aweeds.adapters.WeedsImageAdapter;
import au.com.belretec.aweeds.enums.WeedAge;
import au.com.belretec.aweeds.fragments.LifecycleFragment;

public class WeedSelectedListener implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "WeedSelectedListener";

    private final LifecycleFragment lcf;
    private final WebView infoView;

    public WeedSelectedListener(LifecycleFragment lcf, WebView infoView) {
        this.lcf = lcf;
        this.infoView = infoView;
    }

    /**
     * Without a WebView, the listener only updates the growth stage.
     */
    public WeedSelectedListener(LifecycleFragment lcf) {
        this.lcf = lcf;
        this.infoView = null;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the view this listener is attached to uses a WeedsImageAdapter; any
        // other adapter type throws ClassCastException.
        WeedsImageAdapter adapter = (WeedsImageAdapter) parent.getAdapter();
        Weed weed = adapter.getItem(position);

        if (infoView != null) {
            Log.d(TAG, "Starting HTML display");
            String html = weed.renderHTML();
            // No base URL or history URL is given; the page's styles are inline.
            infoView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        // Unless the user picked an age, show the weed as it looks this month
        if (!lcf.userHasSelectedWeedAge())
            lcf.setWeedAge(weed.isFlowering() ? WeedAge.FLOWERING : WeedAge.MATURE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.w(TAG, "Nothing selected?!?");
    }
}
