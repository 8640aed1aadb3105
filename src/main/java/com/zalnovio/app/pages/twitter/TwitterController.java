/*
 * Controls a Twitter page whose tabs list tweets and whose mention and hashtag links open further
 * lists. Tab lists are reached by tab index through the base class. Lists opened from a link are
 * pushed on mTweetLists and addressed with tab index -1, and getTabData and getTwitterEntry read
 * the top of that stack. onLinkPressed pushes, listOnDestroy pops and selectTab clears, so each
 * push must be matched by the destruction of its list fragment. Other links and the follow button
 * lead away from the page.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;

import java.util.Stack;

import org.apache.cordova.api.CallbackContext;

public class TwitterController extends BaseCmsPageController {
    
    /**
     * An internal stack of the lists that weren't paged by a tab instead by a
     * drill down in the list
     */
    private Stack<TwitterPageData.TweetsListData> mTweetLists = new Stack<TwitterPageData.TweetsListData>();
    
    /**
     * Bundle key under which onLinkPressed hands the pressed "@" or "#" text to the new list
     * fragment.
     */
    public static final String KEY_LINK = "link";

    public TwitterController(BasePageData pageData, Context context) {
        super(pageData, context);
    }

    @Override
    public Fragment getPageFragment() {
        return new TwitterListFragment();
    }
    
    public void onLinkPressed(final FragmentActivity fragmentActivity, String link, int tabIndex) {
        if(link != null) {
            // Only mention and hashtag links drill down. Any other link goes to
            // PagesManager.openNewPage together with the current list's data.
            if(link.startsWith("@") || link.startsWith("#")) {
                TwitterListFragment listFragment = new TwitterListFragment();
                TwitterPageData.TweetsListData listData = new TwitterPageData.TweetsListData();
                // user statuses for a mention, hash tag search for a hashtag
                listData.setType(link.startsWith("@") ? TwitterPageData.TweetsListData.TYPE_USER : TwitterPageData.TweetsListData.TYPE_QUERY);
                CallbackContext callbackContext;
                // The new list reuses the callback context of the list the link came from. With -1
                // that is the top of the stack, and peek throws EmptyStackException if the stack
                // is empty.
                if(tabIndex == -1) {
                    callbackContext = mTweetLists.peek().getCallbackContext();
                } else {
                    callbackContext = mItemsLists.get(tabIndex).getCallbackContext();
                }
                listData.setCallbackContext(callbackContext);
                // The entry is pushed before the fragment opens, because the fragment gets
                // tab_index -1 and reads this entry back through getTabData(-1).
                mTweetLists.add(listData);
                Bundle args = new Bundle();
                args.putString(KEY_LINK, link);
                args.putInt("page_index", mPageIndex);
                args.putInt("tab_index", -1);
                listFragment.setArguments(args);
                FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
                openListFragment(fragmentActivity, listFragment, true, fragmentTransaction, !isMultiPaneDisplay(fragmentActivity, listFragment));
            } else {
                // With tabIndex -1, getTabData returns the drill-down list on top of the stack.
                PagesManager.getInstance().openNewPage(getTabData(tabIndex), link);
            }
        }
    }

    @Override
    public Fragment getPageDetailFragment() {
        return new TwitterDetailsFragment();
    }

    public TwitterPageData.TwitterEntry getTwitterEntry(int index) {
        // This reads only the top of the stack, so it serves drill-down lists only and throws
        // EmptyStackException when no list was pushed.
        return (TwitterPageData.TwitterEntry) mTweetLists.peek().getItem(index);
    }
    
    /**
     * @param tabIndex
     * In case tabIndex is -1 then a drill down list was used and the 
     * data is kept in mTweetLists stack 
     */
    @Override
    public BaseListData getTabData(int tabIndex) {
        // peek throws EmptyStackException when -1 is passed with an empty stack.
        return tabIndex == -1 ? mTweetLists.peek() : (BaseListData) super.getTabData(tabIndex); 
    }

    @Override
    public boolean selectTab(FragmentActivity fragmentActivity, int tabIndex) {
        // Switching tabs discards every drill-down list before the base class selects the new tab.
        mTweetLists.clear();
        return super.selectTab(fragmentActivity, tabIndex);
    }
    
    @Override
    protected ItemData createItemData(int i) {
        // The page is looked up by mPageIndex, and i is used as the index for that page's item
        // type.
        TwitterPageData data = (TwitterPageData) AppData.getInstance().getPages().get(mPageIndex);
        TwitterPageData.TweetsListData itemData = new TwitterPageData.TweetsListData();
        itemData.setType(data.getItemType(i));
        return itemData;
    }

    @Override
    protected boolean supportDualPaneDisplay(Fragment fragment) {
        // Every fragment of this page may be shown in dual-pane layout.
        return true;
    }

    public void listOnDestroy() {
        // The guard makes a call on an empty stack a no-op rather than an EmptyStackException.
        if(mTweetLists.size() > 0) {
            mTweetLists.pop();
        }
    }

    public void onFollowPressed(FragmentActivity fragmentActivity, String userName) {
        // The profile is opened in whatever app handles an ACTION_VIEW of the twitter.com URL
        // built from the user name.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + userName));
        fragmentActivity.startActivity(intent);
    }
}
