package au.com.belretec.alib;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides basic click/time based advance from splash screen to next page
 *
 * @param <E> the activity to advance to
 */
public class SplashAdvancer<E extends Activity> {

	/**
	 * Delay before the splash screen advances on its own, in seconds; 2 gives a 2000 ms post.
	 */
	private static final int AUTO_ADVANCE_SECONDS = 2;

	private final Class<E> next;
	private final Activity splash;
	private final Handler autoAdvanceHandler;
	private final Runnable autoAdvanceThread;

	public SplashAdvancer(Activity splash, Class<E> next) {
		this.splash = splash;
		this.next = next;
		
		this.autoAdvanceThread = new Runnable() {
			public void run() {
				// A splash the user has already left, with Back, does not advance.
				if (!splash.isFinishing()) {
					startNextActivity();
				}
			}
		};
		this.autoAdvanceHandler = new Handler();
	}
	
	/**
	 * Call only once the splash layout is set, since the click target is the first child of the
	 * content view.
	 */
	public void enableAdvance() {
		// Quick hack to get hold of the parent view
		View screen = ((ViewGroup)this.splash.findViewById(android.R.id.content)).getChildAt(0);
		screen.setOnClickListener(clickListener);
		autoAdvanceHandler.postDelayed(this.autoAdvanceThread, AUTO_ADVANCE_SECONDS * 1000);
	}
	
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startNextActivity();
		}
	};
	

	/**
	 * Reached from either the timer or a click, so the pending timer is removed to keep the next
	 * activity from starting twice.
	 */
	private void startNextActivity() {
		Intent i = new Intent(this.splash, this.next);
		// Cancel the timer
		autoAdvanceHandler.removeCallbacks(this.autoAdvanceThread);
		// Finishing the splash first keeps it off the back stack, so Back from the next activity
		// does not return here.
		this.splash.finish();
        this.splash.startActivity(i);
	}
}
