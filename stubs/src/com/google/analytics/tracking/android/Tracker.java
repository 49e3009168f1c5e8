/*
 * Stand-in for Google Analytics v2's Tracker (not served by any registry): logs each event instead
 * of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    static final String TAG = "GAV2";

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, String.format("event category='%s' action='%s' label='%s' value=%d",
                category, action, label, value));
    }
}
