package com.zalnovio.app;

import android.content.Context;

import com.zalnovio.app.core.PreferencesWrapper;

import java.util.UUID;

/**
 * Device facts sent to the services: the device type and a device id (pref device_udid), made
 * once per install. Needs PreferencesWrapper to be initialized first.
 */
public class DeviceSettings {

	public static final int DEVICE_TYPE_PHONE = 1;
	public static final int DEVICE_TYPE_TABLET = 2;

	private static final String UDID_KEY = "device_udid";

	private static int sDeviceType = DEVICE_TYPE_PHONE;

	public static void init(Context context) {
		// The isMultipane resource decides the type: true gives a tablet.
		sDeviceType = context.getResources().getBoolean(R.bool.isMultipane) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
		// Written only when missing, so the id stays the same across launches. commitNow true
		// writes it at once.
		if (PreferencesWrapper.getStringValue(UDID_KEY) == null) {
			PreferencesWrapper.saveString(UDID_KEY, UUID.randomUUID().toString(), true);
		}
	}

	/**
	 * @return 1 for a phone, 2 for a tablet (sw600dp)
	 */
	public static int getDeviceType() {
		return sDeviceType;
	}
}
