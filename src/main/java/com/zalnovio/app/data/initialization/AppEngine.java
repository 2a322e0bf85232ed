/*
 * Loads the app's definition from remote services in a fixed chain (service map, then the app
 * data, then the style template and the translations side by side) and builds the running app from
 * the results before telling observers. Two gates decide when a stage starts. Whichever of
 * loadServiceMapFinished and setAppId finishes second starts the app-data request. Whichever of
 * colorFinished and translationFinished arrives second calls createApp. Each stage records its
 * state in an int flag. A failure marks the flag as failed, raises the one-shot changed flag and
 * notifies observers, and startRetryProcess reruns only the stages whose flags read failed.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.EnvironmentSettings;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.Utils;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.UrlGenerator;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.layout.LayoutParser;
import com.facebook.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This engine is the engine which loads all the application data from the servers.
 * it manages the execution of the AMS_APP, AMS_APP_STYLE and AMS_TRANSLATION services
 * 
 */
public class AppEngine {

	/**
	 * Keys given to IServices.executeService to pick the remote service. The product value is sent
	 * as the "product" parameter of the translation request.
	 */
	private static final String AMS_APP_STYLE_KEY = "AMS_APP_STYLE_GET";
	private static final String AMS_GET_KEY = "AMS_APP_GET";
	private static final String AMS_TRANSLATION_KEY = "AMS_TRANSLATION_GET";
	private static final String AMS_TRANSLATION_PRODUCT = "mobile.client,mobile.localeFormat";
	
	private static final String TAG = "AppEngine";
	
	/**
	 * Stage states shared by the four flags below. Int fields start at 0, so before any work every
	 * stage reads as SERVICE_RUNNING.
	 */
	private static final int SERVICE_RUNNING = 0;
	private static final int SERVICE_FINISHED = 1;
	private static final int SERVICE_FAILED = 2;
	
	/**
	 * Action codes for notifyObservers: 0 calls updateFinishUploadData and 1 calls
	 * appLoadingFailed on each observer.
	 */
	private static final int ACTION_FINISHED_UPLOAD_DATA = 0;
	private static final int ACTION_ERROR_LOADING = 1;
	
	/**
	 * The "data" object from AMS_APP_GET. loadTemplate, loadTranslation, createApp and
	 * startRetryProcess all read it, so it must be set before any of them runs.
	 */
	private JSONObject mAms;
	private JSONObject mTemplateJson;
	private JSONObject mLocalizationJson;	
	private String mAppId;
	private String mAppVersion;
	
	/**
	 * Stage flags. serviceMapLoaded is also set to failed when the app-data request or createApp
	 * fails, so a retry restarts from the service map.
	 */
	private int colorServiceFlag;
	private int serviceMapLoaded;
	private int setAppIdFinished;	
	private int translationServiceFlag;
	
	private boolean mWebPlatformFinishedLoading;
	private boolean mShouldLoadWebView;
	
	private String mServiceMapUrl;
	private Context mContext;
	
	/**
	 * One-shot gate for notifyObservers, which does nothing unless this is true and clears it.
	 * Every notifying site therefore sets it just before the call.
	 */
	private boolean changed;	
	/**
	 * Guards the observer list and the changed check. It is a separate lock from the engine's own
	 * monitor used by the synchronized methods.
	 */
	private final Object MUTEX = new Object();
	private List<AppEngineObserver> mObservers;	
	private static AppEngine instance;
	
	/**
	 * Returns a singleton instance of the engine
	 *  
	 * @return a singleton instance of the engine
	 */
	public static AppEngine getInstance() {
		// The first call creates the shared engine and later calls return it. Objects made through
		// the public constructor do not share its state.
		if (instance == null) {
			instance = new AppEngine();
		}
		return instance;
	}
			
	/**
	 * Creates a new instance of the engine
	 */
	public AppEngine() {		
	}
	
	/**
	 * Initialized the engine
	 * 
	 * @param context The application context
	 * @param appVersion The application version
	 * @param serviceMapUrl The url of the service map
	 */
	public void initialAppEngine(final Context context, String appVersion, String serviceMapUrl) {
		// Must run before registerObserver, because the observer list is created here. Calling it
		// again replaces the list and drops any registered observers.
		mContext = context;
		mAppVersion = appVersion;
		mServiceMapUrl = serviceMapUrl;		
		mObservers = new ArrayList<AppEngineObserver>();
		mWebPlatformFinishedLoading = false;
		mShouldLoadWebView = false;
		// The service map is requested on a new thread so the caller is not blocked.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				loadServiceMap();				
			}
		}).start();
	}	
		
	/**
	 * Start the service load processing ( service map >> ams_app >> ams_app_style && ams_app_translation )
	 */
	private void loadServiceMap() {
		serviceMapLoaded = SERVICE_RUNNING;
		// The returned map itself is not used here; success only moves the gate forward.
		Injector.getInstance().inject(IServiceMap.class).getServiceMap(mServiceMapUrl, new CallBack<JSONObject>() {
			@Override
			public void success(JSONObject data) {
				loadServiceMapFinished();				
			}
			
			@Override
			public void fail(String msg) {
				// Marking the map as failed lets startRetryProcess restart from this stage.
				serviceMapLoaded = SERVICE_FAILED;
				changed = true;
				notifyObservers(ACTION_ERROR_LOADING);				
				Utils.Log.e(TAG, "Error while trying to load the service map");
			}
			
		});		
	}
	
	/**
	 * After the service map where loaded ( synchronized call )
	 */
	public synchronized void loadServiceMapFinished() {
		// Synchronized with setAppId, so exactly one of the two sees the other already finished.
		// For example, if setAppId ran first while the map was still running, this call is the one
		// that starts loadAMS.
		serviceMapLoaded = SERVICE_FINISHED;
		
		if(setAppIdFinished == SERVICE_FINISHED) {
			loadAMS();
		}		
	}	
	
	/**
	 * Resets the current application id.
	 */
	public void resetAppId() {
		// Not synchronized. A service map that completes after this reset will not load the app
		// data until setAppId is called again.
		setAppIdFinished = SERVICE_RUNNING;
	}

	/**
	 * Sets the application id which the engine will try to load
	 * 
	 * @param appId The id of the application the engine will try to load
	 */
	public synchronized void setAppId(String appId) {
		mAppId = appId;
		// These values go to UrlGenerator as default parameters. The UDID is added only if one was
		// stored in preferences earlier.
		JSONObject defaultParams = new JSONObject();
		try {
			defaultParams.put("appId", mAppId);
			defaultParams.put("appVersion", mAppVersion);
			String udid = PreferencesWrapper.getStringValue("device_udid", null);
			if(udid != null) {
				defaultParams.put("UDID", udid);
			}
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Json Put Error");
		}		
		Utils.setApplicationVersion(mAppVersion);
		UrlGenerator.getInstance().addDefaultParams(defaultParams);
		
		setAppIdFinished = SERVICE_FINISHED;
		// If the map is still running, loadServiceMapFinished starts loadAMS later. If the map
		// already failed, the error is reported again, since it was sent before the caller could
		// register.
		if(serviceMapLoaded == SERVICE_FINISHED) {
			loadAMS();
		} else if(serviceMapLoaded == SERVICE_FAILED) {
			// The service map failed before the caller's observer was registered: report it now.
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		}
	}
	
	/**
	 * Loads the ams application data
	 */
	private void loadAMS() {
		// The app-data request is built and issued on its own thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject params = new JSONObject();
				
				try {
					params.put("appId", mAppId);
					params.put("deviceType", DeviceSettings.getDeviceType());
					params.put("appVersion", mAppVersion);
				} catch (JSONException e) {
					Utils.Log.e(TAG, "Error while trying to put params for AMS service");				
				}
				
				try {
					// The start time is taken before the request so that success can report the
					// first-load time to analytics.
					final long startTime = System.currentTimeMillis();
					Injector.getInstance().inject(IServices.class).executeService(AMS_GET_KEY, params, new CallBack<JSONObject>() {
						@Override
						public void success(JSONObject data) {
							Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(
							        new AnalyticsBuilderObject.Builder()
							        		.category(IAnalytics.AnalyticsCategory.Category_Nav)
							        		.action(IAnalytics.AnalyticsAction.Action_FirstLoad)
							        		.loadingTime(System.currentTimeMillis() - startTime)
							        		.build());
							if (data != null) {
								mAms = data.optJSONObject("data");
								
								// Both flags are reset to running before the two requests start.
								// This makes colorFinished and translationFinished wait for each
								// other in this round, even when one finishes at once.
								if(mAms != null) {									
									colorServiceFlag = SERVICE_RUNNING;
									translationServiceFlag = SERVICE_RUNNING;
									
									loadTemplate(mAms);			
									loadTranslation(mAms);
												
								} else {
									// App data without a "data" object counts as a service map
									// failure, so a retry restarts the whole chain.
									serviceMapLoaded = SERVICE_FAILED;
									changed = true;
									notifyObservers(ACTION_ERROR_LOADING);
								}								
							}
						}
						
						@Override
						public void fail(String msg) {
							Utils.Log.e(TAG, "Error while trying to load the AMS");
							serviceMapLoaded = SERVICE_FAILED;
							changed = true;
							notifyObservers(ACTION_ERROR_LOADING);							
						}
					}, null, 1, null);

				} catch (Exception e) {
					Utils.Log.e(TAG, "Error while trying to execute AMS_APP_GET service", e);
					serviceMapLoaded = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);	
				} 
			}
		}).start();
	}
	
	/**
	 * Loads the application template style
	 * @param data The input json object which contains the template id
	 */
	private void loadTemplate(JSONObject data) {
		// The template comes from layout.template in the app data.
		JSONObject templateObject = data.optJSONObject("layout").optJSONObject("template");
		String templateId = templateObject.optString("styleTemplateId");
		
		// A blank styleTemplateId means the template embedded in the app data is used as it is. No
		// request is made, and the color stage finishes at once.
		if(Utils.Strings.isBlankString(templateId)) {
			mTemplateJson = templateObject;
			colorFinished();
			return;
		}
		
		JSONObject params = new JSONObject();
		try {
			params.put("styleTemplateId", templateId);
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Error while trying to put params for AMS service");				
		}
		
		try {
			Injector.getInstance().inject(IServices.class).executeService(AMS_APP_STYLE_KEY, params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject data) {
					if(data != null) {
						mTemplateJson = data.optJSONObject("data");
						colorFinished();
					} else {
						// A style failure is kept on colorServiceFlag only, so a retry reissues
						// just this request and not the whole chain.
						colorServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}
				
				@Override
				public void fail(String msg) {
					Utils.Log.e(TAG, "Failed to execute service AMS_APP_STYLE_GET");
					colorServiceFlag = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);
				}
			}, null, 1, null);
		} catch (Exception e) {
			Utils.Log.e(TAG, "Error while trying to execute AMS_APP_STYLE_GET service");
			e.printStackTrace();
			colorServiceFlag = SERVICE_FAILED;
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		} 				
	}
	
	/**
	 * Loads the application localized strings
	 * 
	 * @param data The input json object which contains phone culture
	 */
	private void loadTranslation(JSONObject data) {	
		// The culture for the translation request comes from meta.culture in the app data.
		String culture = data.optJSONObject("meta").optString("culture");
		JSONObject params = new JSONObject();
		try {
			params.put("product", AMS_TRANSLATION_PRODUCT);
			params.put("culture", culture);
			params.put("deviceType", DeviceSettings.getDeviceType());
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Error while trying to put params for AMS_TRANSLATION service");				
		}
		
		try {
			Injector.getInstance().inject(IServices.class).executeService(AMS_TRANSLATION_KEY, params, new CallBack<JSONObject>() {
				@Override
				public void success(JSONObject data) {
					if(data != null) {
						mLocalizationJson = data.optJSONObject("data");
						translationFinished();
					} else {
						// A translation failure is kept on translationServiceFlag only, so a retry
						// reissues just this request.
						translationServiceFlag = SERVICE_FAILED;
						changed = true;
						notifyObservers(ACTION_ERROR_LOADING);
					}
				}
				
				@Override
				public void fail(String msg) {
					Utils.Log.e(TAG, "Failed to execute service " + AMS_TRANSLATION_KEY);
					translationServiceFlag = SERVICE_FAILED;
					changed = true;
					notifyObservers(ACTION_ERROR_LOADING);
				}
			}, null, 1, null);
		} catch (Exception e) {
			Utils.Log.e(TAG, "Error while trying to execute " + AMS_TRANSLATION_KEY +" service", e);
			translationServiceFlag = SERVICE_FAILED;
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		}
	}

	/**
	 * Creates the all application data from the loaded data (color, localization, ams)
	 * 
	 * @throws JSONException
	 */
	private void createApp() throws JSONException {
		// getJSONObject and getJSONArray throw JSONException when a key is missing. Missing
		// settings, overrideServices, layout or colorTheme therefore make createAppOrReportFailure
		// report a loading error. The opt calls treat absent parts as optional.
		JSONObject appSettings = mAms.getJSONObject("settings");
		JSONObject socialObject = mAms.optJSONObject("social");
		
		String facebookAppId = null;
		if(socialObject != null) {
			JSONObject facebookObject = socialObject.optJSONObject("facebook");
			if(facebookObject != null) {
				
				// The stored access token is seeded from settings.fbAccessToken only when none is
				// saved yet.
				String accessToken = PreferencesWrapper.getStringValue("access_token", null);
				if (accessToken == null) {
					PreferencesWrapper.saveString("access_token", ParseUtils.getStringValueNotNull(appSettings, "fbAccessToken"), false);
				}
				
				facebookAppId = ParseUtils.getStringValueNotNull(facebookObject, "appId");
				PreferencesWrapper.saveString("facebook_app_id", facebookAppId, false);
				PreferencesWrapper.commit();			
			}
		}
		
		
		// The first-install event is sent only when a non-blank Facebook app id exists, and then
		// the flag is cleared. A launch without an id leaves the flag set, so a later launch that
		// has an id still sends the event.
		if(PreferencesWrapper.getBooleanValue("isFirstTimeInstall", true) && !Utils.Strings.isBlankString(facebookAppId)) {
			sendFacebookAdsEvent(facebookAppId);			
			PreferencesWrapper.saveBoolean("isFirstTimeInstall", false, true);			
		}
		
		JSONArray overrideServicesArray = appSettings.getJSONArray("overrideServices");
		Injector.getInstance().inject(IServices.class).setOverrideServices(overrideServicesArray);	
		
		// The translations are loaded before overrideTranslation is applied on top of them.
		LocalizationManager.getInstance().setLocalizationData(mLocalizationJson);
		
		JSONObject overrideTranslation = appSettings.optJSONObject("overrideTranslation");
		LocalizationManager.getInstance().overrideTranslation(overrideTranslation);
		
		JSONObject layoutObject = mAms.getJSONObject("layout");
		
		JSONObject colors = layoutObject.getJSONObject("colorTheme");
		// The loaded template is filled with the theme colors and then parsed into appliers keyed
		// by an outer key and an inner key.
		JSONObject template = ColorsEngine.replaceTemplateWithColors(mTemplateJson, colors);
		
		HashMap<String,HashMap<String, LayoutApplier.ColorApplier>> colorAppliers = LayoutParser.parse(template);
		if(colors != null) {
			HashMap<String,HashMap<String, LayoutApplier.ColorApplier>> customColorAppliers = null;
			JSONObject customColors = colors.optJSONObject("layout");
			// When mocking is allowed and color override is on, the fixed mock colors replace any
			// custom colors sent by the server.
			if(EnvironmentSettings.getInstance().allowMock() && EnvironmentSettings.getInstance().overrideColors()) {
				customColors = buildMockCustomColors();
			}
			if(customColors != null) {
				customColorAppliers = LayoutParser.parse(ColorsEngine.replaceTemplateWithColors(customColors, colors));
			}
			
			if(customColorAppliers != null) {
				// Custom appliers are merged into the base ones. An outer key missing from the
				// base is added whole, and inner entries with the same key are overwritten. For
				// example, base {a:{x,y}} merged with custom {a:{y2}, b:{z}} gives {a:{x,y2},
				// b:{z}}.
				for(String key :customColorAppliers.keySet()) {					
					HashMap<String, LayoutApplier.ColorApplier> appliersMap = colorAppliers.get(key);					
					HashMap<String, LayoutApplier.ColorApplier> customAppliersMap = customColorAppliers.get(key);								
					
					if(appliersMap == null) {
						colorAppliers.put(key, customAppliersMap);
					} else {
						for(String innerKey : customAppliersMap.keySet()) {
							appliersMap.put(innerKey, customAppliersMap.get(innerKey));
						}						
					}					
				}
			}
		}
		
		LayoutApplier.getInstance().setColorAppliersMap(colorAppliers);
		
		// globalAppId is added to the URL default parameters next to the values set in setAppId.
		final String globalAppId = mAms.optString("globalAppId");
		JSONObject defaultParams = new JSONObject();
		defaultParams.put("globalAppId", globalAppId);
		UrlGenerator.getInstance().addDefaultParams(defaultParams);		
		
		if(EnvironmentSettings.getInstance().allowMock()) {	
			mAms.optJSONArray("pages");
		}

		Utils.Log.i(TAG, "Setting application data");
		
		// The app data is handed to navigation, app data and ads before observers learn that
		// loading finished.
		Injector.getInstance().inject(INavigationProvider.class).setNavigation(mAms.optJSONObject("layout"));
		Injector.getInstance().inject(IAppData.class).setData(mAms);
		
		Injector.getInstance().inject(IAdManager.class).setData(mAms);
		
		// changed must be set before notifyObservers, or the finish notification is dropped.
		changed = true;	
		ReportUserLogin.getInstance(mContext).notifyLogin();
		notifyObservers(ACTION_FINISHED_UPLOAD_DATA);
	}
	
	/**
	 * Fixed custom colors for mock mode. If parsing fails the result is null, and createApp then
	 * treats it as having no custom colors.
	 */
	private JSONObject buildMockCustomColors() {
		String customColorsStr = "{\n" + "\tcontTypeB: {\n" + "\t\trateIcn: {\n"
				+ "\t\t\ttype: \"icon\",\n" + "\t\t\tdata: {\n"
				+ "\t\t\t\tdefault: {\n" + "\t\t\t\t\ttype: \"solid\",\n"
				+ "\t\t\t\t\tcolor: \"#FF00FF00\" \n" + "\t\t\t\t},\n"
				+ "\t\t\t\tselected: {\n" + "\t\t\t\t\ttype: \"solid\",\n"
				+ "\t\t\t\t\tcolor: \"#FFFF0000\"\n" + "\t\t\t\t}\n"
				+ "\t\t\t}\n" + "\t\t}\n" + "\t}\n" + "}";
		JSONObject customColors = null;
		try {
			customColors = new JSONObject(customColorsStr);
		} catch (JSONException e) {
		}
		return customColors;
	}
	
	private JSONObject getPDFReaderPage() {
		String pageStr = "{\n"
				+ "    id: \"f33109e9-f06b-45e5-80e6-ae074525b359\",\n"                                           
				+ "    label: \"QR Reader\",\n"
				+ "    icon: \"http://images.mobile.app-cdn.example/icon/external/?src=http%3A%2F%2Ficons.iconarchive.com%2Ficons%2Fvisualpharm%2Ficons8-metro-style%2F64%2FFile-Types-Pdf-icon.png\",\n"
				+ "    deviceIcon: null,\n"
				+ "    type: \"3f9666a7-3fbb-428d-9149-7622ef126e26\",\n"
				+ "    version: null,\n"
				+ "    minVersion: \"4.3.0.0\",\n"
				+ "    devicesMeta: {\n"
				+ "        layouts: null,\n"
				+ "        layout: null,\n"
				+ "        pageLayout: -1,\n"                        
				+ "        items: [ ]\n"
				+ "    },\n"
				+ "    meta: {\n"
				+ "        layout: null,\n"
				+ "        pageLayout: -1,\n"                        
				+ "        items: [{\n"
				+ "            title: \"QR Reader\",\n"
				+ "            link: \"http://manuals.info.apple.com/MANUALS/1000/MA1595/en_US/ipad_user_guide.pdf\"\n"
				+ "        }]\n"
				+ "    },\n"
				+ "    displayDevices: 0,\n"
				+ "    alias: \"PDF Reader\"\n"
				+ "}";
		
		// Parses a fixed page definition. On a parse error it logs and returns null.
		JSONObject page = null;
		try {
			page = new JSONObject(pageStr);
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Building QRReader page: ", e);
		}
		return page;
	}

	/**
	 * Sends the Facebook app activation event for the given app id.
	 */
	private void sendFacebookAdsEvent(String facebookAppId) {
		AppEventsLogger.activateApp(mContext, facebookAppId);
	}

	/**
	 * Creates the app once both the style and the translation are in. App data that lacks a
	 * required part is a loading error, so a retry starts over.
	 */
	private void createAppOrReportFailure() {
		// Only JSONException is caught. It is reported as a service map failure, so a retry starts
		// over from the map.
		try {
			createApp();
		} catch (JSONException e) {
			Utils.Log.e(TAG, "Error while executing createApp function");
			serviceMapLoaded = SERVICE_FAILED;
			changed = true;
			notifyObservers(ACTION_ERROR_LOADING);
		}
	}

	/**
	 * Occurs when the color finished to load
	 */
	public synchronized void colorFinished() {
		// Synchronized with translationFinished, so the second of the two to arrive builds the
		// app. For example, if the translation is already finished, this call runs createApp.
		colorServiceFlag = SERVICE_FINISHED;
		if(translationServiceFlag == SERVICE_FINISHED) { 			
			createAppOrReportFailure();
		}
	}
	
	/**
	 * Occurs when the translation finished to load
	 */
	public synchronized void translationFinished() {
		// Mirrors colorFinished: whichever stage finishes last triggers createApp.
		translationServiceFlag = SERVICE_FINISHED;
		if(colorServiceFlag == SERVICE_FINISHED) { 			
			createAppOrReportFailure();
		}
	}
	
	/**
	 * Registers an observer for any updates
	 * 
	 * @param obj The observer to register
	 */
	public void registerObserver(AppEngineObserver obj) {
		// A null observer is rejected, and an observer already in the list is not added twice.
		if (obj == null) throw new NullPointerException("Null Observer");
		synchronized (MUTEX) {
			if (!mObservers.contains(obj)) {
				mObservers.add(obj);
			}
		}
	}

	/**
	 * Unregisters an observer
	 * 
	 * @param obj The observer to unregister
	 */
	public void unregisterObserver(AppEngineObserver obj) {
		synchronized (MUTEX) {
			mObservers.remove(obj);
		}
	}
	
	/**
	 * Notifies all the observers for a specified action
	 * 
	 * @param arg The action type notification
	 */
	public void notifyObservers(int arg) {
		List<AppEngineObserver> observersLocal = null;
	    // synchronization is used to make sure any observer registered after
	    // message is received is not notified
	    synchronized (MUTEX) {
	        // If changed is false, this call returns without notifying. When the style and
	        // translation requests both fail, each sets changed first, so observers can get
	        // appLoadingFailed more than once.
	        if (!changed) return;
	        // The list is copied and the lock released before the callbacks run, so observers may
	        // register or unregister from inside a callback.
	        observersLocal = new ArrayList<AppEngineObserver>(this.mObservers);
	        changed = false;
	    }
	    for (AppEngineObserver obj : observersLocal) {
	    	// Codes other than the two actions produce no callback.
	    	switch(arg) {
	    	case ACTION_FINISHED_UPLOAD_DATA:
	    		obj.updateFinishUploadData();
	    		break;
	    	case ACTION_ERROR_LOADING:
	    		obj.appLoadingFailed();
	    		break;	    	
	    	}
	    }
	}
	
	/**
	 * Starts the retry processing, will check which services were failed and retry them
	 */
	public void startRetryProcess() {	    
	    // A failure of the map, the app data or createApp restarts from the service map. Here
	    // loadServiceMap is called on the caller's thread, not on a new one. The app data reloads
	    // only if setAppId is still marked finished.
	    if(serviceMapLoaded == SERVICE_FAILED) {
	    	serviceMapLoaded = SERVICE_RUNNING;
	    	loadServiceMap();
	    }	    
	    else {
	    	// Otherwise only the failed style and translation stages run again, both against the
	    	// app data already loaded. Their finish methods then rebuild the app.
	    	if(colorServiceFlag == SERVICE_FAILED) {	    		
	    		colorServiceFlag = SERVICE_RUNNING;
	    		loadTemplate(mAms);
	    	}
	    	if(translationServiceFlag == SERVICE_FAILED) {
	    		translationServiceFlag = SERVICE_RUNNING;	    		
	    		loadTranslation(mAms);
	    	}
	    }	    
	}
	
	/**
	 * An interface for observer per engine
	 */
	public interface AppEngineObserver {
		/**
		 * Occurs when the loading of the application data finished
		 */
		void updateFinishUploadData();		
		/**
		 * Occurs when some application data failed to load
		 */
		void appLoadingFailed();
	}

	/**
	 * These web view flags are only stored and returned here, and initialAppEngine resets both to
	 * false.
	 */
	public void setWebViewFinishedLoading(boolean isFinished) {
		mWebPlatformFinishedLoading = isFinished;
	}
	
	public void setShouldLoadWebView(boolean shouldLoad) {
		mShouldLoadWebView = shouldLoad;
	}
	
	public boolean getShouldLoadWebView() {
		return mShouldLoadWebView;
	}
	
	public boolean getWebPageFinishedLoading() {
		return mWebPlatformFinishedLoading;
	}

	/**
	 * These getters return the objects as loaded, which are null until their stage has finished.
	 */
	public JSONObject getAms() {
		return mAms;
	}
	
	public JSONObject getLocalization() {
		return mLocalizationJson;
	}
	
	public JSONObject getTemplate() {
		return mTemplateJson;
	}	
	
	public String getAppId() {
		return mAppId;
	}
	
	public String getAppVersion() {
		return mAppVersion;
	}
		
	public String getServiceMapUrl() {
		return mServiceMapUrl;
	}	
}
