/*
 * Stand-in for Google Analytics v2's EasyTracker (not served by any registry): one shared
 * instance that hands out a Tracker which logs each event.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private Context context;

    private EasyTracker() {
    }

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores it; Google Analytics' EasyTracker also loads its resource settings here.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }
}
