package com.zalnovio.app.data;

import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.pages.BaseCmsPageController;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A list of items (one feed or tab), filled by its subclass's parseData. The list is one instance
 * for the data's whole life, since adapters wrap it.
 */
public class BaseListData extends ItemData {

	/**
	 * The key of a result's data that says more items follow it; without it the list is at its end.
	 */
	private static final String KEY_HAS_MORE = "hasMore";

	private String title;
	/**
	 * transient fields are left out when the data is serialized; only title is kept.
	 */
	private transient ArrayList<Object> mItems = new ArrayList<Object>();
	/**
	 * True until a result says more items follow, so a list without data asks for no more.
	 */
	private transient boolean mIsEOF = true;
	private transient long mLastViewed;

	/**
	 * Parses a result's data for the request type; the base reads whether more items follow.
	 * Subclasses return the parsed items, or null where the data holds none.
	 */
	protected ArrayList<?> parseData(JSONObject data, int requestType) {
		if (data != null) {
			// Data without "hasMore" marks the end. A null data leaves the flag as it was.
			mIsEOF = !data.optBoolean(KEY_HAS_MORE, false);
		}
		return null;
	}

	/**
	 * Next items are appended; any other result replaces the items.
	 */
	@Override
	protected void setData(JSONObject data, int requestType) {
		ArrayList<?> items = parseData(data, requestType);
		// A null from parseData keeps the current items, even on a refresh.
		if (items != null) {
			// Locked on the list itself, so readers synchronizing on getItems() see it whole.
			synchronized (mItems) {
				// A refresh with 10 items leaves 10; next items with 10 more make 20.
				if (requestType != AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS) {
					mItems.clear();
				}
				mItems.addAll(items);
			}
		}
	}

	public ArrayList<?> getItems() {
		return mItems;
	}

	@Override
	public int getSize() {
		return mItems.size();
	}

	@Override
	public Object getItem(int index) {
		return mItems.get(index);
	}

	public boolean isEOF() {
		return mIsEOF;
	}

	public String getTitle() {
		return title;
	}

	public void setLastViewed(long time) {
		mLastViewed = time;
	}

	/**
	 * A list last viewed longer ago than a tab's data stays fresh needs a refresh.
	 */
	@Override
	public boolean isRefreshNeeded() {
		// mLastViewed is 0 until set, so a list never marked viewed always needs a refresh.
		return System.currentTimeMillis() - mLastViewed > BaseCmsPageController.THIRTY_SECONDS_IN_MILLISEC;
	}
}
