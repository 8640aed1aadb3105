package com.zalnovio.app.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and, while more items can come, shows a pending row after its rows. When
 * the pending row shows, cacheInBackground runs off the UI thread to fetch more, then
 * appendCachedData runs on it; its result (or an exception) says whether to keep appending.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final Context mContext;
	private final ListAdapter mWrapped;
	private final int mPendingResource;
	private View mPendingView;
	private boolean mKeepOnAppending;
	private boolean mIsAppending;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource) {
		this(context, wrapped, pendingResource, true);
	}

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, boolean keepOnAppending) {
		mContext = context;
		mWrapped = wrapped;
		mPendingResource = pendingResource;
		mKeepOnAppending = keepOnAppending;
		// Forwards the wrapped adapter's changes, so the list redraws with this adapter's counts.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Fetches more items; runs off the UI thread.
	 * @return whether still more items can come
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Adds what cacheInBackground fetched; runs on the UI thread.
	 */
	protected abstract void appendCachedData();

	public void stopAppending() {
		setKeepOnAppending(false);
	}

	public void restartAppending() {
		setKeepOnAppending(true);
	}

	private void setKeepOnAppending(boolean keepOnAppending) {
		if (mKeepOnAppending != keepOnAppending) {
			mKeepOnAppending = keepOnAppending;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// The pending row exists only while more can come; e.g. 20 wrapped rows give 21 then, and
		// 20 after.
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	private boolean isPending(int position) {
		return position >= mWrapped.getCount();
	}

	/**
	 * The wrapped adapter's item; null for the pending row.
	 */
	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		// One type more than the wrapped adapter; the pending row reports IGNORE_ITEM_VIEW_TYPE,
		// so the list never recycles it into other rows.
		return mWrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// false, as the pending row is disabled and cannot be clicked.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			mPendingView = LayoutInflater.from(mContext).inflate(mPendingResource, parent, false);
		}
		// getView can run for the pending row many times during a fetch; the flag keeps it to one
		// task at a time.
		if (!mIsAppending) {
			mIsAppending = true;
			new AppendTask().execute();
		}
		return mPendingView;
	}

	private class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return cacheInBackground();
			} catch (Exception e) {
				// A failed fetch stops appending; appendCachedData still runs.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean keepOnAppending) {
			mIsAppending = false;
			// Appended before the flag changes, so the pending row is not dropped before the new
			// rows are in.
			appendCachedData();
			setKeepOnAppending(keepOnAppending);
			// setKeepOnAppending notifies only when the flag flips; this covers the case where it
			// stays true after rows were added.
			notifyDataSetChanged();
		}
	}
}
