package com.zalnovio.app.data.initialization;

import android.content.Context;

import com.zalnovio.app.Analytics.AnalyticsBuilderObject;
import com.zalnovio.app.Analytics.IAnalytics;
import com.zalnovio.app.core.Injector;

/**
 * Reports the user's login to the app (each time the app data is loaded) as an analytics record.
 */
public class ReportUserLogin {

	private static final String LOGIN_DATA = "login";

	private static ReportUserLogin sInstance;

	public static synchronized ReportUserLogin getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ReportUserLogin();
		}
		return sInstance;
	}

	/**
	 * Each call adds a new record (category Nav, action Unknown, data "login"); repeated calls add
	 * repeated records.
	 */
	public void notifyLogin() {
		Injector.getInstance().inject(IAnalytics.class).addGlobalAnalyticsRecord(new AnalyticsBuilderObject.Builder()
				.category(IAnalytics.AnalyticsCategory.Category_Nav)
				.action(IAnalytics.AnalyticsAction.Action_Unknown)
				.data(LOGIN_DATA)
				.build());
	}
}
