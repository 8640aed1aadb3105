/*
 * Shows one Facebook post with its comments: the post is a non-selectable list header and the
 * comments are list rows. Taps on like, unlike and comment send requests whose results come back
 * through the RequestListener methods. getPageData must run before onViewCreated, since only it,
 * through getHeaderData, sets mHeaderEntry, which createHeader reads throughout. The header entry
 * is looked up by the page, tab and item indexes in the fragment arguments, and the comment list
 * comes from the Facebook controller. onComplete marks the matching entry as liked, unliked or
 * commented, then refreshes the rows and rebuilds the header if the post itself changed.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookDetailsFragment extends PageListFragment implements AsyncFacebookRunner.RequestListener{
	/**
	 * The post being shown, set only by getHeaderData; onComplete changes its like and comment
	 * state in place.
	 */
	private FacebookPageData.FacebookEntry mHeaderEntry;
	/**
	 * The header view now in the list, kept so onComplete can remove it before adding a rebuilt
	 * one.
	 */
	private View mHeader;
	/**
	 * Captured in onCreateView and used by onComplete to post UI work and show the result toast.
	 */
	private FragmentActivity  mActivity;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = super.onCreateView(inflater, container, savedInstanceState);
		//remove empty view
		if (mPageListData.getItems().size() != 0) {

		}else{
			// With no comments yet, the empty view is taken out of the root, which must be a
			// ViewGroup for this cast; with comments nothing is removed.
			ViewGroup vg = (ViewGroup)view;
			vg.removeView(view.findViewById(android.R.id.empty));
			
		}
		
		mActivity =getActivity();
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		mHeader = createHeader();
		if (mHeader != null){
			// Passing false for isSelectable keeps the header from being selected as a list item.
			getListView().addHeaderView(mHeader, null, false);
		}
		
		// Unchecked cast: the list data must hold an ArrayList, and the adapter below is built on
		// this same list.
		ArrayList<FacebookPageData.FacebookEntry> items = (ArrayList<FacebookPageData.FacebookEntry>) mPageListData.getItems();
		
		// The id passed here is a view id, not a row layout; rows come from the overridden
		// getView, which inflates its own layout.
		FacebookCommentPageAdapter baseAdapter = new FacebookCommentPageAdapter(getActivity(), R.id.facebook_page_comments_list_message, items);

		// Wraps the comment adapter with the loading-footer layout and a flag that is true only
		// while the list data is not at EOF.
		mAdapter = new ListPageAdapter(getActivity(), baseAdapter, R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		setListAdapter(mAdapter);
		Utils.Log.d(getClass().getSimpleName(), "onViewCreated - Number of comment Items: " + items.size());
	}
	
	//get header's data, from page and tab index
	private void getHeaderData(Bundle args){
		// The keys match the Bundle built in FacebookController.onItemClicked; a missing key reads
		// as 0, so an absent argument points at page, tab or item 0.
		int pageIndex = args.getInt("page_index");
		int tabIndex  = args.getInt("tab_index");
        int itemIndex = args.getInt("item_index");
        
        // The activity must be a ConduitFragAct and the controller at page_index a
        // BaseCmsPageController, or these casts throw ClassCastException.
        BaseCmsPageController controller = (BaseCmsPageController) ((ConduitFragAct) getActivity()).getController(pageIndex);
        
        mHeaderEntry = (FacebookPageData.FacebookEntry)controller.getTabData(tabIndex).getItem(itemIndex);
	}
	
	/**
	 * Inflates the RTL or LTR header layout and fills it from mHeaderEntry; its buttons, texts and
	 * counts reflect the entry as it is at the time of the call.
	 */
	private View createHeader() {
		int resource = mIsRtl ? R.layout.facebook_page_comments_list_header_rtl : R.layout.facebook_page_comments_list_header;
		View view = LayoutInflater.from(getActivity()).inflate(resource, null);
		final AQuery aq = new AQuery(getActivity(),view);
		
		//set the header image
		Utils.UI.setImage(aq.id(R.id.facebook_list_comments_header_from_picture).getImageView(), mHeaderEntry.getFromPicture(), 4);

		//set message
		setIfNotEmpty(aq, R.id.facebook_list_comments_header_message, mHeaderEntry.getMessage());

		//set name
		setIfNotEmpty(aq, R.id.facebook_list_comments_header_from_name, mHeaderEntry.getFromName());
		

		setIfNotEmpty(aq, R.id.facebook_list_comments_header_name, mHeaderEntry.getName());
		
		// Integer division by 1000 before toTimeAgo, so a time of 90500 is passed as 90.
		aq.id(R.id.facebook_list_comments_header_likes_time).text(Utils.DateTime.toTimeAgo(mHeaderEntry.getTime()/1000));
		
		HashMap<String, String> items = new HashMap<String, String>();
		// The formatted count fills the "number" placeholder of the translated string; the like
		// count further down uses the same key.
		items.put("number", LocalizationManager.getInstance().formatNumber(mHeaderEntry.getCommentsCount()));
		aq.id(R.id.facebook_list_comments_header_comments_count).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookPostCommentsCount", items));
		
		// The photo view is made visible and loaded only when the post has a non-blank picture
		// URL.
		if(!Utils.Strings.isBlankString(mHeaderEntry.getPicture())){
			aq.id(R.id.facebook_list_comments_header_photo).visible().image(mHeaderEntry.getPicture(), false, true, 0, 0, new BitmapAjaxCallback(){
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					boolean hasVideo = !Utils.Strings.isBlankString(mHeaderEntry.getVideoUrl());
					// Resized with the header width and max-height dimensions, and told whether
					// the post has a video URL.
					iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm, R.dimen.facebook_detail_header_image_width, R.dimen.facebook_detail_header_image_max_height,hasVideo));
				}
			}).clicked(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A video URL wins and opens with ACTION_VIEW; otherwise the picture opens in
					// a one-item gallery at index 0, with the share fields null when the post has
					// no share info.
					if(!Utils.Strings.isBlankString(mHeaderEntry.getVideoUrl())){
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mHeaderEntry.getVideoUrl()));
						startActivity(i);
					}
					else{
						ConduitFragAct act = (ConduitFragAct)getActivity();
						act.showGallery(0,
										new String[]{mHeaderEntry.getPicture()}, 
										new String[]{mHeaderEntry.getMessage()}, 
										new String[]{""}, 
										new String[]{mHeaderEntry.getShareInfo() == null ? null : mHeaderEntry.getShareInfo().getTitle()},
										new String[]{mHeaderEntry.getShareInfo() == null ? null : mHeaderEntry.getShareInfo().getEmailSubject()},
										new String[]{mHeaderEntry.getShareInfo() == null ? null : mHeaderEntry.getShareInfo().getFbDesc()});
					}
				}
			});
		}
		
		
		//set social button
		Utils.UI.addShareButton(mHeaderEntry.getShareInfo(), aq, getActivity());
		
		// Like and comment controls are wired only when the post has an object id; without one,
		// neither container gets a listener or is hidden.
		if(mHeaderEntry.getObjectId() != null){
			final FacebookRequest facebookRequest = FacebookRequest.getInstance();
			
			if(mHeaderEntry.getIslikeable()){
				aq.id(R.id.facebook_list_comments_header_like_button_container).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mHeaderEntry.getWasLike()){
							// You already liked this 
							FacebookRequest.RequestEntry requestType = new FacebookRequest.RequestEntry(mHeaderEntry.getObjectId(), FacebookRequest.RequestEntry.TYPE_UNLIKE);
							// The fragment itself is the listener, and the request entry is passed
							// as state so onComplete knows which object and action a response
							// belongs to.
							facebookRequest.unlikeItem(mHeaderEntry.getObjectId(), FacebookDetailsFragment.this, requestType, getActivity());
						} else {
							// not liked yet..you want to like this post
							FacebookRequest.RequestEntry requestType = new FacebookRequest.RequestEntry(mHeaderEntry.getObjectId(), FacebookRequest.RequestEntry.TYPE_LIKE);
							facebookRequest.likeItem(mHeaderEntry.getObjectId(), FacebookDetailsFragment.this, requestType, getActivity());
						}
					}
					
				});
			} else {
				// hiding the "like" layout
				aq.id(R.id.facebook_list_comments_header_like_button_container).gone();
			}
			// commentWrapper is the same AQuery object as aq, so the id call in the commentable
			// branch moves it to the text view and the click listener is set on that text view;
			// the else branch hides the container.
			AQuery commentWrapper = aq.id(R.id.facebook_list_comments_header_comment_button_container); 
			if (mHeaderEntry.getIscommentable()){
				commentWrapper.id(R.id.facebook_list_comments_header_comment_button_text).text(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookAddCommentButton",  null));
				commentWrapper.clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						FacebookRequest.RequestEntry requestType = new FacebookRequest.RequestEntry(mHeaderEntry.getObjectId(), FacebookRequest.RequestEntry.TYPE_COMMENT);
						
						FacebookRequest.getInstance().showDialog(mHeaderEntry.getObjectId(), FacebookDetailsFragment.this, requestType, getActivity());
					}
					
				});
			} else {
				// hiding comment option
				commentWrapper.gone();
			}
			
		}
		
		int likeButtonImageId;
		String likeButtonTextKey;
		// The button names the action a tap will take: unlike, with its icon, after a like, and
		// like otherwise.
		if (mHeaderEntry.getWasLike()) {
			likeButtonImageId = R.drawable.unlike_icon;
			likeButtonTextKey = "HtmlTextFacebookUnikeComment";
		} else {
			likeButtonImageId = R.drawable.like_icon;
			likeButtonTextKey = "HtmlTextFacebookLikeComment";
		}
		
		aq.id(R.id.facebook_list_comments_header_like_button_text).text(LocalizationManager.getInstance().getTranslatedString(likeButtonTextKey, null));
		aq.id(R.id.facebook_list_comments_header_like_button_icon).image(likeButtonImageId);

		HashMap<String, String> nLikes = new HashMap<String, String>();
		nLikes.put("number", LocalizationManager.getInstance().formatNumber(mHeaderEntry.getLikeCount()));

		// Once the post is liked, the count uses the text key that includes the user.
		String likesTextKey = mHeaderEntry.getWasLike() ? "HtmlTextFacebookPostLikesCountIncludeYou" : "HtmlTextFacebookPostLikesCount";  
		
		aq.id(R.id.facebook_page_comments_list_header_like_count).text(LocalizationManager.getInstance().getTranslatedString(likesTextKey, nLikes));
		
		// Runs on every build, so a rebuilt header gets the same colors.
		LayoutApplier.getInstance().applyColors(view);
		
		return view;
	}
	
	@Override
	protected BaseListData getPageData(){

		// Sets mHeaderEntry first; the list returned is the comment list the controller created
		// when the post was clicked.
		Bundle args = getArguments();
		
		getHeaderData(args);
		
		int tabIndex  = args.getInt("tab_index");
		
		FacebookController controller = (FacebookController) ((ConduitFragAct) getActivity()).getController(mPageIndex);
		
		return controller.getCommentPageData(controller.getTabData(tabIndex).getCallbackContext(), mHeaderEntry.getObjectId());
	}


	@Override
	public void onComplete(String response, Object state) {
		final FacebookRequest.RequestEntry requestType = (FacebookRequest.RequestEntry)state;
		
		boolean posted = false;
		try {
			JSONObject json = new JSONObject(response);
			
			// A JSON object with an "id" or a "true" key counts as success.
			if (json.has("id") || json.has("true")){
				// succeed
				posted = true;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A plain "true" body is not a JSON object, so parsing throws and posted stays false, but
		// the string check still treats it as success; a body of {"id":"5"} succeeds through
		// posted.
		if (!posted && (response == null || !response.equals("true"))){
			FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post");
		} else {
			FacebookPageData.FacebookCommentsEntry entry = null;
			// The header post is checked first; otherwise the adapter rows are searched for the
			// matching object id, and null rows are skipped.
			if (mHeaderEntry.getObjectId().equals(requestType.getObjectId())){
				entry = mHeaderEntry;
			} else {
				// commenting/liking on old feed
				for(int i=0;i<mAdapter.getCount();i++){
					FacebookPageData.FacebookCommentsEntry tempEntry = (FacebookPageData.FacebookCommentsEntry) mAdapter.getItem(i);
					if (tempEntry != null && requestType.getObjectId().equals(tempEntry.getObjectId())){
						entry = tempEntry;
						break;
					}
				}
			}
			// If nothing matches, the response changes no entry and no toast is shown.
			if (entry != null) {
				switch(requestType.getRequestType()){
				case FacebookRequest.RequestEntry.TYPE_LIKE:
					entry.setWasLike(true);
					break;
				case FacebookRequest.RequestEntry.TYPE_COMMENT:
					entry.updateComment();
					break;
				case FacebookRequest.RequestEntry.TYPE_UNLIKE:
					entry.setWasLike(false);
					break;
				// An unknown request type returns before any refresh or toast.
				default: 
					// this can't be..
					return;
				}
				
				// Listener callbacks can arrive off the UI thread, so the list and header changes
				// are posted to it.
				mActivity.runOnUiThread(new Runnable(){
					public void run(){
						mAdapter.notifyDataSetChanged();
						// The header is built from its entry once, so it is built again to show
						// the change.
						if (mHeaderEntry.getObjectId().equals(requestType.getObjectId())){
							getListView().removeHeaderView(mHeader);
							mHeader = createHeader();
							getListView().addHeaderView(mHeader, null, false);
						}
						
						// POST_ACTIONS_TEXT is indexed by the request type, so each type constant
						// must be a valid index into it.
						FacebookRequest.getInstance().showResultToast(mActivity, FacebookRequest.RequestEntry.POST_ACTIONS_TEXT[requestType.getRequestType()] + " posted");
					}
				});

			}
		}
	}


	/**
	 * Each transport or Facebook error shows the same toast, ignores the state and leaves the
	 * entry unchanged.
	 */
	@Override public void onIOException(IOException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");
	}
	@Override public void onFileNotFoundException(FileNotFoundException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");	
	}
	@Override public void onMalformedURLException(MalformedURLException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");	
	}
	@Override public void onFacebookError(FacebookError e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post");	
	}
	
	/**
	 * getView casts every item to FacebookCommentsEntry, so each item in the list must be one or
	 * that cast fails.
	 */
	private  class FacebookCommentPageAdapter extends ArrayAdapter<FacebookPageData.FacebookEntry> {
		
		public FacebookCommentPageAdapter(Context context, int resourceId, List<FacebookPageData.FacebookEntry> objects) {
			super(context, resourceId, objects);
		}
		
		/**
		 * Returning false disables every comment row for item clicks; the like text still gets its
		 * own listener in getView.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position , View convertView, ViewGroup parent) {
			
			final FacebookPageData.FacebookCommentsEntry facebookCommentsEntry = (FacebookPageData.FacebookCommentsEntry) getItem(position);
			FacebookViewHolder vh;
			// New rows are inflated for the current direction and colored once; recycled rows
			// reuse the holder stored under the tag key and are not recolored.
			if (convertView == null) {	
				//inflate the layout
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(mIsRtl ? R.layout.facebook_page_comments_list_item_rtl :
					R.layout.facebook_page_comments_list_item, parent, false);
				vh = new FacebookViewHolder();

				vh.fromPicture = (ImageView)convertView.findViewById(R.id.facebook_page_comments_list_from_picture);
				vh.fromName = (TextView)convertView.findViewById(R.id.facebook_page_comments_list_from_name);
				vh.message = (TextView)convertView.findViewById(R.id.facebook_page_comments_list_message);
				vh.time = (TextView)convertView.findViewById(R.id.facebook_page_comments_list_time);
				vh.likeText = (TextView)convertView.findViewById(R.id.facebook_page_comments_list_like_text);
				// A keyed tag needs its key to be an id resource, which
				// R.id.facebook_list_header_root is.
				convertView.setTag(R.id.facebook_list_header_root, vh);

				LayoutApplier.getInstance().applyColors(convertView);
			} else {
				vh = (FacebookViewHolder)convertView.getTag(R.id.facebook_list_header_root);
			}

			
			Utils.UI.setImage(vh.fromPicture, facebookCommentsEntry.getFromPicture(), 4);
			vh.fromName.setText(facebookCommentsEntry.getFromName());
			vh.message.setText(facebookCommentsEntry.getMessage());
			vh.time.setText(Utils.DateTime.toTimeAgo(facebookCommentsEntry.getTime()/1000));
			// The like listener is set only when the comment has an object id; a recycled row's
			// listener is cleared first, so the row acts only for its own comment.
			vh.likeText.setOnClickListener(null);
			if (facebookCommentsEntry.getObjectId() != null){
				vh.likeText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FacebookRequest facebookRequest = FacebookRequest.getInstance();
						if (facebookCommentsEntry.getWasLike()){
							FacebookRequest.RequestEntry requestType = new FacebookRequest.RequestEntry(facebookCommentsEntry.getObjectId(), FacebookRequest.RequestEntry.TYPE_UNLIKE);
							facebookRequest.unlikeItem(facebookCommentsEntry.getObjectId(), FacebookDetailsFragment.this, requestType, getActivity());
						} else {
							// not liked yet..you want to like this post
							FacebookRequest.RequestEntry requestType = new FacebookRequest.RequestEntry(facebookCommentsEntry.getObjectId(), FacebookRequest.RequestEntry.TYPE_LIKE);
							facebookRequest.likeItem(facebookCommentsEntry.getObjectId(), FacebookDetailsFragment.this, requestType, getActivity());
						}
					}
				});
			}
			// The text names the next action: unlike for a liked comment, like otherwise.
			if(facebookCommentsEntry.getWasLike()){
				vh.likeText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookUnikeComment", null));
			}else
				vh.likeText.setText(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookLikeComment", null));
			
			
			return convertView;
		}
	}
	

	/**
	 * Holds a row's child views so findViewById runs once per inflated row.
	 */
	private static class FacebookViewHolder {

		ImageView fromPicture;

		TextView fromName;

		TextView message;

		TextView time;
		
		TextView likeText;

	}
	
	@Override
	protected void createLayoutsMap() {
		// Registers one layout under key 1 and makes key 1 the default.
		mDefaultLayout = 1;
		mLayouts.put(1, R.layout.facebook_page_comments_list_item);
	}
}
