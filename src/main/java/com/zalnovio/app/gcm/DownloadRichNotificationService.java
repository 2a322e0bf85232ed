package com.zalnovio.app.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.UrlGenerator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class DownloadRichNotificationService is a service which is used to download the rich notification data
 * and after the download is finished the application will fire a push notification.
 */
public class DownloadRichNotificationService extends Service {
	
	/**
	 * Key for the application ID.
	 */
	public static final String Key_AppID = "appId";


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// An empty stored template means no rich data is fetched, and the service stops.
		String url =PreferencesWrapper.getStringValue("NOTIFICATIONDATA_PUSHDATA_GET", "");
		if (url.length() > 0) {

			String backlessAppId = getString(R.string.app_id);
			// The id arrives as an extra set by GCMIntentService; a blank id or blank app id skips
			// the download.
			String messageId = intent.getStringExtra("messageId");

			if (!Utils.Strings.isBlankString(messageId) && !Utils.Strings.isBlankString(backlessAppId)) {                                    	
				url = populateLink(url, messageId, backlessAppId);
				// only if the link could be generated
				if (url != null) {
					// The download's callback carries on from here.
					getRichNotificationData(url);
					return Service.START_NOT_STICKY;
				}                                   
			} 
		}
		stopSelf();
		// Not sticky, so the system will not restart the service with a null intent after killing
		// it, which matters because onStartCommand reads the intent without a null check.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * This method generates the link from the initial link, the message id and the app id.
	 *
	 * @param initialLink the initial link
	 * @param messageId the message id
	 * @param appId the appId
	 * @return generated link, or null if it couldn't be generated
	 */
	private String populateLink(String initialLink, String messageId, String appId) {
		// Stays null when building the parameters throws, and the caller then skips the download.
		String url = null;
		JSONObject params = new JSONObject();
		try {
			/* set params for replace */
			params.put("messageId", messageId);
			params.put("appId", appId);
			/* generate new link */
			UrlGenerator.getInstance().addDefaultParams(new JSONObject());
			// The messageId and appId values are passed to generateUrl together with the stored
			// template.
			url = UrlGenerator.getInstance().generateUrl(initialLink, params);
		} catch (JSONException e) {
			Utils.Log.e("DownloadRichNotificationService", "failed to generate rich push app", e);
		}

		return url;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {		

		return null;
	}

	/**
	 * This method created an AjaxCallback for getting the rich notification data
	 * from the server.
	 *
	 * @param url The GET URL
	 */
	private void getRichNotificationData(String url){

		AQuery aq = new AQuery(this);

		// Runs when the GET completes; a null JSON result, or one without push data, shows no
		// notification for that message and stops the service.
		AjaxCallback<JSONObject> cb =new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String url, JSONObject jobj, AjaxStatus status) {

				if(jobj!=null)
				{
					Utils.Log.d("", jobj.toString());
					// The object is rebuilt from the JSON text so that it can be handled the same
					// way as the copy later read back from preferences.
					RichPushObj richPushObject = RichPushObj.richPushObjFromJsonStr(jobj.toString());
					if(richPushObject!=null){
						// The raw JSON is stored before handlePush because the dialog fragment
						// reads it back from "rich_push_obj_Key" rather than getting the object
						// directly.
						if(richPushObject.getPushDataObj() != null) {
							// save the json to the shared pref
							PreferencesWrapper.saveString("rich_push_obj_Key", jobj.toString(), true);
							// The service itself is passed as the context;
							// continueToGenerateRichPushNotif casts the context back to this class
							// to stop it.
							NotificationHandler.getInstance().handlePush(DownloadRichNotificationService.this, richPushObject);
							return;
						}
					}
				}else {
					Utils.Log.d("DownloadRichNotificationService", "Rich push data object return null");
				}
				stopSelf();
			}
		}; 

		aq.ajax(url, JSONObject.class, cb);
	}
}
