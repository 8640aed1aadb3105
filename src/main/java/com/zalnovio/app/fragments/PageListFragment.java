/*
 * Base for list pages that show one tab's BaseListData, fetched from the activity's page
 * controller using the "page_index" and "tab_index" arguments. It registers itself as a listener
 * on that data, and onDataChanged refreshes the adapter, handles the end of data, shows a retry
 * view on failure and releases a semaphore. The inner ListPageAdapter waits on that semaphore when
 * it loads more rows. While the fragment is visible, a refresh button in the header runs the tab
 * refresh off the UI thread. In multi-pane mode, list positions are mapped to data indexes with
 * calibrateIndex so an item can be selected in the detail pane.
 */
package com.zalnovio.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.views.EndlessAdapter;

import java.util.HashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class PageListFragment extends ListFragment implements DataObserver, IMultiPaneSupport {

	/**
	 * Layout numbers used as keys in mLayouts; only LAYOUT_CLASSIC keeps the ListView dividers and
	 * skips the rounded-edge tag.
	 */
	protected static final int LAYOUT_BUBBLE = 0;
	protected static final int LAYOUT_CLASSIC = 1;
	/**
	 * Milliseconds cacheInBackground waits for a next-items result before checking whether the
	 * data grew.
	 */
	protected static final int GET_NEXT_ITEMS_TIME_OUT = 10000;
	/**
	 * The leading space lets this be appended to an existing string tag as a separate token.
	 */
	protected static final String TAG_ROUNDED_RECT_4 = " round_edges_4_4_4_4";
	/**
	 * mPageLayout is a layout number and mPageLayoutId is the resource id it resolves to through
	 * mLayouts; mPreviouslyItemsCount lets onDataChanged tell when the list first gets rows.
	 */
	protected int mPageIndex, mTabIndex, mPreviouslyItemsCount = 0, mPageLayout, mPageLayoutId;
	protected BaseListData mPageListData;
	protected EndlessAdapter mAdapter;
	/**
	 * It starts with zero permits, so tryAcquire blocks until onDataChanged releases one for a
	 * next-items task or the timeout ends; each release adds one permit.
	 */
	protected final Semaphore mLock = new Semaphore(0);
	RelativeLayout mEmptyContainer;
	protected boolean mIsRtl;
	/**
	 * Holds a data index, already converted back from a list position; -1 means nothing has been
	 * selected yet.
	 */
	protected int mSelectedItem = -1;
	protected HashMap<Integer, Integer> mLayouts;
	protected int mDefaultLayout = LAYOUT_BUBBLE; // choose default here
	protected ListView mList;
	protected View mRoot;
	/**
	 * Returned by isMultiPaneDisplay, which picks the pane layout, applies the pane weights and
	 * turns on auto-selection.
	 */
	protected boolean mMultiPaneSupport;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		mLayouts = new HashMap<Integer, Integer>();
		// Arguments must be set; both indexes default to 0 when the keys are absent.
		mPageIndex = getArguments().getInt("page_index");
		mTabIndex = getArguments().getInt("tab_index");
		// The data is only fetched when it is not already set; getPageData needs the activity to
		// be a ConduitFragAct.
		if (mPageListData == null)
			mPageListData = getPageData();

	}

	/**
	 * Implementations fill mLayouts, mapping layout numbers to layout resource ids, before
	 * setLayoutId reads it.
	 */
	protected abstract void createLayoutsMap();

	protected void parseLayouts() {
		createLayoutsMap();
		setLayoutId();
	};

	/**
	 * If mPageLayout has no entry, it falls back to mDefaultLayout. For example, 5 becomes
	 * LAYOUT_BUBBLE (0) and uses the id at key 0. The default key must be in mLayouts, or unboxing
	 * the null lookup throws.
	 */
	private void setLayoutId() {

		Integer layoutNum = mPageLayout;
		if (mLayouts.containsKey(layoutNum))
			mPageLayoutId = mLayouts.get(layoutNum);
		else {
			// choose default
			mPageLayout = mDefaultLayout;
			mPageLayoutId = mLayouts.get(mDefaultLayout);
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LayoutApplier.getInstance().applyColors(view);

		// Pairs with removeListener in onDestroy, so notifications keep arriving between view
		// teardown and destroy.
		mPageListData.addListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The button is only added for a visible fragment; onHiddenChanged and onPause add or
		// remove it later.
		if (!this.isHidden()) {
			ConduitFragAct act = (ConduitFragAct) getActivity();
			act.getHeaderFrag().addRefreshButton(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The refresh runs off the UI thread, and its result comes back through
					// onDataChanged.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							PagesManager.getInstance().refreshPageTab(mPageListData.getCallbackContext(), mPageListData);
							return null;
						}
					}.execute();
				}
			});
		}
		// Pane weights are applied again on each resume, since the orientation may have changed
		// while paused.
		setPaneByConfiguration(getResources().getConfiguration());

		if (isMultiPaneDisplay() && mPageListData != null) {
			// if any item was selected in the past, then reselect it, otherwise
			// select
			// the first item (if we have any items)
			int selectedPos = (mSelectedItem >= 0 ? mSelectedItem : 0);
			int baseSize = mPageListData.getSize();

			if (baseSize > 0 && selectedPos < baseSize) {
				selectedPos = calibrateIndex(selectedPos, false);
				mList.setItemChecked(selectedPos, true);
				mList.performItemClick(null, selectedPos, -1);
			}
		}
	}

	// Converts between data indexes and list positions when a header layout
	// occupies the first list position.
	protected int calibrateIndex(int index, boolean back) {
		// With a header, data index 2 maps forward to position 3 and position 3 maps back to 2;
		// position 0 (the header) maps back to 0.
		if (getHeaderLayoutId() != 0)
			return back ? (index > 0 ? index - 1 : 0) : index + 1;
		else
			return index;

	}

	/**
	 * 0 means no header row; if this is overridden to non-zero, calibrateIndex shifts positions by
	 * one.
	 */
	protected int getHeaderLayoutId() {
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int paneLayout = R.layout.page_list_view;
		if (isMultiPaneDisplay()) {
			paneLayout = mIsRtl ? R.layout.page_list_pane_view_rtl : R.layout.page_list_pane_view_ltr;
		}
		mRoot = inflater.inflate(paneLayout, container, false);
		mEmptyContainer = (RelativeLayout) mRoot.findViewById(android.R.id.empty);
		mList = (ListView) mRoot.findViewById(android.R.id.list);

		// Bubble and other non-classic layouts draw their own item shapes, so the divider is
		// removed.
		if (mPageLayout != LAYOUT_CLASSIC)
			mList.setDivider(null);
		mPageListData.setLastViewed(System.currentTimeMillis());

		final View screenDivider = mRoot.findViewById(R.id.screen_divider);
		// The divider view only exists in some layouts, and a shadow colour of 0 keeps the
		// drawable from the layout file.
		if (screenDivider != null && screenDivider instanceof ImageView) {
			int shadowColor = LayoutApplier.getInstance().getDefaultBgShadowColorForTag("clr_navSidebar_scrnDiv_bg");
			if (shadowColor != 0) {
				Drawable shadowDrawable = Utils.UI.createDrawableForScreenDivider(shadowColor, mIsRtl);
				((ImageView) screenDivider).setImageDrawable(shadowDrawable);
			}
		}

		return mRoot;
	}

	@Override
	public void onDestroy() {
		mPageListData.removeListener(this);
		super.onDestroy();
	}

	protected BaseListData getPageData() {
		int tabIndex = getArguments().getInt("tab_index");
		// The controller is looked up by page index and cast without a null check.
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
		return ((BaseListData) controller.getTabData(tabIndex));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row is checked at its raw list position before the position is converted to a data
		// index.
		l.setItemChecked(position, true);
		position = calibrateIndex(position, true);

		// User taps pass a real view, so tapping the already selected item in multi-pane mode does
		// nothing; calls made in code with a null view always go through.
		if (isMultiPaneDisplay() && position == mSelectedItem && v != null) {
			// only in multi pane mode, we allow ignoring signal to reselect
			// item
			// and only if current fragment block is still visible (v != null)
			return;
		}

		mSelectedItem = position;
		// The activity may already be detached when a click arrives late.
		if (getActivity() != null) {
			BaseCmsPageController controller = ((BaseCmsPageController) ((ConduitFragAct) getActivity()).getController(mPageIndex));
			if (controller != null)
				controller.onItemClicked(getActivity(), position, true);
		}
	}

	@Override
	public void onDataChanged(final int resultType, final int taskType) {
		// The permit is released before the UI work is posted, so a waiting cacheInBackground
		// wakes as soon as the data changes, not after the UI runs.
		if (taskType == AppManager.PAGE_ACTIONS_GET_NEXT_ITEMS)
			mLock.release();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
				// At end of data the adapter stops showing its pending row; otherwise appending is
				// turned back on after an earlier stop.
				if (mPageListData.isEOF())
					mAdapter.stopAppending();
				else
					mAdapter.restartAppending();

				// A retry view is shown when a page selection, a new page or a first load fails,
				// or a refresh fails while the adapter still has no rows.
				if (resultType != AppManager.RESULT_TYPE_SUCCESS &&
						(		
								taskType == AppManager.PAGE_ACTIONS_SELECT_PAGE || 
								taskType == AppManager.PAGE_ACTIONS_OPEN_NEW_PAGE || 
								taskType == AppManager.PAGE_ACTIONS_REQUEST_PAGE_DATA ||
								(taskType == AppManager.PAGE_ACTIONS_REFRESH_PAGE && mAdapter.getCount() == 0)
						)
						) {
					showRetryFrag();
				}

				// This runs only on the first change that takes the list from empty to filled, for
				// example from 0 rows to 20, so the first row is auto-selected just once.
				if (mPreviouslyItemsCount <= 0 && mPageListData.getSize() > 0 && isMultiPaneDisplay() && mList != null) {
					mList.setItemChecked(0, true);
					mList.performItemClick(null, 0, -1);
				}
				mPreviouslyItemsCount = mPageListData.getSize();
			}
		});
	}

	private void showRetryFrag() {
		// Replaces whatever the empty view held, such as a progress bar, with the localized reload
		// layout.
		mEmptyContainer.removeAllViews();
		View reloadListView = getActivity().getLayoutInflater().inflate(R.layout.reload_list, mEmptyContainer);
		AQuery reloadListAq = new AQuery(getActivity(), reloadListView);
		reloadListAq.id(R.id.reload_title).text(LocalizationManager.getInstance().getTranslatedString("ErrorHandleTitle", null));
		reloadListAq.id(R.id.reload_subTitle).text(LocalizationManager.getInstance().getTranslatedString("ErrorHandleSubTitle", null));
		reloadListAq.id(R.id.reload_btn).text(LocalizationManager.getInstance().getTranslatedString("ErrorHandleReloadButtonTitle", null)).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A progress bar takes the place of the retry view while the refresh runs, and the
				// next onDataChanged shows the result.
				mEmptyContainer.removeAllViews();
				getActivity().getLayoutInflater().inflate(R.layout.empty_progress_bar, mEmptyContainer);
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						PagesManager.getInstance().refreshPageTab(mPageListData.getCallbackContext(), mPageListData);
						return null;
					}
				}.execute();
			}
		});
		LayoutApplier.getInstance().applyColors(reloadListView);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		ConduitFragAct act = (ConduitFragAct) getActivity();
		HeaderFragment headerFrag = act.getHeaderFrag();
		if (headerFrag != null) {
			if (hidden) {
				headerFrag.removeRefreshButton();
			} else {
				headerFrag.addRefreshButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								PagesManager.getInstance().refreshPageTab(mPageListData.getCallbackContext(), mPageListData);
								return null;
							}
						}.execute();
					}
				});
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ConduitFragAct act = (ConduitFragAct) getActivity();
		HeaderFragment headerFrag = act.getHeaderFrag();
		if (headerFrag != null) {
			headerFrag.removeRefreshButton();
		}
	}

	/**
	 * Loads more rows from mPageListData itself, so it has no cache of its own to append.
	 */
	protected class ListPageAdapter extends EndlessAdapter {

		public ListPageAdapter(Context context, ListAdapter wrapped, int pendingResource) {
			super(context, wrapped, pendingResource);
		}

		public ListPageAdapter(Context context, ListAdapter wrapped, int pendingResource, boolean keepOnAppending) {
			super(context, wrapped, pendingResource, keepOnAppending);
		}

		/**
		 * Left empty because new items are already in mPageListData; notifyDataSetChanged in
		 * onDataChanged shows them.
		 */
		@Override
		protected void appendCachedData() {

		}

		@Override
		protected boolean cacheInBackground() throws Exception {

			// Returns true while more pages remain. For example, if 20 items grow to 40 and EOF is
			// not reached, it returns true; if the size stays at 20 after the wait, it throws.
			boolean result = false;
			if (!mPageListData.isEOF()) {
				int numberOfItemsBefore = mPageListData.getItems().size();
				// Execute the task on another thread
				new Thread(new Runnable() {

					@Override
					public void run() {
						PagesManager.getInstance().getNextItems(mPageListData.getCallbackContext(), mPageListData);
					};
				}).start();

				try {
					// An interrupt or a timeout both fall through to the size check, which decides
					// success.
					mLock.tryAcquire(GET_NEXT_ITEMS_TIME_OUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}

				// if Data wasn't changed then the background request have
				// failed
				if (numberOfItemsBefore == mPageListData.getItems().size())
					throw new Exception();

				result = !mPageListData.isEOF();
			}
			return result;
		}

	}

	/**
	 * For non-classic layouts, it adds the rounded-edge token to the first child's tag and returns
	 * true. A tag "card" becomes "card round_edges_4_4_4_4", and a missing or non-string tag
	 * becomes the token alone. The view must have at least one child.
	 */
	protected boolean processViewAccordingToLayout(ViewGroup pageView) {

		boolean appendTagRoundEdges4 = true;
		if (mPageLayout != LAYOUT_CLASSIC) {
			View child = pageView.getChildAt(0);
			Object tag = child.getTag();
			Object tagToSet;
			if (tag != null && tag instanceof String)
				tagToSet = ((String) tag) + TAG_ROUNDED_RECT_4;
			else
				tagToSet = TAG_ROUNDED_RECT_4;

			child.setTag(tagToSet);
		} else
			appendTagRoundEdges4 = false;
		return appendTagRoundEdges4;
	}

	@Override
	public void setMultiPaneDisplay(boolean onOff) {
		// intentionally empty
	}

	@Override
	public boolean isMultiPaneDisplay() {
		return mMultiPaneSupport;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setPaneByConfiguration(newConfig);
	}

	/**
	 * Landscape gives the list two thirds (2 of a weight sum of 3); portrait and any other
	 * orientation give 0.55 of 1.0. Nothing changes unless the root is a LinearLayout and both
	 * containers exist.
	 */
	private void setPaneByConfiguration(Configuration newConfig) {
		if (isMultiPaneDisplay()) {
			float listWeight, detailWeight;
			View listContainer;
			View detailContainer;

			listContainer = mRoot.findViewById(R.id.page_list_container);
			detailContainer = mRoot.findViewById(R.id.page_detail_container);

			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				listWeight = 2;
				detailWeight = 1;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
			default:
				listWeight = 0.55f;
				detailWeight = 0.45f;
				break;
			}

			if (listContainer != null && detailContainer != null && mRoot instanceof LinearLayout) {
				try {
					((LinearLayout) mRoot).setWeightSum(listWeight + detailWeight);
					LinearLayout.LayoutParams listLayoutParams = ((LinearLayout.LayoutParams) listContainer.getLayoutParams());
					listLayoutParams.weight = listWeight;
					LinearLayout.LayoutParams detailLayoutParams = ((LinearLayout.LayoutParams) detailContainer.getLayoutParams());
					detailLayoutParams.weight = detailWeight;
				} catch (ClassCastException cce) {
					Utils.Log.w(getClass().getSimpleName(), "Unable to change fragments ratio", cce);
				}
			}
		}
	}

	/**
	 * A blank value hides the view with gone, so it takes no space; any other value sets the text
	 * and makes it visible.
	 */
	protected static void setIfNotEmpty(AQuery aq, View view, String value) {
		if (Utils.Strings.isBlankString(value)) {
			aq.id(view).gone();
		} else {
			aq.id(view).text(value).visible();
		}
	}

	/**
	 * Same as the View overload, but the view is found by id.
	 */
	protected static void setIfNotEmpty(AQuery aq, int viewId, String value) {
		if (Utils.Strings.isBlankString(value)) {
			aq.id(viewId).gone();
		} else {
			aq.id(viewId).text(value).visible();
		}
	}

}
