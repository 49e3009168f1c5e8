package au.com.belretec.alib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;

/**
 * Displays the Terms and Conditions and remembers if the 
 * user has agreed to them or not.
 * <p>
 * Usage guide:
 * <p>
 * {@code
 * Runnable onTermsAndConditionsFinished = new Runnable() {
 * 	public void run() {
 * 		if (!agreedToTermsAndConditions) {
 * 			finish();
 * 		} else {
 * 			// We have agreed to terms and conditions
 * 			(add your own code here)
 * 		}
 * 	}
 * };
 * 
 * TermsAndConditionsResultListener listener = new TermsAndConditionsResultListener() {
 * 	public void onTermsAndConditionsResult(boolean accepted) {
 * 		agreedToTermsAndConditions = accepted;
 * 		runOnUiThread(onTermsAndConditionsFinished);
 * 	}
 * };
 * 
 * TermsAndConditions termsAndConditions = new TermsAndConditions(this, listener);
 * termsAndConditions.showTermsAndConditions(termsUrl, null);
 * }
 * 
 *
 */
public class TermsAndConditions {
	
	/** Interface used to notify callers when terms and conditions dialog is
	 * finished.
	 */
	public interface TermsAndConditionsResultListener {
		public void onTermsAndConditionsResult(boolean accepted);
	}
	
	private static final String TERMS_AGREED = "has_agreed_to_terms";
	
	private final Context context;
	private final TermsAndConditionsResultListener listener;
	
	public TermsAndConditions(Context c, TermsAndConditionsResultListener l) {
		context = c;
		listener = l;
	}
	
	/**
	 * This displays the terms and conditions to the user via a dialog.
	 * 
	 * The return values from this method are unusual. Dialogs require the activity UI thread
	 * to be paused when they are displayed but not necessarily blocked. So, when using this 
	 * dialog we can't sequentially call this method and the process the result because this 
	 * would require blocking.
	 * <p>
	 * Instead, the listener given to the constructor is notified when the dialog is dismissed
	 * (with a Y/N result)
	 * 
	 * @param data HTML to display if baseUrl is given, otherwise the URL of the page to display
	 * @param baseUrl base URL for the HTML in data, or null if data is a URL
	 */
	public void showTermsAndConditions(String data, String baseUrl) {
		// The agreement flag lives in the private "app_settings" preferences under TERMS_AGREED.
		final SharedPreferences settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		boolean termsAndConditionsAgreed = settings.getBoolean(TERMS_AGREED, false);
		// Always true, so the dialog is shown on every call even when agreement was stored before.
		boolean forceTermsDisplay = true;
		
		if (termsAndConditionsAgreed && !forceTermsDisplay) {
			// Already agreed to terms and conditions. Nothing left to do but run the callback
			finished(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
								
			WebView termsView = new WebView(context);
			// if baseUrl is not null, then assume data contains HTML code to display.
			if (baseUrl != null) {
				termsView.loadDataWithBaseURL(baseUrl, data, null, null, null);
			} else { // Else assume data contains a valid URL to display
				termsView.loadUrl(data);
			}
			builder.setTitle("Do you agree to the terms and conditions?")
				.setView(termsView)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(TERMS_AGREED, true);
						// Commit writes synchronously, so the stored agreement is in place before
						// the listener runs.
						editor.commit();
						dialog.cancel();
						finished(true);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A refusal is never stored, so an earlier stored agreement stays set.
						finished(false);
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Runs on the dialog's click thread; the listener must not be null.
	 */
	private void finished(boolean accepted) {
		listener.onTermsAndConditionsResult(accepted);
	}
	
}
