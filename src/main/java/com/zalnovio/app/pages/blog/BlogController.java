/*
 * Supplies the blog page's fragments and per-tab data objects to the shared CMS page controller: a
 * list fragment, a detail fragment and an empty feed list for each tab.
 */
package com.zalnovio.app.pages.blog;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;

public class BlogController extends BaseCmsPageController{
	
	public BlogController(BasePageData pageData,Context appCtx){
		super(pageData, appCtx);
	}
	
	public Fragment getPageFragment() {
		return new BlogListFragment();
	}
	
	public Fragment getPageDetailFragment() {
		return new BlogDetailsFragment();
	}

	/**
	 * Each tab index gets a new, empty FeedData, so every tab keeps its own entry list, filled
	 * later by FeedData.parseData.
	 */
	@Override
	protected ItemData createItemData(int index) {
		return new BlogPageData.FeedData();
	}
	
	/**
	 * Dual-pane display is allowed whatever fragment is passed in.
	 */
	@Override
	protected boolean supportDualPaneDisplay(Fragment f) {
		return true;
	}	
}
