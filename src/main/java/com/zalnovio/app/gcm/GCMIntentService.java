package com.zalnovio.app.gcm;

import android.content.Context;
import android.content.Intent;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * <p>
 * This class is responsible for handling push notifications, the push
 * notifications are received always and the evaluate which push action
 * ti needs to do. The supported push types are RICH and SIMPLE, both
 * result in push notifications for the end user.
 * </p>
 * 
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	
	/** The intent extra data constant. */
	public static final String IS_EXTRA_DATA = "is_extra";
	
	/** The in message key. */
	public static final String MSG_KEY = "message";
	
	/** The id key. */
	public static final String ID_KEY = "id";


	/**
	 * Instantiates a new gCM intent service.
	 */
	public GCMIntentService()
	{
		super("IntentService");
	}

	/**
	 * Instantiates a new gCM intent service.
	 *
	 * @param senderId the sender id
	 */
	public GCMIntentService(String senderId)
	{

		super(senderId);

	}


	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onError(Context context, String errorId) {
		/* Nothing to do */
	}


	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {

		try {
			boolean isPushEnabled =  PreferencesWrapper.getBooleanValue("set_push_notification", true);       

			if(isPushEnabled){
				String message = intent.getStringExtra(MSG_KEY);
				String id = intent.getStringExtra(ID_KEY);
				// A missing or empty id becomes "0", so messages without ids share one stored
				// message id.
				if(id == null || id.length() == 0) {
					id = "0";
				}
				// The extra is a string flag; only "true", in any letter case, marks a rich push.
				String isExtras = intent.getStringExtra(IS_EXTRA_DATA) != null ? intent.getStringExtra(IS_EXTRA_DATA):"false";
				boolean isRichPush = isExtras.equalsIgnoreCase("true");

				// A message with no text is dropped, even when it is marked as rich.
				if(message != null){
					SimplePushObj simplePushObj = new SimplePushObj(id, message, isRichPush, false);
					// The simple object is saved for rich pushes too; the rich path removes it
					// again after posting its notification.
					PreferencesWrapper.saveString("simple_push_obj_key", simplePushObj.toJSONString(), false);
					// This id is read later by sendPushIndicationToAnalyticsIfHaveAny for the
					// analytics record.
					PreferencesWrapper.saveString("messageId",id , true);

					if(isRichPush) {
						// Rich content needs a network fetch, so it goes to a separate service
						// instead of being shown straight away.
						Intent service = new Intent(context, DownloadRichNotificationService.class);
						service.putExtra("messageId", id);
						context.startService(service);
						Utils.Log.d("", "Rice Push Service Started" );
					} else {
						NotificationHandler.getInstance().handlePush(this, simplePushObj);
					}
				}
			}
		} catch(Exception e) {
			// Any failure is logged and swallowed, so one bad message cannot stop later messages
			// from being handled.
			Utils.Log.e("GCMIntentService", "exception on onMessage message", e);
		}


	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		/* Nothing to do */
	}



	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String regId) {
		/* Nothing to do */
	}

}
