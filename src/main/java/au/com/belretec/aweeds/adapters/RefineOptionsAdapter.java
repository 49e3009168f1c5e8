/*
 * Backs an expandable list of filter options in three groups: Australian states, plant cycles and
 * three miscellaneous yes/no filters. The constructor copies the caller's sets and flags into
 * boolean masks that run parallel to the option arrays. getChildView builds a checkable row per
 * option, and clicking a row flips the matching mask entry. Callers read the current selection
 * back through getCheckedStates, getCheckedCycles and the is...Checked methods. The switch-based
 * helpers throw a RuntimeException for any group position other than 0, 1 or 2.
 */
package au.com.belretec.aweeds.adapters;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import au.com.belretec.aweeds.R;
import au.com.belretec.aweeds.enums.AustralianState;
import au.com.belretec.aweeds.enums.PlantCycle;

import java.util.EnumSet;
import java.util.Set;

public class RefineOptionsAdapter extends BaseExpandableListAdapter {
    private static final String TAG =
        "RefineOptionsAdapter";


    /**
     * These positions index the groups array and choose which pair of child arrays the switch
     * helpers read or write.
     */
    private static final int STATE_GROUP = 0;
    private static final int CYCLE_GROUP = 1;
    private static final int MISC_GROUP  = 2;

    /**
     * Public indices into miscChildren and miscChildrenChecked; each must be distinct and below 3,
     * the length of both arrays.
     */
    public static final int OPTION_FLOWERING_IDX         = 0;
    public static final int OPTION_NATIVE_IDX            = 1;
    public static final int OPTION_DISTINCTIVE_SMELL_IDX = 2;

    private static final String OPTION_FLOWERING_STR = "are flowering now";
    private static final String OPTION_NATIVE_STR = "are native";
    private static final String OPTION_DISTINCTIVE_SMELL_STR = "have a distinctive smell";


    // Groups of options for the expandable / collapsible list view
    private static final String[] groups;

    static {
        groups = new String[3];
        groups[STATE_GROUP] = "Show weeds from...";
        groups[CYCLE_GROUP] = "Show weeds which are...";
        groups[MISC_GROUP]  = "Show weeds that...";
    }

    private final Context context;

    /**
     * Parallel arrays: index i holds the i-th constant in enum declaration order and whether it is
     * selected, so both take their length from values().
     */
    private final AustralianState[] stateChildren = AustralianState.values();
    private final boolean[] stateChildrenChecked = new boolean[stateChildren.length];

    private final PlantCycle[] cycleChildren = PlantCycle.values();
    private final boolean[] cycleChildrenChecked  = new boolean[cycleChildren.length];

    /**
     * Sized to 3 here and filled in the constructor through the OPTION_*_IDX constants.
     */
    private final String[] miscChildren = new String[3];
    private final boolean[] miscChildrenChecked;

    public RefineOptionsAdapter(Context c,
            Set<AustralianState> ausState,
            Set<PlantCycle> cycle,
            boolean floweringOnly,
            boolean nativeOnly,
            boolean distinctiveSmellOnly)
    {
        // The names are stored before the mask is allocated, and the mask takes its length from
        // miscChildren, so the two always match at 3 entries.
        miscChildren[OPTION_FLOWERING_IDX        ] = OPTION_FLOWERING_STR;
        miscChildren[OPTION_NATIVE_IDX           ] = OPTION_NATIVE_STR;
        miscChildren[OPTION_DISTINCTIVE_SMELL_IDX] = OPTION_DISTINCTIVE_SMELL_STR;
        miscChildrenChecked = new boolean[miscChildren.length];

        context = c;

        // ausState and cycle must be non-null, because the setters call contains on them for every
        // enum constant.
        setCheckedStates(ausState);
        setCheckedCycles(cycle);
        setFloweringOnlyChecked(floweringOnly);
        setNativeOnlyChecked(nativeOnly);
        setDistinctiveSmellOnlyChecked(distinctiveSmellOnly);
    }

    @Override public int getGroupCount() {
        return groups.length;
    }

    /**
     * Maps group positions the same way as getChildChecked, getChildName and setChildChecked. An
     * unknown position throws instead of returning 0 children.
     */
    @Override public int getChildrenCount(int groupPos) {
        int r;
        switch (groupPos) {
        case STATE_GROUP:
            r = stateChildren.length;
            break;
        case CYCLE_GROUP:
            r = cycleChildren.length;
            break;
        case MISC_GROUP:
            r = miscChildren.length;
            break;
        default:
            throw new RuntimeException(String.format("Unknown group position: %d", groupPos));
        }

        return r;
    }

    @Override public String getGroup(int groupPos) {
        return groups[groupPos];
    }

    /**
     * Returns a snapshot of name and checked state, so a later click does not change a
     * RefineOption that was already returned.
     */
    @Override public RefineOption getChild(int groupPos, int childPos) {
        String option = getChildName(groupPos, childPos);
        boolean checked = getChildChecked(groupPos, childPos);

        return new RefineOption(option, checked);
    }

    // The mask of user-selected AustralianStates to filter displayed weeds by.
    private void setCheckedStates(Set<AustralianState> ausState) {
        Log.d(TAG,
            String.format("Setting checked states: %s", ausState));

        // A constant missing from the set is left unchecked, so an empty set clears every state.
        for (int i = 0; i < stateChildren.length; i++)
            stateChildrenChecked[i] = ausState.contains(stateChildren[i]);
    }

    public Set<AustralianState> getCheckedStates() {
        // Rebuilt from the mask on each call, so the result includes clicks made since
        // construction and is a new set on every call.
        EnumSet<AustralianState> checked = EnumSet.noneOf(AustralianState.class);

        for (int i = 0; i < stateChildren.length; i++)
            if (stateChildrenChecked[i])
                checked.add(stateChildren[i]);

        return checked;
    }

    // The mask of user-selected PlantCycles to filter displayed weeds by.
    private void setCheckedCycles(Set<PlantCycle> cycle) {
        Log.d(TAG,
            String.format("Setting checked cycles: %s", cycle));

        for (int i = 0; i < cycleChildren.length; i++)
            cycleChildrenChecked[i] = cycle.contains(cycleChildren[i]);
    }

    public Set<PlantCycle> getCheckedCycles() {
        EnumSet<PlantCycle> r = EnumSet.noneOf(PlantCycle.class);

        for (int i = 0; i < cycleChildren.length; i++)
            if (cycleChildrenChecked[i])
                r.add(cycleChildren[i]);

        return r;
    }

    // Whether to filter weeds by whether the user indicated they were flowering now or not.
    private void setFloweringOnlyChecked(boolean floweringOnly) {
        Log.d(TAG,
            String.format("Setting flowering only: %s", floweringOnly));

        miscChildrenChecked[OPTION_FLOWERING_IDX] = floweringOnly;
    }

    public boolean isFloweringOnlyChecked() {
        return miscChildrenChecked[OPTION_FLOWERING_IDX];
    }

    // Whether to filter weeds by whether the user indicated they were native or not.
    private void setNativeOnlyChecked(boolean nativeOnly) {
        Log.d(TAG,
            String.format("Setting native only: %s", nativeOnly));

        miscChildrenChecked[OPTION_NATIVE_IDX] = nativeOnly;
    }

    public boolean isNativeOnlyChecked() {
        return miscChildrenChecked[OPTION_NATIVE_IDX];
    }

    // Whether to filter weeds by whether the user indicated they had a distinctive smell or not.
    private void setDistinctiveSmellOnlyChecked(boolean distinctiveSmellOnly) {
        Log.d(TAG,
            String.format("Setting distinctive smell only: %s", distinctiveSmellOnly));

        miscChildrenChecked[OPTION_DISTINCTIVE_SMELL_IDX] = distinctiveSmellOnly;
    }

    public boolean isDistinctiveSmellOnlyChecked() {
        return miscChildrenChecked[OPTION_DISTINCTIVE_SMELL_IDX];
    }

    /**
     * Ids derive from positions alone: group 1 gives 20000, and its child at position 2 gives
     * 20003. They stay unique while each group has fewer than 10000 children.
     */
    @Override public long getGroupId(int groupPos) {
        return (groupPos + 1) * 10000;
    }

    @Override public long getChildId(int groupPos, int childPos) {
        return (groupPos + 1) * 10000 + (childPos + 1);
    }

    private boolean getChildChecked(int groupPos, int childPos) {
        boolean r;
        switch (groupPos) {
        case STATE_GROUP:
            r = stateChildrenChecked[childPos];
            break;
        case CYCLE_GROUP:
            r = cycleChildrenChecked[childPos];
            break;
        case MISC_GROUP:
            r = miscChildrenChecked[childPos];
            break;
        default:
            throw new RuntimeException(String.format("Unknown group position: %d", groupPos));
        }

        return r;
    }

    private String getChildName(int groupPos, int childPos) {
        String name;
        switch (groupPos) {
        case STATE_GROUP:
            name = stateChildren[childPos].toString();
            break;
        case CYCLE_GROUP:
            name = cycleChildren[childPos].toString();
            break;
        case MISC_GROUP:
            name = miscChildren[childPos];
            break;
        default:
            throw new RuntimeException(String.format("Unknown group position: %d", groupPos));
        }
        return name;
    }

    /**
     * Used only by the row click listener. It updates the mask first, then logs the option's
     * display name with its new state.
     */
    private void setChildChecked(int groupPos, int childPos, boolean checked) {
        switch (groupPos) {
        case STATE_GROUP:
            stateChildrenChecked[childPos] = checked;
            break;
        case CYCLE_GROUP:
            cycleChildrenChecked[childPos] = checked;
            break;
        case MISC_GROUP:
            miscChildrenChecked[childPos] = checked;
            break;
        default:
            throw new RuntimeException(String.format("Unknown group position: %d", groupPos));
        }

        Log.d(TAG,
            String.format("Option '%s' %s", getChildName(groupPos, childPos),
                checked ? "CHECKED" : "UNCHECKED"
            )
        );
    }

    /**
     * Each row shows the option's display name and a CheckBox set from the stored mask, so a
     * rebuilt row always matches the current selection.
     */
    @Override public View getChildView(final int groupPos, final int childPos,
            boolean isLastChild, View convertView, ViewGroup parent)
    {
        String name = getChildName(groupPos, childPos);
        boolean isChecked = getChildChecked(groupPos, childPos);

        // Always inflate a new view instead of reusing convertView.
        View v = LayoutInflater.from(context).inflate(R.layout.snippet_checkable_text, null);
        // Declared final so the click listener below can capture it and update the box in place.
        final CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox);
        cb.setChecked(isChecked);
        CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.checkableText);
        ctv.setText(name);

        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is read from the mask rather than from the CheckBox. The box and
                // the mask are then updated together so they cannot drift apart.
                boolean newValue = !getChildChecked(groupPos, childPos);
                cb.setChecked(newValue);
                setChildChecked(groupPos, childPos, newValue);
            }
        });

        return v;
    }

    @Override public View getGroupView(int groupPos, boolean isExpanded,
            View convertView, ViewGroup parent)
    {
        // Built in code on every call with a fixed height of 64 and a left padding of 64;
        // convertView is not reused.
        TextView tv = new TextView(context);
        tv.setLayoutParams(new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            64));
        tv.setPadding(64, 0, 0, 0);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        tv.setText(getGroup(groupPos));

        return tv;
    }

    /**
     * Holds because getGroupId and getChildId depend only on positions, and the option lists never
     * change after construction.
     */
    @Override public boolean hasStableIds() {
        return true;
    }

    @Override public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }

    /**
     * Immutable pair of display name and checked flag. As a non-static inner class, each instance
     * also keeps a reference to its adapter.
     */
    public class RefineOption {
        private final String option;
        private final boolean isChecked;

        public RefineOption(String option, boolean isChecked) {
            this.option = option;
            this.isChecked = isChecked;
        }

        public String getOption() {
            return option;
        }

        public boolean isChecked() {
            return isChecked;
        }
    }
}
