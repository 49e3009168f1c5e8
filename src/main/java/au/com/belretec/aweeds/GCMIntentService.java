/*
 * Handles Google Cloud Messaging callbacks for the app. On registration it passes the device's
 * registration ID to PushUtilities.register together with fixed app values. Each incoming message
 * becomes a system notification that opens SplashActivity. generateNotification takes the alert
 * text and an identifier from the message extras and passes the identifier on to the activity it
 * launches. Errors, deleted messages and unregistration are only logged.
 */
package au.com.belretec.aweeds;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import au.com.belretec.alib.pushnotifications.PushUtilities;
import au.com.belretec.aweeds.activities.SplashActivity;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The GCMIntentService Class handle the device request to receive push
 * notifications.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// Gives the GCM base service the sender identifier it registers with.
		super("GCM_SENDER_ID");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		Log.e(TAG, "From GCM: " + "error " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message from GCM server");
		// The app icon and app name are used for every push notification.
		int icon = R.drawable.icon;
		String title = getString(R.string.app_name);
		generateNotification(context, intent, icon, title, SplashActivity.class);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	/**
	 * Method called on device registered. Registers the device with the
	 * push notification server.
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		String appCodePair = "USERNAME:PASSWORD";
		// Sends the new registration ID, a fixed GUID, the app code pair and a server address to
		// the push server's registration call.
		PushUtilities.register(context, registrationId, "{00000000-0000-0000-0000-000000000000}", appCodePair, "http://www.site.example/");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		Log.i(TAG, "From GCM: " + "device successfully unregistered!");
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	public static void generateNotification(Context context, Intent in,
			int icon, String title, Class<?> cls) {
		long when = System.currentTimeMillis();

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Both extras are read from the incoming message, so a message without them gives a
		// notification with null text or a null identifier.
		String siteCoreId = in.getExtras().getString("sID");

		String message = in.getExtras().getString("alert");
		Notification notification = new Notification(icon, message, when);

		Intent notificationIntent;
		notificationIntent = new Intent(context, cls);

		// Lets the launched activity tell it was opened from a notification and receive the
		// message identifier.
		notificationIntent.putExtra("fromNotification", true);
		notificationIntent.putExtra("sitecoreID", siteCoreId);

		// With SINGLE_TOP and CLEAR_TOP, an existing instance of the target activity is reused and
		// any activities above it are closed.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras with the latest message's values.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(context, title, message, intent);
		// The notification is dismissed when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// A fixed ID of 0 means each new message replaces the previous notification instead of
		// adding another.
		notificationManager.notify(0, notification);

	}
}
