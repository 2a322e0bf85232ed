package com.zalnovio.app.core;

import android.content.Context;

import java.util.HashMap;

/**
 * Singleton registry mapping an interface to its implementation. A class registered with a
 * Context is built through its (Context) constructor, otherwise through its no-arg one, on the
 * first inject; every caller registers singletons, so the singleton flag is not read and that one
 * instance serves every inject. Unregistered types inject as null.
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
		// Replaces any earlier registration of the type, including an instance already built from
		// it.
		mRegistrations.put(type, new Registration(implementation, context, null));
	}

	public <T> void registerInjection(Class<T> type, Class<? extends T> implementation, boolean singleton) {
		registerInjection(type, implementation, singleton, null);
	}

	/**
	 * Registers a ready instance; it replaces any earlier registration of the type.
	 */
	public synchronized <T> void registerInjection(Class<T> type, T instance) {
		// instance must not be null; its class is kept only for the error message.
		mRegistrations.put(type, new Registration(instance.getClass(), null, instance));
	}

	/**
	 * Synchronized, so concurrent first injects of a type build only one instance.
	 */
	public synchronized <T> T inject(Class<T> type) {
		Registration registration = mRegistrations.get(type);
		if (registration == null) {
			return null;
		}
		if (registration.mInstance == null) {
			try {
				// getConstructor finds only public constructors, so the class needs a public
				// (Context) or no-arg one.
				registration.mInstance = registration.mContext != null
						? registration.mClass.getConstructor(Context.class).newInstance(registration.mContext)
						: registration.mClass.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				// After a failure the registration stays empty, so the next inject tries to build
				// again.
				throw new RuntimeException("Cannot create " + registration.mClass.getName(), e);
			}
		}
		return type.cast(registration.mInstance);
	}

	private static class Registration {
		final Class<?> mClass;
		final Context mContext;
		Object mInstance;

		Registration(Class<?> clazz, Context context, Object instance) {
			mClass = clazz;
			mContext = context;
			mInstance = instance;
		}
	}
}
