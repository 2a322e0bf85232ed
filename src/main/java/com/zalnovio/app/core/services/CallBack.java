package com.zalnovio.app.core.services;

/**
 * Result of an asynchronous request: success with the answer (may be null), or fail with a
 * message.
 */
public interface CallBack<T> {

	void success(T data);

	void fail(String msg);
}
