package au.com.belretec.alib.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.GridView;

import au.com.belretec.alib.R;
import au.com.belretec.alib.adapters.CheckableLocalImageAdapter;
import au.com.belretec.alib.helpers.AndroidCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A handler for an "Email this" action for complaints, compliments, bug reports, etc.
 * 
 * It will bring up an Intent for sending an email with an Activity registered for sending. But first,
 * it will pop up a gallery view allowing the user to check-in images to attach. Then,
 * a prompt asking whether to also cc the configured support address.
 */
public class SendEmailHandler extends Handler {

	private final Activity parent;
	/**
	 * Only the image count is read from this adapter. The selection dialog builds its own
	 * checkable adapter over imageDir.
	 */
	private final Adapter localImages;
	private final String imageDir;
	private final String emailSubject;
	
	private static final String TAG = "SendEmailHandler";
	
	/**
	 * Constructor
	 */
	public SendEmailHandler(Activity parent, BaseAdapter adapter, 
			String imageDir, String emailSubject) {
		this.parent = parent;
		this.localImages = adapter;
		this.imageDir = imageDir;
		this.emailSubject = emailSubject;
	}
		
	/***
	 * Job here is to either ask the user if they want to attach any images, or just pop
	 * open the send email Intent.
	 */
	@Override
	public void handle(int requestCode) {
		// Skip image selection when there are no images
		if (localImages.getCount() > 0) {
			Dialog dialog = getSendEmailDialog();
			dialog.show();
		} else {
			// Passing null means the email is sent with no attachments; the cc prompt is still
			// shown.
			startSendEmailActivity(null);
		}
	}

	/***
	 * Triggered when the request Intent returns with a result.
	 */
	@Override
	public void handleResult(int resultCode, Intent data) {

		// Nothing to do here!
	}
	
	private Dialog getSendEmailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		LayoutInflater li = parent.getLayoutInflater();	
		View v = li.inflate(R.layout.dialog_gallery, null);
		builder.setView(v);
	           
		builder.setTitle("Choose images to send");
		builder.setCancelable(true);	            
		
		GridView g = (GridView) v.findViewById(R.id.gvSelectImage);
		final CheckableLocalImageAdapter adapter = new CheckableLocalImageAdapter(parent, imageDir);
		g.setAdapter(adapter);		
		
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty checked list also produces an email with no attachments.
				List<File> files = adapter.getCheckedImages();
				startSendEmailActivity(files);
				dialog.dismiss();
			}
		};
		builder.setPositiveButton(android.R.string.ok, okListener);
		
		// Just a cancel button
		builder.setNegativeButton(android.R.string.cancel, AndroidCommon.getSimpleCancelListener());
		
		return builder.create();	
	}
		
	/**
	 * Shows a yes/no prompt about cc-ing the configured address, then builds and sends the email.
	 * Attachments are passed through unchanged to the two-argument overload.
	 */
	private void startSendEmailActivity(final List<File> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage("Send a copy of your email to Example Corp?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSendEmailActivity(files, true);
			}
		});
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startSendEmailActivity(files, false);				
				
			}
		});

		Dialog d = builder.create();
		d.show();
	}
		
	private void startSendEmailActivity(List<File> files, boolean ccGrdc) {
		// ACTION_SEND_MULTIPLE with the message/rfc822 type is used even with zero or one
		// attachment, so the chooser only offers apps that accept that combination.
		Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
		i.setType("message/rfc822");
		
		// CC the configured address
		if (ccGrdc) {
			// The cc address comes from the email_cc string resource.
			String[] carbonCopyRecipients = new String[] {parent.getString(R.string.email_cc)};
			i.putExtra(Intent.EXTRA_CC, carbonCopyRecipients);
		}
		
		i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		
		if (files != null && !files.isEmpty()) {
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			
			for (File f : files) {
				Uri u = Uri.fromFile(f);
				attachments.add(u);
			}
			
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		}
		
		Log.i(TAG, "Starting send email activity");		
		
		parent.startActivity(Intent.createChooser(i, "Send email..."));		
	}
	
	
}
