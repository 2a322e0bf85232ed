package com.zalnovio.app.core.network.cache;

import android.content.Context;

/**
 * ICacheManager kept in shared preferences; nothing reads from the cache yet, so it holds nothing.
 */
public class SharedPreferencesCacheManager implements ICacheManager {

	/**
	 * The Injector builds it through this (Context) constructor; the context is not kept.
	 */
	public SharedPreferencesCacheManager(Context context) {
	}
}
