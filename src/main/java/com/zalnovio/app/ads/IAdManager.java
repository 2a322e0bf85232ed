package com.zalnovio.app.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import org.json.JSONObject;

/**
 * Shows the banner ads set by the app definition, following the activity's life cycle.
 */
public interface IAdManager {

	/**
	 * Must be set before start; a start without a delegate shows nothing.
	 */
	void setAdsDelegate(ManagerDelegate delegate);

	/**
	 * @return the banner height in pixels, 0 when ads are off
	 */
	int getAdsHeight();

	void onConfigurationChanged(Configuration newConfig);

	void start();

	void pause();

	void stop();

	void onPageChanged(String pageType);

	/**
	 * ams is the app definition; its "ads" object holds enabled and bannerHeight in dp.
	 */
	void setData(JSONObject ams);

	/**
	 * The screen that hosts the banner.
	 */
	interface ManagerDelegate {

		Activity getActivityContext();

		/**
		 * Shows the banner; called on the UI thread.
		 */
		void displayBannerAd(View bannerView);
	}
}
