/*
 * Shows the shared web view fragment for a page instead of a content fragment. selectPage clears
 * the back stack and finishes any open MapsActivity. It then tells PagesManager which page and
 * default tab were selected, hides whatever fragment is in app_content, and shows the web view. It
 * does not call the base selectPage, so mSelectedTab, the input box and the header refresh button
 * are left as they are.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.pages.map.MapsActivity;

public class WebPageController extends BasePageController
{
    public WebPageController(BasePageData pageData, Context context)
    {
        super(pageData, context);
    }
    
    @Override
    public boolean selectPage(FragmentActivity activity)
    {
        clearBackStack(activity);
        if (MapsActivity.mapsActivityPointer != null)
        {
            MapsActivity.mapsActivityPointer.finish();
        }
        
        ConduitFragAct conduitFragAct = ((ConduitFragAct) activity);
        // The null third argument differs from BaseCmsPageController, which passes the tab's
        // ItemData to requestPageInitialData.
        PagesManager.getInstance().selectPage(mPageData.getDefaultTabIndex(), mPageData.getId(), null);
        
        AppWebViewFragment cwvf = conduitFragAct.getWebViewFrag();
        // Whatever fragment currently fills app_content, or null if none has been added.
        Fragment curActiveFrag = activity.getSupportFragmentManager().findFragmentById(R.id.app_content); 
        
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();   
        
        boolean addToBackStack = false;
        int navType = AppData.getInstance().getNavigationType();
        
        // Grid and list navigation keep app_content visible and push this change so Back restores
        // it; others hide app_content outright.
        if(navType == AppData.NAV_GRID || navType == AppData.NAV_LIST)
        {
            // In grid and list navigation app_content stays visible and this change is pushed, so
            // Back hides the web view and shows the previous fragment again.
            addToBackStack = true;
        }
        
        Utils.UI.setTransactionAnimByNav(transaction);     

        // hide the currently active content fragment before showing the webview
        if (curActiveFrag != null)
        {
            transaction.hide(curActiveFrag);
        }
        
        activity.findViewById(R.id.webview_container).setVisibility(View.VISIBLE);
        transaction.show(cwvf);
        
        if(addToBackStack)
        {
            transaction.addToBackStack(null);
        }
        else
        {
            // For other navigation types app_content is hidden outright, and
            // BasePageController.doFragmentTransition makes it visible again.
            activity.findViewById(R.id.app_content).setVisibility(View.GONE);
        }
        
        transaction.commit();   
        
        // Always reports that the UI changed.
        return true;
    }    
}
