package com.zalnovio.app.core.services;

/**
 * Receives the outcome of an asynchronous call.
 */
public interface CallBack<T> {

	/**
	 * Called with the result when the call succeeds.
	 */
	public void success(T result);

	/**
	 * Called instead of success, with a message of what went wrong.
	 */
	public void fail(String errorMsg);
}
