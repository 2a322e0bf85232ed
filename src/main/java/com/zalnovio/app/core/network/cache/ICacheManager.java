package com.zalnovio.app.core.network.cache;

/**
 * Cache of network answers; registered with the Injector, no member is used yet.
 */
public interface ICacheManager {
}
