package com.zalnovio.app.fragments;

/**
 * Told of each result of the data it listens to: the result type (1 for success) and the request
 * type (AppManager.PAGE_ACTIONS_*).
 */
public interface DataObserver {
	/**
	 * Also called for failed results, so check resultType before reading the data.
	 */
	public void onDataChanged(int resultType, int requestType);
}
