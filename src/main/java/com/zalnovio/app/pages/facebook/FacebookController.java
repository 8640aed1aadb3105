package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;

import org.apache.cordova.api.CallbackContext;

/**
 * Feed page whose item clicks open a details fragment showing the feed entry and its comments.
 */
public class FacebookController extends BaseCmsPageController {
	private FacebookPageData.CommentsListData mCommentsList;
	
	public FacebookController(BasePageData pageData, Context context) {
		super(pageData, context);
	}

	@Override
	public Fragment getPageFragment() {
		return new FacebookListFragment();
	}
	
	@Override
	protected ItemData createItemData(int id) {
		return new FacebookPageData.FeedData();
	}
	
	/**
	 * Gets the comments data of a feed
	 * @param callbackContext The Cordova callback context
	 * @param objectId The object id of the feed item to fetch comments for
	 * @return The comments data
	 */
	public BaseListData getCommentPageData(CallbackContext callbackContext, String objectId){
		// Both arguments are ignored; this returns the list built by the last onItemClicked, or
		// null if no item was clicked yet.
		return mCommentsList;
	}

	//open facebook item that user clicked in details fragment
	@Override
	public void onItemClicked(FragmentActivity activity, int index, boolean toTab) {
		Utils.Log.d("FacebookController", "onItemClicked - count: " + mItemsLists.get(mSelectedTab).getSize() 
				+ ", index: " + index);
		// The cast assumes every item in the selected tab's list is a FacebookEntry.
		FacebookPageData.FacebookEntry feed = (FacebookPageData.FacebookEntry) mItemsLists.get(mSelectedTab).getItem(index);
		CallbackContext callbackContext = mItemsLists.get(mSelectedTab).getCallbackContext();
		// A new comments list replaces the previous one on every click, so the details fragment
		// reads the comments for the latest clicked item only.
		mCommentsList = new FacebookPageData.CommentsListData();
		mCommentsList.setCallbackContext(callbackContext);
		
		//fetch items, for detailsFrag
		PagesManager.getInstance().getPageSubData(mCommentsList,feed.getObjectId());
		Fragment detailFragment = new FacebookDetailsFragment();
		
		//remember details fragment the current position
		Bundle args = new Bundle();
        // These keys must match the ones FacebookDetailsFragment reads in getHeaderData and
        // getPageData.
        args.putInt("page_index",mPageIndex);
        args.putInt("tab_index",mSelectedTab);
        args.putInt("item_index", index);
        detailFragment.setArguments(args);
		openDetailsFragment(activity, detailFragment);
	}

	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		return true;
	}
}
