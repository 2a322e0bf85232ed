package com.zalnovio.app.Location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.zalnovio.app.Utils;

/**
 * ILocation over the platform LocationManager: the newest last known location of the enabled
 * providers, refreshed by a single update. Without a location permission it does nothing.
 */
public class LocationManagerImpl implements ILocation, LocationListener {

	private static final String TAG = "LocationManagerImpl";

	private final Context mContext;
	private volatile Location mLastLocation;

	public LocationManagerImpl(Context context) {
		mContext = context;
	}

	@Override
	public Location getCurrentLocation() {
		if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return mLastLocation;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime())) {
					mLastLocation = location;
				}
			}
			String provider = manager.getBestProvider(new Criteria(), true);
			if (provider != null) {
				manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Utils.Log.e(TAG, "Location not allowed", e);
		}
		return mLastLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
	}
}
