package com.zalnovio.app.gcm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.ArrayList;

public class NotificationDialogFragment extends DialogFragment {
	
	private static final String TAG = "NotificationDialogFragment";

	WebView notificationWebView;
	
	boolean isSimplePush = true;

	public static NotificationDialogFragment newInstance(boolean isSimplePush) {
		NotificationDialogFragment f = new NotificationDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("isSimplePush", isSimplePush);
		f.setArguments(args);
		return f;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = null;
		
		// Defaults to a simple push when the argument is missing.
		isSimplePush = getArguments().getBoolean("isSimplePush", true);

		if(isSimplePush) {
			String objectStr = PreferencesWrapper.getStringValue("simple_push_obj_key", "");
			// The content is read back from preferences rather than from the arguments, so it must
			// be saved before this fragment is shown.
			SimplePushObj simplePushObj = SimplePushObj.jsonStringToObj(objectStr);

			if(simplePushObj != null) {
				String newNotif = "New Notification";
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(simplePushObj.getMessage()).setTitle(newNotif);
				builder.setNegativeButton("Thanks!",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder.create();
				// Only the button or a back press closes it, so one of the listeners below always
				// clears the stored data.
				dialog.setCanceledOnTouchOutside(false);
				// The fragment itself is the listener, so onCancel and onDismiss below handle the
				// cleanup.
				dialog.setOnCancelListener(this);
				dialog.setOnDismissListener(this);
			}
		} else {
			String objectStr = PreferencesWrapper.getStringValue("rich_push_obj_Key", "");
			RichPushObj richPushObject = RichPushObj.richPushObjFromJsonStr(objectStr);
			if(richPushObject != null) {
				if(richPushObject.getPushDataObj() != null) {
					RichPushObj.InAppObj inappObj = richPushObject.getPushDataObj().getInAppObj();
					if(inappObj != null) {
						//Create the in-app dialog if we have an InAppObj
						View view = getActivity().getLayoutInflater().inflate(R.layout.notification_webview, null);
						notificationWebView = (WebView)view.findViewById(R.id.notificationWebView);
						AlertDialog.Builder builderInApp = new  AlertDialog.Builder(getActivity());
						
						builderInApp.setView(view);							
						builderInApp.setTitle(inappObj.getTitle());
						try{
							if(inappObj.getHtml()!= null && inappObj.getHtml().length()> 0) {
								String html = inappObj.getHtml();
								String mimetype = "text/html";
								String encoding = "utf-8";                            	
								// JavaScript is enabled for the server-supplied HTML; the null
								// base URL gives that page no origin of its own.
								notificationWebView.getSettings().setJavaScriptEnabled(true);
								notificationWebView.loadDataWithBaseURL(null, html, mimetype, encoding, null);
							}
							//Creating buttons
							if(inappObj.getRichPushButtons() != null && inappObj.getRichPushButtons().size()>0){
								//Postive Button
								if(inappObj.getRichPushButtons().size()>0) {            								
									// Buttons map by position: the first is positive, the second
									// negative, the third neutral, and any more are ignored.
									final RichPushObj.RichPushButton positiveButton = inappObj.getRichPushButtons().get(0);
									builderInApp.setPositiveButton(positiveButton.getTitle(), new DialogInterface.OnClickListener() {

										@Override		
										public void onClick(DialogInterface dialog, int which) {
											ArrayList<RichPushObj.RichPushAction> buttonActions = positiveButton.getRichPushActions();  
											broadcastNotificationsActions(buttonActions);
										}
									});
								}
								//Negative Button 
								if(inappObj.getRichPushButtons().size()>1) {
									final RichPushObj.RichPushButton negativeButton = inappObj.getRichPushButtons().get(1);
									builderInApp.setNegativeButton(negativeButton.getTitle(), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											ArrayList<RichPushObj.RichPushAction> buttonActions = negativeButton.getRichPushActions();
											broadcastNotificationsActions(buttonActions);
										}
									});
								}
								//neutral(middle) button
								if(inappObj.getRichPushButtons().size()>2) {
									final RichPushObj.RichPushButton neutralButton = inappObj.getRichPushButtons().get(2);
									builderInApp.setNeutralButton(neutralButton.getTitle(), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ArrayList<RichPushObj.RichPushAction> buttonActions = neutralButton.getRichPushActions();
                            				broadcastNotificationsActions(buttonActions);
											
										}
									});
								}
							}
						} catch(Exception e) {
							// A failure while loading the page or adding buttons is logged, and
							// the dialog is still created with whatever was set before the
							// failure.
							Utils.Log.e(TAG, "InApp dialogFragment from rich push create error", e);
						}
						
						dialog = builderInApp.create();
						dialog.setCanceledOnTouchOutside(false);
						dialog.setOnCancelListener(this);
						dialog.setOnDismissListener(this);
					}
				}
			}

		}
		if(dialog == null) {
			// Nothing stored, or a rich push without in-app content: no dialog is shown, and the
			// stored push is cleared so that the next resume does not show it again.
			setShowsDialog(false);
			removeAllPushObjectsFromSharedPref();
		}
		return dialog;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Both cancel and dismiss clear the data, so cleanup can run twice; removing keys that are
		// already gone has no further effect. A dismissal while not resumed comes from a rotation or
		// a removal of this fragment, not from the user: the data stays for the next dialog.
		super.onDismiss(dialog);
		
		//remove push data from SharedPref
		if(isResumed()) {
			removeAllPushObjectsFromSharedPref();
		}
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);

		//remove push data from SharedPref
		removeAllPushObjectsFromSharedPref();
	}

	private void removeAllPushObjectsFromSharedPref() {

		//remove all push data from SharedPref
		PreferencesWrapper.removeValue("simple_push_obj_key", false);
		PreferencesWrapper.removeValue("rich_push_obj_Key", false);
		// Both removals pass false, and this single commit writes them together.
		PreferencesWrapper.commit();			
	}

	/**
	 * This method just broadcasts the list of push actions to the
	 * receiver.
	 * @param richPushActions The array of push actions.
	 */
	private void broadcastNotificationsActions(ArrayList<RichPushObj.RichPushAction> richPushActions) {
		Intent i = new Intent();
		i.setAction(NotificationHandler.KEY_NOTIFICATION_ACTIONS);
		// The package is limited to this app so other apps do not receive the button actions.
		i.setPackage(getActivity().getPackageName());
		i.putParcelableArrayListExtra(NotificationHandler.KEY_NOTIFICATION_ACTIONS, richPushActions);
		getActivity().sendBroadcast(i);

	}

}
