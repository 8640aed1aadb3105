/*
 * Base controller for pages whose tabs each hold an ItemData, one per tab title, created by the
 * subclass during construction. selectTab asks PagesManager for fresh data when a tab's data is
 * empty or was requested more than thirty seconds away from now, then renders through the
 * inherited renderUI. onItemClicked passes the page, tab and item indexes to the detail fragment
 * from getPageDetailFragment. openDetailsFragment then shows it either in the detail pane or over
 * app_content with a back-stack entry. The base getPageDetailFragment returns null, so clicks do
 * nothing unless a subclass overrides it.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.fragments.IMultiPaneSupport;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseCmsPageController extends BasePageController
{
    public static final String KEY_ITEM_INDEX = "item_index";
    /**
     * Thirty seconds of freshness per tab.
     */
    public static final int THIRTY_SECONDS_IN_MILLISEC = 1000*30;
    /**
     * List index equals tab index, and the list has one entry per tab title.
     */
    protected List<ItemData> mItemsLists = new ArrayList<ItemData>();

    public BaseCmsPageController(BasePageData pageData, Context context)
    {
        super(pageData, context);
        
        int tabNumber = pageData.getPageTabsTitles().size();
        for(int i=0; i<tabNumber ; ++i)
        {
            // createItemData runs during super construction, so field initializers of the subclass
            // have not run yet when it is called.
            mItemsLists.add(i, createItemData(i));
        }
    }
    
    protected abstract ItemData createItemData(int i);

    @Override
    public boolean selectTab(FragmentActivity activity, int tabIndex)
    {
        boolean result = false;
        
        //sanity check && tab not already selected
        if(mItemsLists.size() > tabIndex && mSelectedTab != tabIndex)
        {
            ItemData itemData = mItemsLists.get(tabIndex);
            long currentTimeStamp = System.currentTimeMillis();
            // Math.abs treats a stored time in the future the same as one in the past. For
            // example, a request made at 0 ms and a selection at 31000 ms gives 31000 > 30000, so
            // the data is requested again. The UI is rendered in both cases.
            if(itemData.getSize() <= 0 || Math.abs(currentTimeStamp - itemData.getInitialDataRequestedTime()) > THIRTY_SECONDS_IN_MILLISEC)
            {
                //data is not yet relevant - ask for it from server
                PagesManager.getInstance().requestPageInitialData(tabIndex, mPageData.getId(), itemData);
                //set the last time the initial data was requested to the current time
                itemData.setInitialDataRequestedTime(currentTimeStamp);

            }
            result = renderUI(activity, tabIndex);
        }
        
        return result;        
    }
    
    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to tab count minus 1.
     */
    public ItemData getTabData(int tabIndex)
    {
        return mItemsLists.get(tabIndex);
    }

    public void onItemClicked(FragmentActivity activity, int itemIndex, boolean addSelectedTab)
    {
        Fragment detailFragment = getPageDetailFragment();

        if(detailFragment != null)
        {
            Bundle bundle = new Bundle();

            bundle.putInt(KEY_PAGE_INDEX, mPageIndex);
            // -1 tells the receiver that no tab is attached when addSelectedTab is false.
            bundle.putInt(KEY_TAB_INDEX, addSelectedTab ? mSelectedTab : -1);
            bundle.putInt(KEY_ITEM_INDEX, itemIndex);

            detailFragment.setArguments(bundle);
            // The multi-pane flag must be set before openDetailsFragment commits, so the fragment
            // knows its mode when it is attached.
            if (isMultiPaneDisplay(activity, detailFragment))
            {
                if (detailFragment instanceof IMultiPaneSupport)
                {
                    ((IMultiPaneSupport) detailFragment).setMultiPaneDisplay(true);
                }
            }
            openDetailsFragment(activity, detailFragment);
        }
    }

    protected void openDetailsFragment(FragmentActivity activity, Fragment detailFragment)
    {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();

        // RTL layouts mirror the slide directions, so both enter and pop animations move the other
        // way.
        boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();        
        if(isRtl) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
        }else{
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);      
        }

        // In multi-pane mode the detail pane is replaced without a back-stack entry. In
        // single-pane mode app_content is replaced and the change is pushed, so Back returns to
        // the list.
        if (isMultiPaneDisplay(activity, detailFragment))
        {
            fragmentTransaction.replace(R.id.detail_content, detailFragment);
        }
        else
        {
            fragmentTransaction.replace(R.id.app_content, detailFragment);
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();
    }

    /**
     * Returning null makes onItemClicked a no-op; subclasses override this to supply the detail
     * fragment.
     */
    public Fragment getPageDetailFragment()
    {
        return null;
    }
    
}
