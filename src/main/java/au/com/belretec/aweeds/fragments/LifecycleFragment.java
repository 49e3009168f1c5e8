/*
 * Holds a weed age, shows it as the single selected one of four buttons, and reports each change
 * to one optional listener. The age starts as MATURE and onCreate replaces it with a name taken
 * from saved state or, when there is no saved state, from the host activity's intent. It is
 * written back to saved state only after the user has chosen it. In landscape the view is hidden
 * and the buttons are never looked up, so every button reference may be null.
 */
package au.com.belretec.aweeds.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.enums.WeedAge;

import org.apache.commons.lang3.Validate;

/**
 * A fragment that allows user to refine their search by (approximate) lifecycle stage that the target
 * weed is at.
 */
public class LifecycleFragment extends Fragment {

    private static final String TAG = "LifecycleFragment";

    public static final String FRAG_TAG = "LifecycleFragment";

    /**
     * Used when neither saved state nor the intent supplies an age; it does not count as a user
     * choice, so it is not saved.
     */
    private static final WeedAge DEFAULT_WEED_AGE = WeedAge.MATURE;

    private Button matureButton;
    private Button flowerButton;
    private Button seedsButton;
    private Button seedlingButton;

    /** Whether or not the user has explicitly indicated the weed age. */
    private boolean userHasSelectedWeedAge;
    /**
     * Never null after onCreate: the constructor seeds the default and onCreate only replaces it
     * with a parsed name.
     */
    private WeedAge weedAge;

    /**
     * A single slot; setting a new listener replaces the old one, and null means changes go
     * unreported.
     */
    private OnWeedAgeChangedListener onWeedAgeChangedListener;

    public interface OnWeedAgeChangedListener {
        void onWeedAgeChanged(WeedAge newWeedAge);
    }

    public boolean userHasSelectedWeedAge() {
        return userHasSelectedWeedAge;
    }

    public WeedAge getWeedAge() {
        return weedAge;
    }

    /**
     * Buttons are updated before storing and notifying, so the listener runs with the new
     * selection already shown. Calls from outside do not set userHasSelectedWeedAge; only onCreate
     * and a button click do.
     */
    public void setWeedAge(WeedAge newWeedAge) {
        toggleWeedAgeButtons(newWeedAge);
        weedAge = newWeedAge;
        if (onWeedAgeChangedListener != null) {
            onWeedAgeChangedListener.onWeedAgeChanged(newWeedAge);
        }
    }

    public LifecycleFragment() {
        weedAge = DEFAULT_WEED_AGE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        String weedAgeString;

        // Saved state wins; when a saved bundle exists but lacks the key, the intent is not read
        // and the default stays.
        if (savedInstanceState != null) {
            weedAgeString = savedInstanceState.getString(WeedsCommon.TAG_WEED_AGE);
        }
        else {
            weedAgeString = getActivity().getIntent().getStringExtra(WeedsCommon.TAG_WEED_AGE);
        }

        if (weedAgeString != null) {
            userHasSelectedWeedAge = true;
            // valueOf needs an exact constant name such as FLOWERING, the form onSaveInstanceState
            // writes; any other text throws IllegalArgumentException.
            weedAge = WeedAge.valueOf(weedAgeString);
        }
        Validate.notNull(weedAge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_lifecycle, container, false);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setVisibility(View.GONE);
        }
        else {
            View.OnClickListener lifecycleButtonClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    /** If the user has clicked any button, then infer that they want a
                     * specific weed age. */
                    userHasSelectedWeedAge = true;

                    Button clickedButton = (Button) v;
                    // Clicking the already selected button only marks the age as user-chosen
                    // above; the listener is not fired again.
                    if (!clickedButton.isSelected()) {
                        WeedAge weedAgeToSet = null;
                        if (clickedButton == matureButton) {
                            weedAgeToSet = WeedAge.MATURE;
                        }
                        else if (clickedButton == flowerButton) {
                            weedAgeToSet = WeedAge.FLOWERING;
                        }
                        else if (clickedButton == seedsButton) {
                            weedAgeToSet = WeedAge.SEED;
                        }
                        else if (clickedButton == seedlingButton) {
                            weedAgeToSet = WeedAge.SEEDLING;
                        }

                        if (weedAgeToSet != null) {
                            Log.d(TAG, String.format("Weed age button clicked: %s", weedAgeToSet));
                            setWeedAge(weedAgeToSet);
                        }
                        else {
                            Log.wtf(TAG, "Unknown weed age button clicked!");
                        }
                    }
                }
            };

            matureButton = (Button) view.findViewById(R.id.buttonMature);
            matureButton.setOnClickListener(lifecycleButtonClickListener);

            flowerButton = (Button) view.findViewById(R.id.buttonFlower);
            flowerButton.setOnClickListener(lifecycleButtonClickListener);

            seedsButton = (Button) view.findViewById(R.id.buttonSeeds);
            seedsButton.setOnClickListener(lifecycleButtonClickListener);

            seedlingButton = (Button) view.findViewById(R.id.buttonSeedling);
            seedlingButton.setOnClickListener(lifecycleButtonClickListener);

            // Shows the age set in the constructor or onCreate, which was stored while the buttons
            // did not exist yet.
            toggleWeedAgeButtons(weedAge);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
        /** Only save the weed age if user has indicated it. */
        if (userHasSelectedWeedAge) {
            // Stores name(), e.g. SEEDLING, which onCreate turns back into the constant and then
            // treats as user-chosen.
            savedInstanceState.putString(WeedsCommon.TAG_WEED_AGE, weedAge.name());
        }
    }

    public void setOnWeedAgeChangedListener(OnWeedAgeChangedListener onWeedAgeChangedListener) {
        this.onWeedAgeChangedListener = onWeedAgeChangedListener;
    }

    /**
     * Selects the one button matching the given age and clears the rest; a null age clears all
     * four. Buttons still null, before onCreateView or in landscape, are skipped.
     */
    private void toggleWeedAgeButtons(WeedAge buttonOn) {
        if (matureButton != null) {
            matureButton.setSelected(buttonOn == WeedAge.MATURE);
        }

        if (flowerButton != null) {
            flowerButton.setSelected(buttonOn == WeedAge.FLOWERING);
        }

        if (seedsButton != null) {
            seedsButton.setSelected(buttonOn == WeedAge.SEED);
        }

        if (seedlingButton != null) {
            seedlingButton.setSelected(buttonOn == WeedAge.SEEDLING);
        }
    }
}
