/*
 * Provides a Compare button that opens CompareActivity with the host's current search, and a
 * Refine button that opens a filter dialog whose OK relaunches WeedsActivity with the chosen
 * filters. The host must be a WeedsActivity, which supplies the controller, the user-chosen weed
 * age and the gallery position. In landscape the view is hidden and no button is looked up, so
 * both button fields stay null and disableCompareButton does nothing.
 */
package au.com.belretec.aweeds.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import au.com.belretec.alib.fragments.ThingsGalleryFragment;
import au.com.belretec.alib.helpers.AndroidCommon;
import au.com.belretec.alib.helpers.JavaCommon;
import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.WeedsCommon;
import au.com.belretec.aweeds.WeedsController;
import au.com.belretec.aweeds.activities.CompareActivity;
import au.com.belretec.aweeds.activities.WeedsActivity;
import au.com.belretec.aweeds.adapters.RefineOptionsAdapter;
import au.com.belretec.aweeds.enums.WeedAge;

public class RefineCompareFragment extends Fragment {

    private static final String TAG = "RefineCompareFragment";

    public static final String FRAG_TAG = "RefineCompareFragment";

    private Button compareButton;
    private Button refineButton;

    /** Reference to calling WeedsActivity. */
    private WeedsActivity parent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // The cast throws ClassCastException under any other activity, and every later step relies
        // on this reference.
        parent = (WeedsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_refine_compare, container, false);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.setVisibility(View.GONE);
        }
        else {
            compareButton = (Button) view.findViewById(R.id.buttonCompare);

            // findViewById returns null when the layout lacks the button, so that case simply
            // skips wiring it.
            if (compareButton != null) {
                View.OnClickListener compareClickListener = new View.OnClickListener() {

                    public void onClick(View v) {
                        Intent intent = new Intent(parent, CompareActivity.class);
                        WeedsController controller = parent.getController();

                        // Controller extras go in first so the current search carries over to the
                        // compare screen.
                        controller.addExtrasToIntent(intent);

                        /** If the user has set the weed age, pass it along to the compare activity. */
                        WeedAge weedAge = parent.getUserSelectedWeedAge();
                        if (weedAge != null) {
                            intent.putExtra(WeedsCommon.TAG_WEED_AGE, weedAge.name());
                        }

                        /** Also pass along the current gallery selection. */
                        int gallerySelected = parent.getSelectedItemPosition();
                        intent.putExtra(ThingsGalleryFragment.TAG_GALLERY_SELECTED, gallerySelected);

                        startActivity(intent);
                    }
                };

                compareButton.setOnClickListener(compareClickListener);
            }

            refineButton = (Button) view.findViewById(R.id.buttonRefine);

            if (refineButton != null) {
                View.OnClickListener refineClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A fresh dialog and adapter are built on each click, so the options
                        // always start from the controller's current filters.
                        Dialog dialog = getRefineDialog();
                        dialog.show();
                    }
                };

                refineButton.setOnClickListener(refineClickListener);
            }
        }

        return view;
    }

    /**
     * Blocks clicks and tints the background by multiplying its colours with gray so the disabled
     * state is visible; has no effect when the button was never found.
     */
    public void disableCompareButton() {
        if (compareButton != null) {
            compareButton.setEnabled(false);
            compareButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    private Dialog getRefineDialog() {
        final WeedsController controller = parent.getController();
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        // Inflated without a parent because the builder's setView attaches it to the dialog.
        View view = parent.getLayoutInflater().inflate(R.layout.dialog_refine, null);

        builder.setView(view);
        builder.setTitle("Refine weed search options");
        builder.setCancelable(true);

        // Starts from the controller's current state selection, cycle and three only-flags, and
        // holds the user's edits until OK reads them.
        final RefineOptionsAdapter optionsAdapter = new RefineOptionsAdapter(
                parent,
                controller.getAusState(),
                controller.getCycle(),
                controller.isFloweringOnly(),
                controller.isNativeOnly(),
                controller.isDistinctiveSmellOnly()
        );
        ExpandableListView optionsList = (ExpandableListView) view.findViewById(R.id.refineOptions);
        optionsList.setAdapter(optionsAdapter);

        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                /** Start up the WeedsActivity again to reflect the new refined search. */
                Intent intent = new Intent(parent, WeedsActivity.class);
                // Extras put after this call replace any the controller wrote under the same key,
                // so the dialog's choices win.
                controller.addExtrasToIntent(intent);

                // Checked states and cycles are passed as the values JavaCommon.enumNames builds
                // from them, not as enum objects.
                intent.putExtra(WeedsCommon.TAG_AUS_STATE, JavaCommon.enumNames(optionsAdapter.getCheckedStates()));
                intent.putExtra(WeedsCommon.TAG_CYCLE, JavaCommon.enumNames(optionsAdapter.getCheckedCycles()));

                boolean floweringOnly = optionsAdapter.isFloweringOnlyChecked();
                intent.putExtra(WeedsCommon.TAG_FLOWERING_ONLY, floweringOnly);
                intent.putExtra(WeedsCommon.TAG_NATIVE_ONLY, optionsAdapter.isNativeOnlyChecked());
                intent.putExtra(WeedsCommon.TAG_DISTINCTIVE_SMELL_ONLY, optionsAdapter.isDistinctiveSmellOnlyChecked());

                /** When flowering option is checked, switch the weed age to flowering. */
                if (floweringOnly) {
                    // Otherwise this listener adds no weed age extra of its own.
                    intent.putExtra(WeedsCommon.TAG_WEED_AGE, WeedAge.FLOWERING.name());
                }

                startActivity(intent);
            }
        };

        builder.setPositiveButton(android.R.string.ok, okButtonListener);
        // The builder is cancelable, so Back also dismisses the dialog without relaunching
        // anything.
        builder.setNegativeButton(android.R.string.cancel, AndroidCommon.getSimpleCancelListener());

        return builder.create();
    }
}
