/*
 * Sets up process-wide state once in onCreate, before any activity runs. In order, onCreate sets
 * the environment, initializes preferences and device settings, runs migration with the app
 * version, and initializes Utils. It then registers implementations with Injector, picks the
 * download folder, stores the app id, and starts AppEngine. The order matters: a later step reads
 * the environment, and IAppData must be registered before it is injected to receive the app id.
 */
package com.zalnovio.app;

import android.app.Application;
import android.os.Environment;

import com.zalnovio.app.Analytics.AnalyticsImpl;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Location.LocationManagerImpl;
import com.zalnovio.app.ads.AdManagerImpl;
import com.zalnovio.app.ads.IAdManager;
import com.zalnovio.app.core.DownloadTask;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.MigrationManager;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.network.cache.ICacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.IServiceMap;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.core.services.ServiceMapImpl;
import com.zalnovio.app.core.services.ServicesImpl;
import com.zalnovio.app.data.AppDataImpl;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.INavigationProvider;
import com.zalnovio.app.data.NavigationProviderImpl;
import com.zalnovio.app.data.initialization.AppEngine;

import java.io.File;

public class ConduitApplication extends Application {
	
    /**
     * Stored on the Application object, so it lasts as long as the process; it is null until
     * setAudioResumeActivityClass is called.
     */
    private Class<?> mAudioResumeActivityClass;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must come first, because shouldSaveToStorage below reads the environment from the same
		// singleton.
		EnvironmentSettings.getInstance().setEnvironment(getResources().getInteger(R.integer.environment));
        PreferencesWrapper.init(this);
        DeviceSettings.init(this);
        
        // Runs after preferences and device settings are initialized, and receives the app version
        // string from resources.
        MigrationManager.migrate(this, getString(R.string.app_version));
       
        Utils.init(this);
        
        //initialize injection and singletons
        Injector.getInstance().registerInjection(ILocation.class, LocationManagerImpl.class, true, this);
        // Location is the only service injected before the rest are registered, so the location
        // request starts as early as possible.
        Injector.getInstance().inject(ILocation.class).getCurrentLocation();
        Injector.getInstance().registerInjection(IAppData.class, AppDataImpl.class, true, this);
        Injector.getInstance().registerInjection(ICacheManager.class, SharedPreferencesCacheManager.class, true, this);
        Injector.getInstance().registerInjection(IServiceMap.class, ServiceMapImpl.class, true, this);
        Injector.getInstance().registerInjection(IServices.class, ServicesImpl.class, true, this); 
        // Unlike the other registrations, this one passes no context.
        Injector.getInstance().registerInjection(IAdManager.class, AdManagerImpl.class, true); 
        Injector.getInstance().registerInjection(INavigationProvider.class, NavigationProviderImpl.class, true, this);
        Injector.getInstance().registerInjection(IAnalytics.class, AnalyticsImpl.class, true, this);        
        
        File folder = null;
        // If saving to storage, files go to a folder named after the app under external storage;
        // otherwise they go to the app's private cache directory.
        if (EnvironmentSettings.getInstance().shouldSaveToStorage()) {
            String downloadBase = "/" + getString(R.string.app_name);
            File externalFolder = Environment.getExternalStorageDirectory();
            folder = new File(externalFolder, downloadBase);
            if (!folder.exists()) {
                // mkdir creates only the last path segment.
                folder.mkdir();
            }
        } 
        else {
            folder = getCacheDir();
        }
        // Set before AppEngine starts, so its work can use the chosen folder.
        DownloadTask.setDownloadFolder(folder);
        
        Injector.getInstance().inject(IAppData.class).setAppId(getString(R.string.app_id));
        
        initialAppEngine();
    }
	
    /**
     * Protected, so a subclass can change how the engine starts. It passes the application
     * context, app version and service map URL from resources.
     */
    protected void initialAppEngine() {
        AppEngine.getInstance().initialAppEngine(getApplicationContext(), getString(R.string.app_version), getString(R.string.servicemap_url));
	}
    
    public void setAudioResumeActivityClass(Class<?> activityClass) {
        mAudioResumeActivityClass = activityClass;
    }
    
    public Class<?> getAudioResumeActivityClass() {
        return mAudioResumeActivityClass;
    }

}
