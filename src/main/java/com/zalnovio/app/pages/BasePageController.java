/*
 * Puts a page's fragment into the host activity, which must be a ConduitFragAct. selectPage resets
 * the selection and selects the page's default tab. selectTab renders only when the tab changes.
 * renderUI gets the fragment from getPageFragment, stores the tab and page indexes in its
 * arguments and calls doFragmentTransition. That method clears the back stack, restores
 * app_content, hides or keeps the web view according to the navigation type, and commits a replace
 * of app_content. Subclasses change behavior through the hooks getPageFragment, addToBackStack and
 * supportDualPaneDisplay.
 */
package com.zalnovio.app.pages;

import android.content.Context;
import android.os.Bundle;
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
import com.zalnovio.app.fragments.HeaderFragment;
import com.zalnovio.app.fragments.IMultiPaneSupport;
import com.zalnovio.app.pages.map.MapsActivity;

public class BasePageController
{
    public static final String KEY_PAGE_INDEX = "page_index";
    public static final String KEY_TAB_INDEX = "tab_index";
    
    protected BasePageData mPageData;
    /**
     * The tab currently shown. -1 means none, which forces the next selectTab to render.
     */
    protected int mSelectedTab;
    protected int mPageIndex;    
        
    public BasePageController(BasePageData pageData, Context context)
    {
        mPageData = pageData;
        // indexOf compares with equals and gives -1 when the page is not in the AppData list.
        mPageIndex = AppData.getInstance().getPages().indexOf(mPageData);
        mSelectedTab = mPageData.getDefaultTabIndex();
    }
    
    public boolean selectPage(FragmentActivity activity)
    {
        // Resetting to -1 makes selectTab render even when the default tab was already the
        // selected one.
        mSelectedTab = -1;
        // Throws ClassCastException if the activity is not a ConduitFragAct.
        ConduitFragAct conduitFragAct = (ConduitFragAct) activity;
        conduitFragAct.hideInputBox();
        HeaderFragment headerFragment= conduitFragAct.getHeaderFrag();
        if(headerFragment!=null){
            headerFragment.removeRefreshButton();
        }      
        return selectTab(activity, mPageData.getDefaultTabIndex());
    }
    
    public boolean selectTab(FragmentActivity activity, int tabIndex)
    {
        boolean result = false;        
        if(mSelectedTab != tabIndex)
        {
            // renderUI also records tabIndex as the selected tab.
            result = renderUI(activity, tabIndex);
        }
        
        return result;        
    }
    
    public Fragment getPageFragment()
    {
        return null;
    }

    public String getControllerType()
    {
        return mPageData.getType();
    }
    
    public BasePageData getPageData() 
    {
        return mPageData;
    }
    
    /**
     * 
     * @param activity
     * @param tabIndex
     * @return true - UI was changed.<br>false - UI remains the same.
     */
    protected boolean renderUI(FragmentActivity activity, int tabIndex)
    {
        boolean result = false;
        // The tab is recorded before the fragment is checked, so with the base getPageFragment
        // (null) the tab still counts as selected while the method returns false.
        mSelectedTab = tabIndex;        
        Fragment pageFragment = getPageFragment(); 
        
        if(pageFragment != null)
        {
            Bundle listArgs = new Bundle();
            listArgs.putInt(KEY_TAB_INDEX, tabIndex);
            listArgs.putInt(KEY_PAGE_INDEX, mPageIndex);
            pageFragment.setArguments(listArgs); 
            doFragmentTransition(activity, pageFragment);
            result = true;
        }
        return result;
    }
    
    /**
     * Does the Fragment transition of the passed pageFragment.<br>
     * 1. Closes the native Maps Activity if Amazon Maps is not available.<br>
     * 2. Clears the Back Stack and replaces the content with the pageFragment.
     * @param activity the activity that is playing the role never!!! should be null
     * @param pageFragment the fragment that replaces the current InstantFragment
     */
    protected void doFragmentTransition(FragmentActivity activity, Fragment pageFragment)
    {
        boolean amazonMapsAvailable = false;

        try
        {
            // Class.forName throws ClassNotFoundException when the class is not on the classpath.
            // That is caught here and logged at info level, leaving the flag false.
            Class.forName("com.amazon.geo.maps.MapView");
            amazonMapsAvailable = true;
        }
        catch (Exception e)
        {
            Utils.Log.i("BasePageController", "There is no amazon MapView", e);
        }

        if (!amazonMapsAvailable && MapsActivity.mapsActivityPointer != null)
        {
            MapsActivity.mapsActivityPointer.finish();
        }      
        
        // Dropping every back-stack entry means the new page starts with an empty history.
        clearBackStack(activity);

        // WebPageController sets app_content to GONE for non-grid, non-list navigation, so it must
        // be made visible again here.
        activity.findViewById(R.id.app_content).setVisibility(View.VISIBLE);

        ConduitFragAct conduitFragAct = ((ConduitFragAct) activity);

        boolean addToBackStack = false;
        int navType = AppData.getInstance().getNavigationType();

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Utils.UI.setTransactionAnimByNav(fragmentTransaction);
        
        // Grid and list navigation keep the web view and let subclasses add a back-stack entry;
        // all others hide the web view fragment and container.
        if(navType == AppData.NAV_GRID || navType == AppData.NAV_LIST)
        {
            // The addToBackStack hook returns true in this class, so grid and list navigation push
            // the page change unless a subclass returns false.
            if(addToBackStack()){
                addToBackStack = true;    
            }
        }
        else
        {
            // in other navTypes, need to hide the webView fragment
            fragmentTransaction.hide(conduitFragAct.getWebViewFrag());
            // Pairs with WebPageController, which makes webview_container visible and shows the
            // web view fragment.
            activity.findViewById(R.id.webview_container).setVisibility(View.GONE);
        }
        
        conduitFragAct.displayCustomBackground(mPageData.getCustomBGImage());

        // animate is false, so only the animation set by setTransactionAnimByNav applies to this
        // transaction.
        openListFragment(activity, pageFragment, addToBackStack, fragmentTransaction, false);        
    }
    
    /**
     * Commits the given transaction, so the caller must not commit it too. The back-stack entry
     * and custom animations are recorded before the replace, and the multi-pane flag is set before
     * commit.
     */
    protected void openListFragment(FragmentActivity activity,
                                    Fragment pageFragment,
                                    boolean addToBackStack,
                                    FragmentTransaction fragmentTransaction,
                                    boolean animate)
    {
        if (addToBackStack)
        {
            fragmentTransaction.addToBackStack(null);
        }

        if(animate)
        {
            boolean isRtl = AppData.getInstance().getAppLayout().getMeta().isRtl();        
            if(isRtl) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_left);
            }else{
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);      
            }
              
        }

        if (isMultiPaneDisplay(activity, pageFragment))
        {
            if (pageFragment instanceof IMultiPaneSupport)
            {
                ((IMultiPaneSupport) pageFragment).setMultiPaneDisplay(true);
            }
        }

        fragmentTransaction.replace(R.id.app_content, pageFragment);
        fragmentTransaction.commit();
    }    
    
    protected boolean isMultiPaneDisplay(Context context, Fragment fragment)
    {
        // Both the fragment hook and the isMultipane resource must be true. Because
        // supportDualPaneDisplay returns false here, this class alone never uses multi-pane.
        return supportDualPaneDisplay(fragment) && context.getResources().getBoolean(R.bool.isMultipane);
    }
    
    protected void clearBackStack(FragmentActivity activity)
    {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the stack.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    
    protected boolean addToBackStack()
    {
        return true;
    }
    
    protected boolean supportDualPaneDisplay(Fragment fragment)
    {
        return false;
    }    
}
