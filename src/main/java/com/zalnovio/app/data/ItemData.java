package com.zalnovio.app.data;

import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.fragments.DataObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

/**
 * The data of one tab (or one request) of a page: the web layer's results for it arrive through
 * PagesManager, which keeps the result's CallbackContext here and tells the listeners.
 */
public abstract class ItemData {

	/**
	 * Transient, as are the next two fields, so Gson neither fills nor writes them. They hold
	 * runtime state, not page JSON.
	 */
	private transient CallbackContext mCallbackContext;
	private transient long mInitialDataRequestedTime;
	/**
	 * Copy-on-write, so a listener may add or remove listeners from onDataChanged while onResult
	 * is still looping over them.
	 */
	private transient List<DataObserver> mListeners = new CopyOnWriteArrayList<DataObserver>();

	public abstract int getSize();

	/**
	 * The index runs from 0 to getSize() - 1.
	 */
	public abstract Object getItem(int index);

	/**
	 * Takes a successful result's data, for the request type (AppManager.PAGE_ACTIONS_*) that
	 * asked for it.
	 */
	protected abstract void setData(JSONObject data, int requestType);

	/**
	 * Called by PagesManager for each result: keeps the data of a successful one, then tells the
	 * listeners, also when the result failed.
	 */
	public void onResult(JSONObject data, int resultType, int requestType) {
		// A failed result, or one without data, keeps the data already held. The listeners below
		// are still told, so they can show the failure.
		if (resultType == AppManager.RESULT_TYPE_SUCCESS && data != null) {
			setData(data, requestType);
		}
		for (DataObserver listener : mListeners) {
			listener.onDataChanged(resultType, requestType);
		}
	}

	/**
	 * How many results one request of this data gets.
	 */
	public int getNumberOfResultsNeeded() {
		return 1;
	}

	public boolean isRefreshNeeded() {
		return false;
	}

	public CallbackContext getCallbackContext() {
		return mCallbackContext;
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		mCallbackContext = callbackContext;
	}

	public long getInitialDataRequestedTime() {
		return mInitialDataRequestedTime;
	}

	public void setInitialDataRequestedTime(long time) {
		mInitialDataRequestedTime = time;
	}

	public void addListener(DataObserver listener) {
		mListeners.add(listener);
	}

	public void removeListener(DataObserver listener) {
		mListeners.remove(listener);
	}
}
