/*
 * Native pages call the request methods with an ItemData, and each call takes a fresh token from
 * newToken, which records that ItemData and the request type under the token before the call goes
 * on to the ContentGetter. The web layer answers through getPageResult or getItemsResult. Both go
 * to onResult, which finds the token's entry, counts the result, and removes the entry once the
 * ItemData's needed count is reached. Every request kind draws from one counter, guarded by the
 * manager's lock. The request methods call mContentGetter directly, so setContentGetter must come
 * first.
 */
package com.zalnovio.app;

import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.ItemData;

import java.util.HashMap;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

/**
 * Sends the native pages' data requests to the web layer through the ContentGetter, each with a
 * token, and hands each result to the ItemData that its token belongs to.
 */
public class PagesManager {

	/**
	 * The web layer side of the requests (AppManager).
	 */
	public interface ContentGetter {
		public void selectPage(String pageId, int tabIndex, int tokenId);

		public void requestPageInitialData(String pageId, int tabIndex, int tokenId);

		public void refreshPageTab(int tokenId, CallbackContext callbackContext);

		public void getNextItems(int tokenId, CallbackContext callbackContext);

		public void openNewPage(int tokenId, CallbackContext callbackContext, String link);

		public void getPageSubData(int tokenId, CallbackContext callbackContext, String dataId);

		public void genericRequest(int tokenId, CallbackContext callbackContext, JSONObject data, int requestType);

		public void reportUsage(String pageId, String label);
	}

	/**
	 * What a pending token maps to: the ItemData that receives the results, the request type
	 * passed back with each result, and how many results have arrived so far.
	 */
	private static class Request {
		private final ItemData mItemData;
		private final int mRequestType;
		/**
		 * Raised in onResult under the manager's lock and compared with getNumberOfResultsNeeded.
		 */
		private int mResults;

		private Request(ItemData itemData, int requestType) {
			mItemData = itemData;
			mRequestType = requestType;
		}
	}

	private static PagesManager sInstance;

	private ContentGetter mContentGetter;
	private final HashMap<Integer, Request> mRequests = new HashMap<Integer, Request>();
	/**
	 * Starts at 1 and only grows, so tokens given out in one process do not repeat.
	 */
	private int mNextToken = 1;

	public static synchronized PagesManager getInstance() {
		if (sInstance == null) {
			sInstance = new PagesManager();
		}
		return sInstance;
	}

	public void setContentGetter(ContentGetter contentGetter) {
		mContentGetter = contentGetter;
	}

	/**
	 * A null itemData still gets a token but no entry, so onResult drops its results. For example,
	 * a first call with an ItemData returns 1 and stores it; a next call with null returns 2 and
	 * stores nothing.
	 */
	private synchronized int newToken(ItemData itemData, int requestType) {
		int token = mNextToken++;
		if (itemData != null) {
			mRequests.put(token, new Request(itemData, requestType));
		}
		return token;
	}

	public void selectPage(int tabIndex, String pageId, ItemData itemData) {
		mContentGetter.selectPage(pageId, tabIndex, newToken(itemData, AppManager.PAGE_ACTIONS_SELECT_PAGE));
	}

	public void requestPageInitialData(int tabIndex, String pageId, ItemData itemData) {
		mContentGetter.requestPageInitialData(pageId, tabIndex, newToken(itemData, AppManager.PAGE_ACTIONS_REQUEST_PAGE_DATA));
	}

	public void refreshPageTab(CallbackContext callbackContext, ItemData itemData) {
		mContentGetter.refreshPageTab(newToken(itemData, AppManager.PAGE_ACTIONS_REFRESH_PAGE), callbackContext);
	}

	public void getNextItems(CallbackContext callbackContext, ItemData itemData) {
		mContentGetter.getNextItems(newToken(itemData, AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS), callbackContext);
	}

	public void openNewPage(ItemData itemData, String link) {
		// Reads the callback context from itemData, so a null itemData cannot be passed here as it
		// can to the first four request methods.
		mContentGetter.openNewPage(newToken(itemData, AppManager.PAGE_ACTIONS_OPEN_NEW_PAGE), itemData.getCallbackContext(), link);
	}

	public void getPageSubData(ItemData itemData, String dataId) {
		mContentGetter.getPageSubData(newToken(itemData, AppManager.PAGE_ACTIONS_GET_SUB_DATA), itemData.getCallbackContext(), dataId);
	}

	public void genericRequest(ItemData itemData, int requestType, JSONObject data) {
		mContentGetter.genericRequest(newToken(itemData, requestType), itemData.getCallbackContext(), data, requestType);
	}

	public void reportUsage(String pageId, String label) {
		mContentGetter.reportUsage(pageId, label);
	}

	public void getPageResult(int token, CallbackContext callbackContext, JSONObject data, int resultType) {
		onResult(token, callbackContext, data, resultType);
	}

	public void getItemsResult(int token, CallbackContext callbackContext, JSONObject data, int resultType) {
		onResult(token, callbackContext, data, resultType);
	}

	/**
	 * A token stays until its ItemData has had all the results that one request of it gets; a
	 * result for an unknown token is dropped.
	 */
	private void onResult(int token, CallbackContext callbackContext, JSONObject data, int resultType) {
		Request request;
		synchronized (this) {
			request = mRequests.get(token);
			if (request == null) {
				return;
			}
			// With an ItemData that needs 2 results, the first result sets mResults to 1 and the
			// entry stays. The second sets it to 2 and removes the entry, so later results for
			// that token are dropped. A needed count of 0 removes the entry at the first result.
			if (++request.mResults >= request.mItemData.getNumberOfResultsNeeded()) {
				mRequests.remove(token);
			}
		}
		// Runs outside the lock, and gives the ItemData this result's callback context before
		// onResult so it can answer through that context.
		request.mItemData.setCallbackContext(callbackContext);
		request.mItemData.onResult(data, resultType, request.mRequestType);
	}
}
