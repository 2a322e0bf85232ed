package com.zalnovio.app.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;

import java.util.HashMap;
import java.util.Random;

/**
 * The Class NotificationHandler.
 */
public class NotificationHandler {    
    
    public static final String ACTION = "gotNotification";
    public static final String KEY_NOTIFICATION_ACTIONS = "notificationActions";
    /**
	 * This constants is used for passing the server push action.
	 * It's used for RichPush button actions.
	 */
    public static final String RichPushButtonActionsMainKey = "richPushButtonActionsMainKey";
    
    /**
	 * The Constant IsSimplePush is used for passing
	 * if this push it Simple push or Rich push.
	 */
    public static final String IsSimplePush = "isSimplePush";
    
    /** The Constant NOTIF_ID. */
    public static final int NOTIF_ID = 0;
    
	/**
	 * This map is static, but it is rebuilt for each rich push that has images.
	 */
	private static HashMap<String, Bitmap> mRichPushBitmapsHashMap = null;
	
    private static NotificationHandler instance = null;
    
    private Activity mainActivity;

	/**
	 * Instantiates a new notification handler.
	 */
	protected NotificationHandler() {
		
	}
	
    /**
     * Not synchronized; callers are expected to use it from one thread at a time.
     */
    public static NotificationHandler getInstance() {
    	
	    if (instance == null) {
	    	 
	    	instance = new NotificationHandler();
	    }
	    
	    return instance;
	}
        
    
    //Removes a notification from the notification center
    public void removeNotificationFromNotificationCenter(Context context, String tag, int id) {
    	
    	NotificationManager notifMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Cancels by both tag and id, so it must match how the notification was posted.
    	notifMgr.cancel(tag, id);
    	   	 
    }
    
    //When the main activity is set the push is broadcast to be shown as a dialog, otherwise a notification is posted
    public void handlePush(Context context, Object pushObject) {
	
		// With no activity registered, the push becomes a system notification; otherwise it is
		// broadcast and shown as a dialog.
		if(mainActivity == null) {
	        PackageManager pckManager = context.getPackageManager();
	        ApplicationInfo appInfo = context.getApplicationInfo();        
	        String appName = (String) pckManager.getApplicationLabel(appInfo); 
	        
	        // The icon is looked up by name at runtime; 0 is returned if no drawable is named
	        // "icon".
	        int icon = context.getResources().getIdentifier("drawable/icon", null, context.getPackageName());
	        if(pushObject.getClass() == SimplePushObj.class) {        	
	        	NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	        	SimplePushObj simplePushObj = (SimplePushObj)pushObject;
	            Intent intent = new Intent(context, ConduitFragAct.class);                   
	            // Uses the fixed request code NOTIF_ID and FLAG_UPDATE_CURRENT, so a new simple
	            // push replaces the pending intent from the previous one.
	            PendingIntent pending = PendingIntent.getActivity(context, NOTIF_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	            
	        	Notification notification = new NotificationCompat.Builder(context)
			        .setSmallIcon(icon)
	                .setContentTitle(appName)
	                .setContentText(simplePushObj.getMessage())
	                .setWhen(System.currentTimeMillis())
	                .setTicker(simplePushObj.getMessage())
	                .setContentIntent(pending)
	                .build();
	        	        
	        	notification.defaults |= Notification.DEFAULT_SOUND;
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	            
	            // The same id 0 is used for both kinds of push, so each new notification replaces
	            // the one before it.
	            manager.notify(NOTIF_ID, notification);
	            
	        } else if(pushObject.getClass() == RichPushObj.class) {
	        	
	        	// handlePush is only reached after getPushDataObj() has been checked as non-null.
	        	RichPushObj.InitialObj initialObj = ((RichPushObj)pushObject).getPushDataObj().getInitialObj();
	            Intent intent = null;
	            PendingIntent pending = null;
	            boolean isLeftImageDefined = false;
	            boolean isBigStyleImageDefined = false;
	            
	            intent = new Intent(context, ConduitFragAct.class);
	            
	            if(initialObj != null) {
	                try {
	                    // The builder is kept in a field because the image callbacks finish
	                    // building it later.
	                    richNotificationBuilder = new NotificationCompat.Builder(context);
	                    // 1. need to set 4 params
	                    // 1.1 appIconId
	                    richNotificationBuilder.setSmallIcon(icon);

	                    // 1.2 title
	                    richNotificationBuilder.setContentTitle(initialObj.getTitle());
	                    // 1.3 text
	                    richNotificationBuilder.setContentText(initialObj.getText());
	                    // 1.4 when
	                    richNotificationBuilder.setWhen(System.currentTimeMillis());                    
	                    // 1.5 ticker
	                    richNotificationBuilder.setTicker(initialObj.getTitle());
	                    
	                    if(initialObj.getRichPushActions() != null && initialObj.getRichPushActions().size() > 0) {
	                    	intent.setAction(RichPushButtonActionsMainKey);
	                    	intent.putExtra(KEY_NOTIFICATION_ACTIONS, initialObj.getRichPushActions());
	                    }
	                    // A time-seeded random request code keeps this pending intent from
	                    // being merged with earlier ones. Without actions it just opens the app.
	                    pending = PendingIntent.getActivity(context, new Random(System.currentTimeMillis()).nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	                    richNotificationBuilder.setContentIntent(pending);
	                    
	                    if(initialObj.getImageUrl() != null && initialObj.getImageUrl().length() > 0) {
	                    	isBigStyleImageDefined = true;
	                    }
	                    
	                    if(initialObj.getIconUrl() != null && initialObj.getIconUrl().length() > 0) {
	                    	isLeftImageDefined = true;
	                    }
	                    
	                    // With images, posting waits for the downloads to finish; without them, it
	                    // happens straight away.
	                    if(isBigStyleImageDefined || isLeftImageDefined) {
	                        //Getting the images
	                    	getImagesForRichPush(context, initialObj, isBigStyleImageDefined, isLeftImageDefined);
	                    } else {
	                    	// No downloads: flags left up by an earlier push must not add its images.
	                    	isRichPushleftImageDownLoaded = false;
	                    	isRichPushBigStyleImageDownLoaded = false;
	                    	continueToGenerateRichPushNotif(context, initialObj);
	                    }
	                    
	                } catch(Exception e) {
	                    Utils.Log.e("NotificationHandler", "Error while building Rich notification:", e);
	                }
	            }
	        }

		} else {
			//ask the main activity to display the notification dialog
			boolean isSimplePush = pushObject.getClass() == SimplePushObj.class;
			displayNotificationFragmentDialog(context, isSimplePush);			
		}
               
        
    }
    
    /** The rich notification builder. */
    NotificationCompat.Builder richNotificationBuilder;
    
    /**
     * This boolean is set to true after the background rich push left image download is finished.
     */
    boolean isRichPushleftImageDownLoaded= false;
    
    /**
     * This boolean is set to true after the background rich push big style image download is finished.
     */
    boolean isRichPushBigStyleImageDownLoaded= false;
    
    /**
     * This boolean is set to true after the background rich push all images download is finished.
     */
    boolean isAllRichPushImagesDownLoaded = false;

    /**
     * This method continue to generate rich push notification 
     * after all the images download is finished.
     * If no images were needed, it will be immediately called.
     *
     * @param context the context 
     * @param initialObj the initial object
     */
	private void continueToGenerateRichPushNotif(Context context, RichPushObj.InitialObj initialObj) {
		Intent intent;
		PendingIntent pending;

		if(isRichPushleftImageDownLoaded) {
			// If a download fails, its flag stays false and that image is left out.
			Bitmap leftImage = mRichPushBitmapsHashMap.get(initialObj.getIconUrl());
			richNotificationBuilder.setLargeIcon(leftImage);
		}

		if(isRichPushBigStyleImageDownLoaded) {
			// The big picture takes priority, and the long text is only used when there is no
			// picture.
			richNotificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(mRichPushBitmapsHashMap.get(initialObj.getImageUrl())));
		} else {
			//If we don't have big style image we will attempt to set longtext
			if(initialObj.getLongText()!= null && initialObj.getLongText().length() > 0) {
				richNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(initialObj.getLongText()));
			}
		}

		if(initialObj.getRichPushButtons() != null && initialObj.getRichPushButtons().size() > 0) {
			Random rand = new Random(System.currentTimeMillis());
			for(RichPushObj.RichPushButton richPushButton : initialObj.getRichPushButtons()) {
				intent = new Intent(context, ConduitFragAct.class);                               
				if(richPushButton.getRichPushActions() != null) {
					intent.setAction(RichPushButtonActionsMainKey);
					intent.putParcelableArrayListExtra(KEY_NOTIFICATION_ACTIONS, richPushButton.getRichPushActions());
				}
				// Each button gets its own random request code so its actions extra is not
				// overwritten by another button's.
				pending = PendingIntent.getActivity(context, rand.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
				// The button's icon url is used as a drawable name; if no drawable matches, the
				// icon id is 0.
				int icon = context.getResources().getIdentifier("drawable/" + richPushButton.getIconUrl(), null, context.getPackageName());

				String title = "";
				if(richPushButton.getTitle()!= null && richPushButton.getTitle().length() > 0) {
					title = richPushButton.getTitle();
				}

				richNotificationBuilder.addAction(icon, title, pending);
			}                                	
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = richNotificationBuilder.build();

		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;	

		manager.notify(NOTIF_ID, notification);
		// The simple object saved by GCMIntentService is no longer needed once the rich
		// notification is posted.
		PreferencesWrapper.removeValue("simple_push_obj_key", true);
		((DownloadRichNotificationService)context).stopSelf();
	}
    
    /**
     * This method handles downloading the rich push leftImage and the big style image.
     * @param context
     * @param initialObj
     * @param isBigStyleImageDefined
     * @param isLeftImageDefined
     */
	private void getImagesForRichPush(Context context, RichPushObj.InitialObj initialObj,
			boolean isBigStyleImageDefined, boolean isLeftImageDefined) {
		
		//1. clean & assign all globals and params
		isRichPushleftImageDownLoaded = false;
		isRichPushBigStyleImageDownLoaded = false;
		isAllRichPushImagesDownLoaded = false;
		// All state is reset here because the handler is a shared singleton and this push may
		// follow an earlier one.
		mRichPushBitmapsHashMap = new HashMap<String, Bitmap>();
		
		//2. fire the first image download
		if(isLeftImageDefined) {
			//left image first
			downloadRichPushLeftImage(context, initialObj, isBigStyleImageDefined);
		} else {
			//big style image first
			if(isBigStyleImageDefined) {
				downloadRichPushBigStyleImage(context, initialObj);
			} else {
				//notification without images
				continueToGenerateRichPushNotif(context, initialObj);
			}
		}
	}
	
	/**
	 * This method presents the Android Query downloads the rich push left image file
	 * and and setting the reference in the bitmaps array,
	 * the boolean isRichPushleftImageDownLoaded is
	 * set to true.
	 *
	 * @param context the context
	 * @param isBigStyleImageDefined if big style image is defined
	 */
	private void downloadRichPushLeftImage(final Context context, final RichPushObj.InitialObj initialObj, final boolean isBigStyleImageDefined) {
		
        AQuery aq = new AQuery(context); 
        String imgUrl = "";

        //downloadIcon
        if(initialObj.getIconUrl() != null) {
            imgUrl = initialObj.getIconUrl();
        }
        
        //icon
        ImageView icon = new ImageView(context);
        aq = aq.id(icon);
        BitmapAjaxCallback bmpCallBack = new BitmapAjaxCallback() {
            public void callback(final String url, ImageView iv, Bitmap bm, AjaxStatus status){
                
            	if(bm != null)	{
            		// The bitmap is stored under the URL from the callback, and later looked up
            		// with getIconUrl(); these must be the same string.
            		mRichPushBitmapsHashMap.put(url, bm);	            	

            		//flag up
            		isRichPushleftImageDownLoaded = true;
            	} else {
            		// Failure does not stop the chain; the notification is still posted, just
            		// without this image.
            		isRichPushleftImageDownLoaded = false;
            	}
            	
            	
            	//step on
            	//1. continue for big style
            	if(isBigStyleImageDefined) {
            		//big style image transform
            		downloadRichPushBigStyleImage(context, initialObj);
            	} else {
            		//2. continue with notification composition
            		continueToGenerateRichPushNotif(context, initialObj);
            	}


            }
        };
        // Both cache flags are false, so the image is fetched fresh each time; 0,0 means no target
        // width and no fallback.
        aq.image(imgUrl, false, false, 0, 0, bmpCallBack);
	}


	/**
	 * This method presents the Android Query downloads the rich push big style image file
	 * and and setting the reference in the bitmaps array,
	 * the boolean isRichPushBigStyleImageDownLoaded is
	 * set to true.
	 *
	 * @param context the context
	 * @param initialObj the initial object
	 */
	private void downloadRichPushBigStyleImage(final Context context, final RichPushObj.InitialObj initialObj) {
        AQuery aq = new AQuery(context); 
        String imgUrl = "";

        //downloadIcon
        if(initialObj.getImageUrl() != null) {
            imgUrl = initialObj.getImageUrl();
        }
        
        //icon
        ImageView icon = new ImageView(context);
        aq = aq.id(icon);
        BitmapAjaxCallback bmpCallBack = new BitmapAjaxCallback() {
            public void callback(final String url, ImageView iv, Bitmap bm, AjaxStatus status){
                
            	if(bm != null)	{
            		// The bitmap is stored under the URL from the callback, which must match
            		// getImageUrl() for the lookup to find it.
            		mRichPushBitmapsHashMap.put(url, bm);	            		

            		//flag up
            		isRichPushBigStyleImageDownLoaded = true;
            	} else {
            		isRichPushBigStyleImageDownLoaded = false;
            	}
                
            	//step on
            	//continue with notification composition
            	continueToGenerateRichPushNotif(context, initialObj);

            }
        };
        aq.image(imgUrl, false, false, 0, 0, bmpCallBack);
	}
	
	/**
	 * This method call if it's found that there is a push indication.
	 * Analytics indication will be send to server. 
	 */
	public void sendPushIndicationToAnalyticsIfHaveAny() {
		// Whatever message id was last stored is sent, so if this is called more than once the
		// same id is reported each time.
		String simplePushMessageId = PreferencesWrapper.getStringValue("messageId"); 
		if(simplePushMessageId != null && simplePushMessageId.length() > 0) {
			IAnalytics sender = Injector.getInstance().inject(IAnalytics.class);
			// Recorded as a push-received action.
			sender.addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder().action(IAnalytics.AnalyticsAction.Action_Push_Received).pushMessageId(simplePushMessageId).build());
		}
	}

	/**
	 * sets the main activity of the application, used for push notifications dialogs that needs to be displayed on UI. 
	 * @param _mainActivity the main activity.
	 */
	public void setMainActivity(Activity _mainActivity) {
		// Setting this to null brings back the system-notification path, so it should be cleared
		// when the activity goes away.
		this.mainActivity = _mainActivity;
		
	}
	
	private void displayNotificationFragmentDialog(Context context, boolean isSimplePush) {
		Intent i = new Intent();
		i.setAction(NotificationHandler.ACTION);
		// The package is limited to this app so the broadcast only reaches this app's receiver,
		// which shows the dialog.
		i.setPackage(context.getPackageName());
		i.putExtra(NotificationHandler.IsSimplePush, isSimplePush);
		context.sendBroadcast(i);		
		
	}
}
