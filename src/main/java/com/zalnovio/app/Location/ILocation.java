package com.zalnovio.app.Location;

import android.location.Location;

/**
 * The device location.
 */
public interface ILocation {

	/**
	 * Starts a location request and returns the last location known, or null.
	 */
	Location getCurrentLocation();
}
