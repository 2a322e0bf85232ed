package com.zalnovio.app.core;

import android.content.Context;

import java.util.HashMap;

/**
 * Singleton registry mapping an interface to its implementation. A class registered with a
 * Context is built through its (Context) constructor, otherwise through its no-arg one, on the
 * first inject (each inject when not a singleton). Unregistered types inject as null.
 */
public class Injector {

	private static Injector sInstance;

	private final HashMap<Class<?>, Registration> mRegistrations = new HashMap<Class<?>, Registration>();

	public static synchronized Injector getInstance() {
		if (sInstance == null) {
			sInstance = new Injector();
		}
		return sInstance;
	}

	public synchronized <T> void registerInjection(Class<T> type, Class<? extends T> implementation, boolean singleton, Context context) {
		mRegistrations.put(type, new Registration(implementation, singleton, context, null));
	}

	public <T> void registerInjection(Class<T> type, Class<? extends T> implementation, boolean singleton) {
		registerInjection(type, implementation, singleton, null);
	}

	/**
	 * Registers a ready instance; it replaces any earlier registration of the type.
	 */
	public synchronized <T> void registerInjection(Class<T> type, T instance) {
		mRegistrations.put(type, new Registration(instance.getClass(), true, null, instance));
	}

	public synchronized <T> T inject(Class<T> type) {
		Registration registration = mRegistrations.get(type);
		if (registration == null) {
			return null;
		}
		if (registration.mInstance != null) {
			return type.cast(registration.mInstance);
		}
		Object instance;
		try {
			instance = registration.mContext != null
					? registration.mClass.getConstructor(Context.class).newInstance(registration.mContext)
					: registration.mClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + registration.mClass.getName(), e);
		}
		if (registration.mSingleton) {
			registration.mInstance = instance;
		}
		return type.cast(instance);
	}

	private static class Registration {
		final Class<?> mClass;
		final boolean mSingleton;
		final Context mContext;
		Object mInstance;

		Registration(Class<?> clazz, boolean singleton, Context context, Object instance) {
			mClass = clazz;
			mSingleton = singleton;
			mContext = context;
			mInstance = instance;
		}
	}
}
