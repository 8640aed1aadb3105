/*
 * Shows one Twitter feed as a list, with a header that holds either a user's profile (names,
 * counts, picture, follow button) or the search query. onCreate takes the page layout from the
 * controller's page data. onCreateView adds page tabs when mTabIndex is not -1, inflates the
 * header, and wraps a TwitterPageAdapter in a ListPageAdapter whose loading footer shows while the
 * feed is not at EOF. The header is filled in onViewCreated and again on each onDataChanged. Row
 * clicks, link taps and the follow button go to the TwitterController at mPageIndex; when the
 * "tab_index" argument is -1 the fragment also opens the feed link through PagesManager.
 */
package com.zalnovio.app.pages.twitter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.views.PageTabs;

import java.util.ArrayList;
import java.util.List;

/**
 * A list page for the tweets of the feed held in mPageListData, which must be a TweetsListData.
 */
public class TwitterListFragment extends PageListFragment {
	/**
	 * Set only in createHeader, and only when the header inflates; setHeaderData reads it, so the
	 * header must be created before it is filled.
	 */
	private AQuery mHeaderAq;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a ConduitFragAct, and its controller at mPageIndex must hold
		// TwitterPageData; otherwise the casts throw ClassCastException.
		BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
		TwitterPageData data = (TwitterPageData) controller.getPageData();
		mPageLayout = data.getPageLayout();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (mTabIndex != -1) {
			PageTabs.addPageTabs(view.findViewById(R.id.page_tabs_view_stub), mPageIndex, getActivity(), mTabIndex);
		}
		// The header is added before setListAdapter below, because older Android versions reject
		// addHeaderView once an adapter is set.
		createHeader(inflater);
		// Unchecked cast: the feed items must be TwitterEntry objects, as TweetsListData.parseData
		// produces.
		ArrayList<TwitterPageData.TwitterEntry> listData = (ArrayList<TwitterPageData.TwitterEntry>) mPageListData.getItems();
		TwitterPageAdapter adapter = new TwitterPageAdapter(getActivity(), R.id.twitter_list_item_screen_name, listData);
		// The last argument shows the loading footer only while more items can still be fetched.
		mAdapter = new ListPageAdapter(getActivity(), adapter, R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		setListAdapter(mAdapter);
	    // A "tab_index" argument of -1 marks a page opened on its own rather than as a tab. The
	    // feed's link is then opened right away.
	    if (getArguments().getInt("tab_index")==-1) {
		    String link = this.getArguments().getString("link");
			PagesManager.getInstance().openNewPage(mPageListData, link);
		}
		// Single choice keeps the selected row checked when the list sits beside a detail pane.
		if(mMultiPaneSupport) {
			mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		return view;
	}
	
	/**
	 * Inflates the layout chosen by getHeaderLayoutId without a parent. The header is added as a
	 * non-selectable list header, so tapping it never reaches onListItemClick as an item.
	 */
	private void createHeader(LayoutInflater inflater) {
		View headerView = inflater.inflate(getHeaderLayoutId(), null);
		if (headerView != null) {
			mHeaderAq = new AQuery(getActivity(), headerView);
			LayoutApplier.getInstance().applyColors(headerView);
			mList.addHeaderView(headerView, null, false);
		}
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		// The header is filled as soon as the view exists, before the base class finishes its own
		// view setup.
		setHeaderData();
        super.onViewCreated(view, savedInstanceState);
    }
	
	// Sets the list Header data. Note! this method should be called after header view is created
	private void setHeaderData() {
		TwitterPageData.TweetsListData tweetListData = (TwitterPageData.TweetsListData) mPageListData;
		if(tweetListData.getType() == TwitterPageData.TweetsListData.TYPE_USER) {
			final TwitterPageData.TweetsListData.UserMetaData userMetaData = tweetListData.getUserMetaData();
			if (userMetaData!=null) {
				TextView tweetsString = mHeaderAq.id(R.id.twitter_list_header_tweets_string).getTextView();
				tweetsString.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterTweets", null));
				TextView followersString = mHeaderAq.id(R.id.twitter_list_header_followers_string).getTextView();
				followersString.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowers", null));
				
				AQuery button = mHeaderAq.id(R.id.twitter_list_header_user_follow_btn);
				// The follow button passes the profile's user name, not its display name, to the
				// controller.
				button.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
						controller.onFollowPressed(getActivity(), userMetaData.getUser().getUserName());
					}
				}).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextTwitterFollowButton", null));
	
				mHeaderAq.id(R.id.twitter_list_header_screen_name).text(userMetaData.getUser().getDisplayName());
				mHeaderAq.id(R.id.twitter_list_header_user_name).text("@" + userMetaData.getUser().getUserName());
				mHeaderAq.id(R.id.twitter_list_header_tweets_number).text(LocalizationManager.getInstance().formatNumber(userMetaData.getUser().getTotalStatuses()));
				mHeaderAq.id(R.id.twitter_list_header_followers_number).text(LocalizationManager.getInstance().formatNumber(userMetaData.getUser().getTotalFollowers()));
				String imageUrl = userMetaData.getUser().getImageUrl();
				Utils.UI.setImage(mHeaderAq.id(R.id.twitter_list_header_user_image).getImageView(), imageUrl, 4);
			}
		} else {
			TwitterPageData.TweetsListData.QueryMetaData queryMetaData = tweetListData.getQueryMetaData();
			if(queryMetaData!=null) {
				mHeaderAq.id(R.id.twitter_list_header_query).text("#" + queryMetaData.getQuery());
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    if (getArguments().getInt("tab_index")!=-1) {
	    	super.onListItemClick(l, v, position, id);  
	    } else {
		 	position = calibrateIndex(position, true);
	    	if (position != mSelectedItem ||  v == null) {
				mSelectedItem = position;
				TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
				controller.onItemClicked(getActivity(), position, false);
			}
	    }
	}
	
	@Override
	protected int getHeaderLayoutId() {
		TwitterPageData.TweetsListData tweetListData = (TwitterPageData.TweetsListData) mPageListData;
		return tweetListData.getType() == TwitterPageData.TweetsListData.TYPE_USER ? 
			AppData.getInstance().getAppLayout().getMeta().isRtl() ?  R.layout.twitter_user_list_header_rtl : R.layout.twitter_user_list_header: R.layout.twitter_query_list_header;
	} 
	
	private void openItemAtPosition(int position) {
		mList.setItemChecked(calibrateIndex(position, true), true);
		if (position != mSelectedItem) {
			mSelectedItem = position;
			boolean fromTab = (getArguments().getInt("tab_index")==-1)? false:true;
			TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
			controller.onItemClicked(getActivity(), position, fromTab);
		}
    }

	/**
	 * Caches a row's child views under the R.id.twitter_list_item_root tag key, so recycled rows
	 * skip findViewById.
	 */
	private static class TwitterViewHolder {
		TextView screenName;
		TextView userName;
		TextView description;
		TextView time;
		TextView retwitterName;
		ImageView tweetImage;
		LinearLayout retwitterNameContainer;
	}
	
	private class TwitterPageAdapter extends ArrayAdapter<TwitterPageData.TwitterEntry> {
        public TwitterPageAdapter(Context context, int textViewResourceId, List<TwitterPageData.TwitterEntry> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	TwitterPageData.TwitterEntry twitterEntry = getItem(position);
            TwitterViewHolder twitterViewHolder = null;
            if (convertView == null) {
            	LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(mIsRtl? R.layout.twitter_page_list_item_rtl : R.layout.twitter_page_list_item, 
                		parent, false);
                twitterViewHolder = new TwitterViewHolder();
                twitterViewHolder.tweetImage = ((ImageView) convertView.findViewById(R.id.twitter_list_item_icon));
                twitterViewHolder.screenName = ((TextView) convertView.findViewById(R.id.twitter_list_item_screen_name));
                twitterViewHolder.userName = ((TextView) convertView.findViewById(R.id.twitter_list_item_user_name));
                twitterViewHolder.description = ((TextView) convertView.findViewById(R.id.twitter_list_item_description));
                // The three-line limit is applied only when a row is created, so changing
                // multi-pane mode later leaves existing rows as they are.
                if(mMultiPaneSupport) {
                	twitterViewHolder.description.setMaxLines(3);
                }
                twitterViewHolder.time = ((TextView) convertView.findViewById(R.id.twitter_list_item_time));
                twitterViewHolder.retwitterName = (TextView)convertView.findViewById(R.id.retweeter_name);
                twitterViewHolder.retwitterNameContainer = (LinearLayout)convertView.findViewById(R.id.retweeter_name_container);
                convertView.setTag(R.id.twitter_list_item_root, twitterViewHolder);
                ViewGroup rootView = (ViewGroup)convertView;
        		// The first child's tag names the colour keys for the bubble or classic look. It
        		// is set before the row is processed and coloured just below.
        		if (mPageLayout == LAYOUT_BUBBLE) {
        			rootView.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr");
        		} else {
        			convertView.setPadding(0,0,0,0);
    				rootView.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr");
        		}
    			processViewAccordingToLayout((ViewGroup)convertView);
        		LayoutApplier.getInstance().applyColors(convertView);
            } else{
            	twitterViewHolder = (TwitterViewHolder)convertView.getTag(R.id.twitter_list_item_root);
            }
            // If the row root is not a LinearLayout, the error is logged and the row is still
            // bound and returned.
            try {
            	((LinearLayout)convertView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            } catch (ClassCastException exp) {
            	Utils.Log.e(getClass().getSimpleName(), "Error with views recycle", exp);
            }
            
            if(twitterViewHolder != null) {
	            twitterViewHolder.screenName.setText(twitterEntry.getUser().getDisplayName());
	            // The TwitterLinkedText passed here serves only as a prototype; buildLinkedText
	            // makes a fresh copy for each link.
	            TwitterUtils.setTextLinks(twitterViewHolder.description, twitterEntry.getDescription(), new TwitterLinkedText(), convertView);
	            twitterViewHolder.userName.setText(twitterEntry.getUser().getUserName());
	            twitterViewHolder.time.setText(twitterEntry.getTime());
	            // The entry's own icon is used first, then the author's picture. If both are
	            // missing, the URL stays null.
	            String imageUrl = twitterEntry.getIcon();
	            if (imageUrl == null && twitterEntry.getUser() != null) {
					imageUrl = twitterEntry.getUser().getImageUrl();
				}
	            Utils.UI.setImage(twitterViewHolder.tweetImage, imageUrl, 4);
	    		String retwitterName = twitterEntry.getFormattedRetweeterName();
	    		// Visibility is set in both branches, because a recycled row may still show the
	    		// previous tweet's retweeter.
	    		if(!Utils.Strings.isBlankString(retwitterName)) {
	    			twitterViewHolder.retwitterName.setText(retwitterName);
	    			twitterViewHolder.retwitterNameContainer.setVisibility(View.VISIBLE);
	    		} else {
	    			twitterViewHolder.retwitterNameContainer.setVisibility(View.GONE);
	    		}
            }
            return convertView;
        }
    }
   
    /**
     * A link span that sends its URL and the "tab_index" argument to the controller. newInstance
     * lets TwitterUtils make one span per link.
     */
    private class TwitterLinkedText extends LinkedText{
    	@Override
    	public void onClick(View widget) {
    		TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
    		controller.onLinkPressed(getActivity(), mLink, getArguments().getInt("tab_index"));
		}
    	
    	@Override
		public LinkedText newInstance() {
			return new TwitterLinkedText();
		}
    };
    
    @Override
	public void onDestroy() {
		// Only a page opened without tabs tells the controller that its list is going away, and it
		// does so before the base teardown.
		if(mTabIndex == -1){
			TwitterController controller = (TwitterController) ((ConduitFragAct)getActivity()).getController(mPageIndex);
			controller.listOnDestroy();
		}
		super.onDestroy();
	}

	@Override
    protected void createLayoutsMap() {
	    // Bubble and classic both map to the same row layout; the two looks differ only in the
	    // tagging and padding done in getView.
	    mDefaultLayout = LAYOUT_BUBBLE;
	    mLayouts.put(LAYOUT_BUBBLE, R.layout.twitter_page_list_item);
	    mLayouts.put(LAYOUT_CLASSIC, R.layout.twitter_page_list_item);
    }

    @Override
    public void onDataChanged(int resultType, int requestType) {
        // runOnUiThread runs the update at once when already on the UI thread, and posts it
        // otherwise. So the header may update before or after the base class handles the new data.
        getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				setHeaderData();
			}
        });
        super.onDataChanged(resultType, requestType);
    }
    
    @Override
    public void setMultiPaneDisplay(boolean display){
    	// Only stores the flag. It affects choice mode in onCreateView and rows created
    	// afterwards, so it must be set before the view is built to apply fully.
    	mMultiPaneSupport =  display;
    }


}
