/*
 * Shows one tweet's details: the author header, the description with links, the time, a share
 * button and an optional retweeter line. onCreate resolves the entry from the page_index,
 * tab_index and item_index arguments through the page's TwitterController. When tab_index is -1 it
 * takes the entry from the drill-down stack, otherwise from the tab's list. onCreateView then
 * builds the view from that entry. Description links and the retweeter name go back to the
 * controller's onLinkPressed with the same tab index, and the follow button goes to
 * onFollowPressed.
 */
package com.zalnovio.app.pages.twitter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.LinkedText;

public class TwitterDetailsFragment extends Fragment {

    /**
     * Set in onCreate; onCreateView relies on it being non-null.
     */
    private TwitterPageData.TwitterEntry mEntry;
    private int mPageIndex;
    /**
     * True when the entry came from a drill-down list, which hides the tweet and follower counts.
     */
    private boolean mIsDrillDown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setData(getArguments());
    }
    
    private void setData(Bundle data) {
        // Bundle.getInt returns 0 for a missing key, so absent arguments silently select page, tab
        // or item 0.
        mPageIndex = data.getInt("page_index");
        int itemIndex = data.getInt("item_index");
        // The casts assume the host is a ConduitFragAct and that the controller at mPageIndex is a
        // TwitterController.
        TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
        int tabIndex = data.getInt("tab_index");
        if(tabIndex == -1) {
            // The drill-down list must still be on top of the controller's stack when this
            // fragment is created, or peek throws.
            mEntry = controller.getTwitterEntry(itemIndex);
            mIsDrillDown = true;
        } else {
            mEntry = (TwitterPageData.TwitterEntry)controller.getTabData(tabIndex).getItem(itemIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The app layout's RTL flag picks the mirrored details layout.
        int layoutId = AppData.getInstance().getAppLayout().getMeta().isRtl() ?
                R.layout.twitter_page_details_view_rtl :
                R.layout.twitter_page_details_view;
        
        View view = inflater.inflate(layoutId, container, false);
        AQuery aq = new AQuery(getActivity(), view);
        ImageView userImage = (ImageView) view.findViewById(R.id.twitter_list_header_user_image);
        Utils.UI.setImage(userImage, mEntry.getIcon(), 4);
        aq.id(R.id.twitter_list_header_screen_name).text(mEntry.getUser().getDisplayName());
        aq.id(R.id.twitter_list_header_user_name).text("@"
                + mEntry.getUser().getUserName());
        aq.id(R.id.twitter_list_header_user_follow_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller is looked up again at click time from mPageIndex rather than
                // captured when the view was built.
                TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
                controller.onFollowPressed(getActivity(), mEntry.getUser().getUserName());
            }
        }).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null));
        if (mIsDrillDown) {
            // don't show followers & tweets
            aq.id(R.id.twitter_list_header_tweets_number).gone();
            aq.id(R.id.twitter_list_header_followers_number).gone();
            aq.id(R.id.twitter_list_header_tweets_string).gone();
            aq.id(R.id.twitter_list_header_followers_string).gone();
        } else {
            // Tab lists show translated labels and counts formatted by
            // LocalizationManager.formatNumber.
            aq.id(R.id.twitter_list_header_tweets_string).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
            aq.id(R.id.twitter_list_header_followers_string).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));
            aq.id(R.id.twitter_list_header_tweets_number).text(
                    LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalStatuses()));
            aq.id(R.id.twitter_list_header_followers_number)
                    .text(LocalizationManager.getInstance().formatNumber(mEntry.getUser().getTotalFollowers()));
        }
        // Each link found in the description is backed by a TwitterLinkedText, so link clicks
        // reach the controller.
        TwitterUtils.setTextLinks(aq.id(R.id.twitter_details_page_description).getTextView(), mEntry.getDescription(),
                new TwitterLinkedText(), aq.id(R.id.twitter_description_container).getView());
        aq.id(R.id.twitter_details_page_time).text(mEntry.getTime());
        
        Utils.UI.addShareButton(mEntry.getSocialInfo(), aq, getActivity());

        final TwitterPageData.Retweeter retwitter= mEntry.getRetweeter();
        // The retweeter row is made visible only for a retweeter with a non-blank name; otherwise
        // its visibility stays as the layout defines it.
        if(retwitter != null && !Utils.Strings.isBlankString(retwitter.getName())) {
            aq.id(R.id.twitter_details_retweeter_container).visible();
            aq.id(R.id.twitter_details_retweeter_text).text(LocalizationManager.getInstance().getTranslatedString(
                    "HtmlTextTwitterRetweetDetails", null));
            aq.id(R.id.twitter_details_retweeter_name).text(retwitter.getName()).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
                    // The tab index is read from the arguments at click time. From a drill-down
                    // entry it is -1, so the new list inherits the callback context from the top
                    // of the stack.
                    controller.onLinkPressed(getActivity(), "@" + retwitter.getName(), getArguments().getInt("tab_index"));
                }
            });
        }
        // Colors are applied after every view is filled, including the optional retweeter row.
        LayoutApplier.getInstance().applyColors(view);
        
        return view;
    }

    /**
     * Routes a click on a description link, the inherited mLink, to the controller with this
     * fragment's tab index.
     */
    private class TwitterLinkedText extends LinkedText {
        @Override
        public void onClick(View textView) {
            TwitterController controller = (TwitterController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
            controller.onLinkPressed(getActivity(), mLink, getArguments().getInt("tab_index"));
        }

        @Override
        public LinkedText newInstance() {
            // Returning the subclass keeps instances created through newInstance routing clicks to
            // the controller.
            return new TwitterLinkedText();
        }
    }
}
