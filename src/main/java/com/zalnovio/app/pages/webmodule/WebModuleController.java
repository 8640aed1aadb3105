/*
 * Decides how a web-module page is shown. selectPage checks the page's default tab: if the tab is
 * absent or not marked for the external browser it defers to the base controller, otherwise it
 * opens the tab's link with an ACTION_VIEW intent. renderUI, the base controller's rendering hook,
 * clears the back stack and finishes any open maps activity. It then records the selected tab and
 * replaces the app content area with a WebModuleFragment built from the tab's link and the page
 * type.
 */
package com.zalnovio.app.pages.webmodule;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.pages.BasePageController;
import com.zalnovio.app.pages.map.MapsActivity;

public class WebModuleController extends BasePageController {

    public WebModuleController(BasePageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public boolean selectPage(FragmentActivity activity) {
        // The default tab alone picks the branch; a null tab takes the in-app path, where renderUI
        // then loads an empty URL.
        WebModulePageData.WebModuleTab tab = ((WebModulePageData) mPageData).getTab(mPageData.getDefaultTabIndex());
        boolean res;

        //if open in external browser navigate to link
        if (tab == null || !tab.getOpenInExternalBrowser()) {
            res = super.selectPage(activity);
        } else {
            Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getLink()));
            activity.startActivity(nativeBrowserIntent);
            // False because nothing is rendered in the app; the link leaves for another app.
            res = false;
        }

        return res;
    }

    @Override
    protected boolean renderUI(FragmentActivity activity, int tabIndex) {
        clearBackStack(activity);
        // The maps activity is reached through a static pointer and finished so it does not stay
        // open beside the page being rendered.
        if (MapsActivity.mapsActivityPointer != null) {
            MapsActivity.mapsActivityPointer.finish();
        }

        mSelectedTab = tabIndex;
        ConduitFragAct conduitActivity = (ConduitFragAct) activity;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        boolean res = true;

        // get base model, if exist update the fragment
        WebModulePageData.WebModuleTab tab = ((WebModulePageData) mPageData).getTab(tabIndex);
        // A missing tab gives an empty URL rather than null, so the fragment's argument is always
        // a string.
        String url = (tab == null) ? "" : tab.getLink();
        String pageType = (mPageData == null) ? "" : mPageData.getType();

        Fragment pageFragment = WebModuleFragment.createFragment(url, pageType);
        if (pageFragment != null) {
            activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);

            // Animation is set before the back stack and hide calls so it applies to the whole
            // transaction.
            Utils.UI.setTransactionAnimByNav(fragmentTransaction);

            int navType = AppData.getInstance().getNavigationType();
            // Only grid and list navigation keep this transaction on the back stack; other types
            // hide the shared web view container instead.
            if (navType == AppData.NAV_GRID || navType == AppData.NAV_LIST) {
                fragmentTransaction.addToBackStack(null);
            } else {
                // The hide and the replace share one commit, so the shared web view vanishes as
                // the new fragment appears.
                Fragment webViewFrag = conduitActivity.getWebViewFrag();
                if (webViewFrag.isVisible()) {
                    fragmentTransaction.hide(conduitActivity.getWebViewFrag());
                    activity.findViewById(R.id.webview_container).setVisibility(View.GONE);
                }
            }

            fragmentTransaction.replace(R.id.app_content, pageFragment);
            fragmentTransaction.commit();

        } else {
            res = false;
        }

        return res;
    }
}
