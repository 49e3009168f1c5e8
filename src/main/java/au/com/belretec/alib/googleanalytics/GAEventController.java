/*
 * Sends Google Analytics events for searches and landing-page views through EasyTracker's shared
 * tracker. Each static method binds the tracker to the caller's Context, then sends one event with
 * a value of 1.
 */
package au.com.belretec.alib.googleanalytics;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

public class GAEventController {

	public static void sendFailedSearchEvent(Context context, String searchQuery) {
		// The Context is set before the tracker is fetched, so no separate setup call is needed.
		EasyTracker.getInstance().setContext(context);
		Tracker myTracker = EasyTracker.getTracker();
		
		// Arguments are category, action, label and value. Failed and successful searches share a
		// category, are split by action, and carry the query as the label.
		myTracker.sendEvent("Searched", "Failed search", searchQuery, 1L);
	}
	
	public static void sendSuccessfulSearchEvent(Context context, String searchQuery) {
		EasyTracker.getInstance().setContext(context);
		Tracker myTracker = EasyTracker.getTracker();
		
		myTracker.sendEvent("Searched", "Successful search", searchQuery, 1L);
	}

	public static void sendLandingPageEventFromSearch(Context context, String title) {
		EasyTracker.getInstance().setContext(context);
		Tracker myTracker = EasyTracker.getTracker();
		
		myTracker.sendEvent("Landing Pages Viewed", title, "From Search", 1L);
	}
	
	public static void sendLandingPageEventFromListing(Context context, String title) {
		EasyTracker.getInstance().setContext(context);
		Tracker myTracker = EasyTracker.getTracker();
		
		myTracker.sendEvent("Landing Pages Viewed", title, "From Llisting", 1L);
	}	
	
	public static void sendLandingPageEventFromRelated(Context context, String title, String parentItemTitle) {
		EasyTracker.getInstance().setContext(context);
		Tracker myTracker = EasyTracker.getTracker();
		
		// The parent item's title goes into the label, so one page viewed from two parents is
		// reported under two labels.
		myTracker.sendEvent("Landing Pages Viewed", title, "From Related (item: " + parentItemTitle + ")", 1L);				
	}
	
}
