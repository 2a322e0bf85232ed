package com.zalnovio.app;

/**
 * Singleton holding the build environment (R.integer.environment) and what it allows.
 * 0 production; 1 development: downloads go to external storage and mock data is allowed;
 * 2 development that also replaces the custom colours with the mock ones.
 */
public class EnvironmentSettings {

	public static final int ENV_PRODUCTION = 0;
	public static final int ENV_MOCK_COLORS = 2;

	private static EnvironmentSettings sInstance;

	private int mEnvironment = ENV_PRODUCTION;

	public static synchronized EnvironmentSettings getInstance() {
		if (sInstance == null) {
			sInstance = new EnvironmentSettings();
		}
		return sInstance;
	}

	public void setEnvironment(int environment) {
		mEnvironment = environment;
	}

	public boolean shouldSaveToStorage() {
		// Any value other than 0, both 1 and 2, counts as development.
		return mEnvironment != ENV_PRODUCTION;
	}

	public boolean allowMock() {
		return mEnvironment != ENV_PRODUCTION;
	}

	public boolean overrideColors() {
		// Only 2 replaces the colours; 1 keeps the custom ones.
		return mEnvironment == ENV_MOCK_COLORS;
	}
}
