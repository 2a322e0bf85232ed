package com.zalnovio.app.Location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.zalnovio.app.Utils;

/**
 * ILocation over the platform LocationManager: asks the best enabled provider for a single update,
 * which refreshes that provider's last known location. Without a location permission it does nothing.
 */
public class LocationManagerImpl implements ILocation, LocationListener {

	private static final String TAG = "LocationManagerImpl";

	private final Context mContext;

	public LocationManagerImpl(Context context) {
		mContext = context;
	}

	@Override
	public Location getCurrentLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// true restricts the choice to enabled providers. With none enabled the provider is null
		// and null is returned.
		String provider = manager.getBestProvider(new Criteria(), true);
		try {
			if (provider != null) {
				// The update goes to onLocationChanged on the main looper, which ignores it. It
				// only refreshes the last known location, so this call may still return an older
				// value or null.
				manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
				return manager.getLastKnownLocation(provider);
			}
		} catch (SecurityException e) {
			Utils.Log.e(TAG, "Location not allowed", e);
		}
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}
