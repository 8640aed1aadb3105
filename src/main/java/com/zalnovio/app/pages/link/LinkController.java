/*
 * Renders a link page by opening the selected tab's URL in the app's internal browser rather than
 * building views.
 */
package com.zalnovio.app.pages.link;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;

public class LinkController extends BasePageController{
  
    public LinkController(BasePageData pageData, Context context) { 
        super(pageData, context);
    }
    
    @Override
    protected boolean renderUI(FragmentActivity activity, int tabIndex) {
        // A tab with no link opens nothing. false is returned in both cases, and the activity must
        // be a ConduitFragAct.
        String url = ((LinkPageData)mPageData).getTab(tabIndex).getLink();
        if (url!=null){
            ((ConduitFragAct)activity).openInternalBrowser(url, false);
        }
        return false;
    }
    
}
