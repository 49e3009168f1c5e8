package au.com.belretec.alib.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility methods to register a device with the associated back-end server 
 */
public final class PushUtilities {
	
	/**
	 * The string to use to filter broadcast messages related to the push notification
	 * services
	 */
	static final String DISPLAY_MESSAGE_ACTION = " au.com.belretec.pushnotifications.DISPLAY_MESSAGE";
	
	/**
	 * The Intent extra storing a message in {@link PushUtilities#DISPLAY_MESSAGE_ACTION}
	 */
	static final String EXTRA_MESSAGE = "message";
	
	/** Registration server URL */
	static final String SERVER_SERVICE = 
		  "PushNotifications.aspx?&deviceId=%s&deviceToken=%s&deviceType=2&uteGuideId=%s";
	
	/** log tag */
	static final String TAG = "PushUtilities";

	/**
	 * the maximum number of attempts to register the device on the server
	 */
	private static final int MAX_ATTEMPTS = 5;
	
	/**
	 * How long the initial backoff lasts after failing to register the device on 
	 * the server
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	
	/** Used to generate random backoff delays */
	private static final Random random = new Random();

	/**
	 * Connects to the application server to register this device with the push notification
	 * system.
	 * 
	 * @param context        the application context
	 * @param regId          GCM registration id to send to server
	 * @param appID          the guide id to register the device for
	 * @param authpair       the authentication pair to use in basic auth
	 * @param serverBaseURL  the URL of the server to connect to
	 */
	public static void register(final Context context, 
			final String regId, final String appID, String authpair, String serverBaseURL) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		
		// ANDROID_ID can be null, so an empty string is used to keep the formatted URL free of the
		// word "null".
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		if(android_id == null)
			android_id = "";
		
		// The base URL must end with its own path separator, because the service path is appended
		// directly with no slash.
		String serverUrl =  serverBaseURL + SERVER_SERVICE; // this includes the server base URL
		
		// The placeholders fill in order: device id, registration id, then guide id. None of them
		// is URL-encoded.
		String serviceBase = String.format(serverUrl, android_id, regId, appID);
		Log.i(TAG, "serverURL = "+serviceBase);
        // The first wait is between 2000 and 2999 ms and doubles after each failure, for example
        // 2500, 5000, 10000 and 20000 ms across five attempts.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000); //have some random variation
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to register");
            try {
                Log.i(TAG, "Registering device, try number " + i + " out of " + MAX_ATTEMPTS);
            	getRequest(serviceBase, authpair);
            	
             	// Here we are saving the flag in GCM class but can be saved in shared preferences
                GCMRegistrar.setRegisteredOnServer(context, true);
                Log.i(TAG, "Server successfully added device!");
                return;
            } catch (IOException e) {
                // Here we are simply printing an error to the logcat file
                Log.e(TAG, "Failed to register on attempt " + i + ":" + e);
                // The last attempt does not sleep, because no retry follows it.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    // This blocks the calling thread, so it must not run on the UI thread;
                    // setUpPushNotifications calls it from an AsyncTask.
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                	//Activity finished before we complete bail out
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // The interrupt flag is restored so the owner of the thread can still see the
                    // cancellation.
                    Thread.currentThread().interrupt();
                    return;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        Log.e(TAG, "Could not register device on server");
	}

	/**
	 * Message to unregister an ID on the application server
	 * 
	 * @param context    then application context
	 * @param regId      GCM registration id to send to server
	 * @param authpair   the authentication pair to use in basic auth
	 * @param serverBaseURL  the URL of the server to connect to, ending with its path separator
	 */
	static void unregister(final Context context, final String regId, String authpair, String serverBaseURL) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
		
		// NB the push notification system uses the following dir for integration:
		String serverUrl = serverBaseURL + "unregister";
	
		// The registration id is sent as the request's query parameter.
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		 	
		try {
			getRequest(serverUrl + "?regId=" + params.get("regId"), authpair);
			GCMRegistrar.setRegisteredOnServer(context, false);
			Log.i(TAG, "Successfully removed device from server");
		} catch (IOException e) {
            Log.e(TAG, "Error unregistering device on server");
		}
		
	}
	
	/**
	 * Attempts to make a GET request to the specified URL, using basic authentication
	 * if an authentication pair is given.
	 * 
	 * @param endpoint  Address to make the GET request to
	 * @param authpair  the authentication pair to use in basic auth
	 * @throws IOException propagates error from connection
	 */
	private static void getRequest(String endpoint, String authpair) throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// A bad URL is reported as IllegalArgumentException, not IOException, so the retry
			// loop in register does not catch it.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		
		HttpURLConnection conn = null;
		
		try {
			Log.e("URL", "> " + url);

			conn = (HttpURLConnection) url.openConnection();
			// No request body: on the platform's HTTP stack output mode would turn the GET into a POST.
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			
			//Use basic auth
			if(authpair != null)
			{
				// getBytes uses the platform charset, so non-ASCII credentials may encode
				// differently across devices.
				String authorization = "Basic " + new String(new Base64().encode(authpair.getBytes()));
				conn.setRequestProperty("Authorization", authorization);
			}
		 
			// Any status other than 200, including other 2xx codes, counts as a failure and
			// triggers a retry.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Get failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				// Disconnecting in finally releases the connection on both success and failure.
				conn.disconnect();
			}
		}
	}

	/**
	 * Determines if the current activity was launched by a push notification.
	 * 
	 * @param intent for the current activity
	 * @return true, iff the activity was launched from a push notification
	 */
	public static boolean isFromPush(Intent intent) {
		boolean result = false;
		
		// check whether the activity was created by a push notification
		if(intent.getExtras() != null)
		{
			// getBoolean returns false when the key is missing, so the null check never matters.
			Boolean fromNotification = intent.getExtras().getBoolean("fromNotification");
			if(fromNotification != null && fromNotification == true)
			{
				result = true;
			}
		}
		return result;
	}

	
	/**
	 * Async task to register a device for push notifications (must be done in a different thread)
	 */
	private static AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**	
	 * Sets up the push notification service, registering the phone if necessary.
	 * @param appContext 	the application context
	 * @param appName  		the guide id to register the device for
	 * @param baseURL 		the base URL of the server
	 * @param authpair  	the authentication pair to use in basic auth
	 * @param senderID  	the GCM sender id
	 */
	public static void setUpPushNotifications(final Context appContext,final String appName, final String baseURL, final String authpair, final String senderID)
	{
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(appContext);

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(appContext);

		// Check if regid already presents
		if (regId.equals("")) {
			// reg ID not in Preferences try register via intent
			GCMRegistrar.register(appContext, senderID);

		} else {
			// Device is already registered on GCM Server
			if (GCMRegistrar.isRegisteredOnServer(appContext)) {
				// Skips registration and the device is already registered on your server
				//TODO: Change to debug output or remove
				Log.i(TAG, "Already Registered with GCM");
			} else {
				// Try to register again, but not in the UI thread.
				
				// Only one task reference is kept, so a second call before the first task ends
				// replaces the reference and both tasks run.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// registers with the given basic auth pair
						register(appContext, regId,appName, authpair, baseURL);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clearing the reference after completion lets a later call start a new
						// task.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	
	/**
	 * @param intent	the intent that started the activity
	 * @return The sitecore ID of the article that was requested in a push notification or "" if no info is available
	 */
	public static String getPushNotificationId(Intent intent)
	{
		String result = "";
		if(intent.getExtras() != null)
		{
			String sitecoreId = intent.getStringExtra("sitecoreID");
			if(sitecoreId != null)
			{
				 result = sitecoreId;
			}
		}
		return result;
	}
}
