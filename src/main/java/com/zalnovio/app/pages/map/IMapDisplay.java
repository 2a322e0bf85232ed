package com.zalnovio.app.pages.map;

import java.util.ArrayList;

import android.app.Activity;

/**
 * Shows map markers. showMap returns a support Fragment when the map is embedded, else null
 * (shown elsewhere, e.g. in a maps app).
 */
public interface IMapDisplay {

	/**
	 * The external display opens a single marker directly and lists any other count in the given
	 * order.
	 */
	Object showMap(Activity activity, String pageTitle, ArrayList<MapMarker> markers);

	/** A point on the map; title and address may be null. */
	public static class MapMarker {

		/**
		 * Latitude comes first in the geo: point that MapFactory builds.
		 */
		private final double mLatitude;
		private final double mLongitude;
		private final String mTitle;
		private final String mAddress;

		/**
		 * Fields are final, so a marker never changes after it is made.
		 */
		public MapMarker(double latitude, double longitude, String title, String address) {
			mLatitude = latitude;
			mLongitude = longitude;
			mTitle = title;
			mAddress = address;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAddress() {
			return mAddress;
		}
	}
}
