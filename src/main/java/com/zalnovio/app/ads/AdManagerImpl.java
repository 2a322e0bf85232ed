package com.zalnovio.app.ads;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The banner here is a stand-in for an ad network: no SDK is used, the banner is a plain "Ad"
 * view. The app definition turns it on with "ads":{"enabled":true,"bannerHeight":50} (dp).
 */
public class AdManagerImpl implements IAdManager {

	private static final int DEFAULT_BANNER_HEIGHT_DP = 50;
	private static final int BANNER_COLOR = 0xFF424242;

	private ManagerDelegate mDelegate;
	/**
	 * volatile because setData writes these on a worker thread while the UI thread reads them.
	 */
	private volatile boolean mEnabled;
	private volatile int mBannerHeightDp;
	private boolean mStarted;
	private View mBanner;

	@Override
	public void setAdsDelegate(ManagerDelegate delegate) {
		mDelegate = delegate;
		// The banner built for an earlier activity stays in that activity's container.
		mBanner = null;
	}

	@Override
	public int getAdsHeight() {
		if (!mEnabled) {
			return 0;
		}
		// The delegate must be set whenever ads are on. Example: 50 dp at density 3.0 gives 150
		// px.
		return Math.round(mBannerHeightDp * mDelegate.getActivityContext().getResources().getDisplayMetrics().density);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The activity hides the ads container on a configuration change: show the banner again.
		if (mStarted) {
			start();
		}
	}

	@Override
	public void start() {
		// Set before the checks, so a later setData or configuration change can still show the
		// banner once ads turn on.
		mStarted = true;
		if (!mEnabled || mDelegate == null) {
			return;
		}
		// One view is reused for every start of the same delegate, until stop or a new delegate
		// clears it.
		if (mBanner == null) {
			TextView banner = new TextView(mDelegate.getActivityContext());
			banner.setText("Ad");
			banner.setGravity(Gravity.CENTER);
			banner.setTextColor(Color.WHITE);
			banner.setBackgroundColor(BANNER_COLOR);
			mBanner = banner;
		}
		mDelegate.displayBannerAd(mBanner);
	}

	@Override
	public void pause() {
		mStarted = false;
	}

	@Override
	public void stop() {
		mStarted = false;
		// Dropping the view makes the next start build a new one.
		mBanner = null;
	}

	@Override
	public void onPageChanged(String pageType) {
		// The same banner shows on every page.
	}

	/**
	 * Reads the "ads" settings; runs on a worker thread, so a started banner is shown from the UI
	 * thread.
	 */
	@Override
	public void setData(JSONObject ams) {
		JSONObject ads = ams.optJSONObject("ads");
		// A missing "ads" object falls back to 50 dp, and ads stay off unless "enabled" is true.
		mBannerHeightDp = ads != null ? ads.optInt("bannerHeight", DEFAULT_BANNER_HEIGHT_DP) : DEFAULT_BANNER_HEIGHT_DP;
		mEnabled = ads != null && ads.optBoolean("enabled");
		// Posted to the main looper because displayBannerAd must run on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mStarted) {
					start();
				}
			}
		});
	}
}
