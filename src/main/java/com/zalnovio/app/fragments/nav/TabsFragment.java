package com.zalnovio.app.fragments.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.layout.LayoutApplier;

import java.util.List;

/**
 * Horizontal tab strip, one tab per page; in RTL the tabs are added in reverse so child index and
 * page index mirror each other.
 */
public class TabsFragment extends Fragment 
{
	/**
	 * Static, so the selected child index outlives this instance; -1 means no tab selected yet.
	 */
	private static int mLastSelectedPage = -1;
	
	private static final int TAB_HEIGHT_DP = 64;
	private LinearLayout mTabsContainer;
	private HorizontalScrollView mRoot;
	private AQuery mAQuery;
	private NavigationListener mNavigationListener;

	
	public TabsFragment(NavigationListener navigationListener)
	{
		mNavigationListener = navigationListener;
	}
	
	private View createTabItem(View tabView, BasePageData item) {
		//configure the label
        TextView textView = (TextView) tabView.findViewById(R.id.tabsText);
        textView.setText(item.getLabel());
        // An empty label hides the text view so the tab shows only its icon.
        textView.setVisibility(item.getLabel().length() == 0 ? View.GONE : View.VISIBLE);
        		
		// get the image
		View iconView = tabView.findViewById(R.id.tabsIcon);
		mAQuery.id(iconView).image(Utils.UI.getIconUrl(Utils.TAB_PLACEMENT, item.getIcon()));
		
		return tabView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//get the root view
		mRoot = (HorizontalScrollView) inflater.inflate(R.layout.tabs_layout, container, false);
		
		// create the AQuery instance
		mAQuery = new AQuery(getActivity(), mRoot);
		
		//get the container
		mTabsContainer = (LinearLayout) mRoot.findViewById(R.id.tabs_container);

		// get the height
		float scale = mTabsContainer.getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounding to nearest: at density 1.5, 64 * 1.5 + 0.5 = 96.5,
		// giving 96.
		int itemHeight = (int) (TAB_HEIGHT_DP * scale + 0.5f);

		// create params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight, 1.0f);

		//determine if it's rtl
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		
		//create a tab item for each page
		List<BasePageData> pages = AppData.getInstance().getPages();
		// In RTL the last page goes in first, so page i sits at child size-1-i.
		for(int i=0; i<pages.size(); i++) 
		{
			//get the page
			BasePageData item = pages.get(isRtl ? (pages.size()-i-1) : i);
			
			// create the tab view
			View tabView = inflater.inflate(R.layout.tab_view_item, mTabsContainer, false);

			//fill it in
			View tabItem = createTabItem(tabView, item);
			tabItem.setOnClickListener(mTabClickListener);
			
			//add the tab
			mTabsContainer.addView(tabItem, params);
		}
		
		//select page 0 by default
		mNavigationListener.onPageClicked(0);
		
		//apply the colors
		LayoutApplier.getInstance().applyColors(mRoot);
		
		//return the root
		return mRoot;
	}
	
	private View.OnClickListener mTabClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			//assume LTR
			int tabIndex = mTabsContainer.indexOfChild(v);
			
			//if it's actually RTL
			boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
			if(isRtl)
			{
				// Undoes the reversed order: with 5 tabs, child 0 maps back to page 4.
				tabIndex = mTabsContainer.getChildCount() - 1 - tabIndex;
			}
			
			mNavigationListener.onPageClicked(tabIndex);
		}
	};

	public void selectPage(int selectedPageIndex)
	{
		ConduitFragAct act = (ConduitFragAct) getActivity();
		
		// Pages the activity marks unselectable leave the current tab highlight unchanged.
		if(!act.isSelectable(selectedPageIndex)) 
		{
			return;
		}
		
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		// Maps the page index to a child index with the same mirroring used when the tabs were
		// built.
		int index = isRtl ? (mTabsContainer.getChildCount() - 1 - selectedPageIndex) : selectedPageIndex;
		if(mLastSelectedPage != index)
		{
			//if there is a last selected tab, unselect it
			if(mLastSelectedPage != -1)
			{
				// Assumes the stored index is still a valid child of this container.
				mTabsContainer.getChildAt(mLastSelectedPage).setSelected(false);
			}
			
			//set the new index
			mLastSelectedPage = index;
		}
		
		mTabsContainer.getChildAt(index).setSelected(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		//in RTL, scroll to the right end
		boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();
		if(isRtl)
		{
			// Posted so the scroll runs after layout, when the content width is known.
			mRoot.post(new Runnable() 
			{
				@Override
				public void run()
				{
					mRoot.fullScroll(View.FOCUS_RIGHT);
				}
			});
		}
	}
}
