/*
 * Shows one tab of a Facebook page as a list of posts, with a non-selectable header holding the
 * page picture, title, category and likes count. The adapter reuses rows and loads post pictures
 * through AQuery. Tapping a picture opens a video link or the gallery, and tapping like, unlike or
 * comment sends a request through FacebookRequest with this fragment as the listener. On success,
 * onComplete updates the matching entry's like state or comment count and refreshes the list on
 * the UI thread; on failure the error callbacks show a toast. onCreate must set mPageLayout before
 * getView reads it.
 */
package com.zalnovio.app.pages.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookEntry;
import com.zalnovio.app.pages.facebook.FacebookPageData.FacebookHeaderEntry;
import com.zalnovio.app.pages.facebook.FacebookRequest.RequestEntry;
import com.zalnovio.app.views.PageTabs;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListFragment extends PageListFragment implements AsyncFacebookRunner.RequestListener{

	/**
	 * Caches one row's child views under the tag key R.id.facebook_list_item_root, so a recycled
	 * row skips the findViewById lookups.
	 */
	static class FacebookViewHolder {
		ImageView fromPicture;
		ImageView picture;
		TextView fromName;
		TextView message;
		TextView name;
		TextView likesCount;
		TextView commentsCount;
		TextView time;
		TextView likeText;
		TextView commentText;
	}

	class FacebookPageAdapter extends ArrayAdapter<FacebookEntry> {

		/**
		 * A single AQuery, built from the adapter's context, is rebound to each row through
		 * recycle in getView.
		 */
		private AQuery mListAq;
		
		public FacebookPageAdapter(Context context, int textViewResourceId,
				List<FacebookEntry> objects) {
			super(context, textViewResourceId, objects);
			mListAq = new AQuery(getContext());
		}

		/**
		 * Inflates and styles a row only when convertView is null; otherwise it takes the holder
		 * from the row's tag. Every bound value and click handler is then reset for the current
		 * entry, because a recycled row still carries the previous entry's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FacebookEntry facebookEntry = getItem(position);
			FacebookViewHolder facebookViewHolder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(FacebookListFragment.this.getActivity());
				int layoutId = R.layout.facebook_page_list_item;
				// The RTL row layout is chosen from the app layout meta, and only when a row is
				// first inflated.
				if (AppData.getInstance().getAppLayout().getMeta().isRtl()){
					layoutId = R.layout.facebook_page_list_item_rtl; 
				}
				convertView = inflater.inflate(layoutId, parent, false);
				facebookViewHolder = new FacebookViewHolder();

				facebookViewHolder.fromPicture = (ImageView) convertView
						.findViewById(R.id.facebook_list_item_from_picture);
				facebookViewHolder.picture = (ImageView) convertView
						.findViewById(R.id.facebook_list_item_photo);
				facebookViewHolder.fromName = (TextView) convertView
						.findViewById(R.id.facebook_list_item_from_name);
				facebookViewHolder.message = (TextView) convertView
						.findViewById(R.id.facebook_list_item_message);
				// In multi-pane mode the post message is clipped to three lines ending in an
				// ellipsis.
				if (mMultiPaneSupport){
					facebookViewHolder.message.setMaxLines(3);
					facebookViewHolder.message.setEllipsize(TextUtils.TruncateAt.END);
				}
				
				facebookViewHolder.name = (TextView) convertView
						.findViewById(R.id.facebook_list_item_name);
				facebookViewHolder.likesCount = (TextView) convertView
						.findViewById(R.id.facebook_list_item_likes_count);
				facebookViewHolder.commentsCount = (TextView) convertView
						.findViewById(R.id.facebook_list_item_comment_count);
				facebookViewHolder.time = (TextView) convertView
						.findViewById(R.id.facebook_list_item_time);
				facebookViewHolder.likeText = (TextView) convertView
						.findViewById(R.id.facebook_list_item_like_text);
				facebookViewHolder.commentText = (TextView) convertView
						.findViewById(R.id.facebook_list_item_comment_text);

				convertView.setTag(R.id.facebook_list_item_root,facebookViewHolder);
				
				ViewGroup convertViewVg = (ViewGroup)convertView;
				// The first child's tag lists the color keys for the bubble or classic style, and
				// it is set before applyColors runs on the row. Any mPageLayout other than
				// LAYOUT_BUBBLE gets the classic style with zero padding.
				if (mPageLayout == LAYOUT_BUBBLE) {
					convertViewVg.getChildAt(0).setTag("clr_contTypeB_bubbleItem_bg clr_contTypeB_bubbleItem_brdr"); 
				} else {
					convertView.setPadding(0, 0, 0, 0);
					convertViewVg.getChildAt(0).setTag("clr_contTypeA_bg clr_contTypeA_brdr"); 
				}
				FacebookListFragment.this.processViewAccordingToLayout(convertViewVg);
				LayoutApplier.getInstance().applyColors(convertView);
			} else
				facebookViewHolder = (FacebookViewHolder) convertView
						.getTag(R.id.facebook_list_item_root);

			// Rebinds the shared AQuery to this row, so the aq.id calls below find views inside
			// convertView.
			AQuery aq = mListAq.recycle(convertView); 
			
			Utils.UI.setImage(facebookViewHolder.fromPicture,
					facebookEntry.getFromPicture(), 4);
			// A blank picture URL hides the image view, so a recycled row does not keep showing
			// the previous post's picture.
			if (!Utils.Strings.isBlankString(facebookEntry.getPicture())) {
				aq.id(facebookViewHolder.picture)
				.visible()
				.image(facebookEntry.getPicture(), false, true, 0, 0, new BitmapAjaxCallback() {

					@Override
					protected void callback(String url, ImageView iv, Bitmap bm,
							AjaxStatus status) {
						boolean hasVideoUrl = !Utils.Strings.isBlankString(facebookEntry.getVideoUrl());
						iv.setImageBitmap(Utils.UI.getBitmap(iv.getResources(), bm,
								R.dimen.facebook_list_item_image_width,
								R.dimen.facebook_list_item_image_max_height, hasVideoUrl));
						
					}
				}).clicked(new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// With a video URL, the tap opens an ACTION_VIEW intent on it. Otherwise
	                	// it opens the gallery at index 0 with one-element arrays; the share
	                	// fields are null when the entry has no share info.
	                	if (!Utils.Strings.isBlankString(facebookEntry.getVideoUrl())){
	                		Intent intent = new Intent(Intent.ACTION_VIEW);
	                		intent.setData(Uri.parse(facebookEntry.getVideoUrl()));
	                		startActivity(intent);
	                	}else {
		            	    // The cast requires the hosting activity to be a ConduitFragAct.
		            	    ConduitFragAct conduitFragAct = (ConduitFragAct)getActivity();
		            	    conduitFragAct.showGallery(0, 
		        	        		new String[]{facebookEntry.getPicture()}, 
		        	        		new String[]{facebookEntry.getMessage()},
		        	        		new String[]{""},
		        	        		new String[]{facebookEntry.getShareInfo() == null ? null : facebookEntry.getShareInfo().getTitle()},
		        	        		new String[]{facebookEntry.getShareInfo() == null ? null : facebookEntry.getShareInfo().getEmailSubject()},
		        	        		new String[]{facebookEntry.getShareInfo() == null ? null : facebookEntry.getShareInfo().getFbDesc()});
	                	}
	                }
				});
			} else {
				aq.id(facebookViewHolder.picture).gone();
			}
			
						
			// set values if not empty
			setIfNotEmpty(aq,facebookViewHolder.fromName, facebookEntry.getFromName());
			
			setIfNotEmpty(aq,facebookViewHolder.message, facebookEntry.getMessage());
			
			setIfNotEmpty(aq,facebookViewHolder.name, facebookEntry.getName());
			
			aq.id(facebookViewHolder.likesCount).text(
					LocalizationManager.getInstance().formatNumber(facebookEntry.getLikeCount()));
			
			aq.id(facebookViewHolder.commentsCount).text(
					LocalizationManager.getInstance().formatNumber(facebookEntry.getCommentsCount()));
			
			// The entry time is divided by 1000 before toTimeAgo, so 1500000000000 becomes
			// 1500000000.
			aq.id(facebookViewHolder.time).text(Utils.DateTime.toTimeAgo(facebookEntry.getTime() / 1000));
			
			aq.id(facebookViewHolder.commentText).text(LocalizationManager.getInstance().
					getTranslatedString("HtmlTextFacebookAddCommentButton", null));

			String likeLabel;
			LocalizationManager localizationManager = LocalizationManager.getInstance();
			// The label follows the current wasLike value, so it flips after onComplete toggles
			// the value and calls notifyDataSetChanged.
			if (facebookEntry.getWasLike()){				
				likeLabel = localizationManager.getTranslatedString("HtmlTextFacebookUnikeComment", null);				
			}else {
				likeLabel =	localizationManager.getTranslatedString("HtmlTextFacebookLikePostButton", null);				
			}
			aq.id(facebookViewHolder.likeText).text(likeLabel);
			
			// Entries without an object id get no like or comment handlers. A recycled row's
			// handlers are cleared first, so the row acts only for its own entry.
			facebookViewHolder.likeText.setOnClickListener(null);
			facebookViewHolder.commentText.setOnClickListener(null);
			if (facebookEntry.getObjectId() != null){
				final FacebookRequest facebookRequest = FacebookRequest.getInstance();
				// Listeners are set only when the flag is true.
				if (facebookEntry.getIslikeable()){
					facebookViewHolder.likeText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {							
							// wasLike is read when the tap happens, not when the row is bound, so
							// the same handler sends a like or an unlike as the state changes.
							if (facebookEntry.getWasLike()){
								RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_UNLIKE);
								// This fragment is passed as the listener and requestEntry as the
								// state; onComplete later casts its state argument back to a
								// RequestEntry.
								facebookRequest.unlikeItem(facebookEntry.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
							}else{
								RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_LIKE);
								facebookRequest.likeItem(facebookEntry.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
							}
						}
					});
				}
				if (facebookEntry.getIscommentable()){
					facebookViewHolder.commentText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RequestEntry requestEntry = new RequestEntry(facebookEntry.getObjectId(), RequestEntry.TYPE_COMMENT);
							FacebookRequest.getInstance().showDialog(facebookEntry.getObjectId(), FacebookListFragment.this, requestEntry, getActivity());
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * Values compared against mPageLayout in getView, and keys of the layouts map in
	 * createLayoutsMap.
	 */
	private static final int LAYOUT_BUBBLE = 0;
	private static final int LAYOUT_CLASSIC = 1;
	/**
	 * AQuery bound to the header view; setFacebookHeader uses it each time it refreshes the
	 * header.
	 */
	private AQuery mHeaderAq;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the page layout from the controller's page data for mPageIndex. The casts require
		// a BaseCmsPageController whose page data is FacebookPageData.
		super.onCreate(savedInstanceState);
		BaseCmsPageController controller = 
				(BaseCmsPageController)((ConduitFragAct)getActivity()).getController(mPageIndex);
		FacebookPageData pageData = (FacebookPageData)controller.getPageData();
		mPageLayout = pageData.getPageLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		PageTabs.addPageTabs(view.findViewById(R.id.page_tabs_view_stub), mPageIndex, getActivity(), mTabIndex);
		
		int layoutId = getHeaderLayoutId();
		
		// The header is inflated with no parent. It is added with null data and isSelectable
		// false, so it does not respond as a list item.
		View headerView = LayoutInflater.from(getActivity()).inflate(layoutId, null);
		mHeaderAq = new AQuery(getActivity(), headerView);
		LayoutApplier.getInstance().applyColors(headerView);
		mList.addHeaderView(headerView, null, false);
		// If the header entry has not been parsed yet, the header stays empty until onDataChanged
		// calls this method again.
		setFacebookHeader();
		
		if (mMultiPaneSupport){
			mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		ArrayList<FacebookEntry> listData = (ArrayList<FacebookEntry>)mPageListData.getItems();
		
		// getView is overridden, so the text view id passed here is not used to build rows.
		FacebookPageAdapter adapter = new FacebookPageAdapter(getActivity(),
				R.id.facebook_list_item_from_name, listData);
		// The wrapper shows the loading footer only while the list data is not at EOF.
		mAdapter = new ListPageAdapter(this.getActivity(), adapter,
				R.layout.list_footer_loading_indicator,
				!mPageListData.isEOF());
		setListAdapter(mAdapter);
		return view;
	}

	@Override
	protected int getHeaderLayoutId() {
		return mIsRtl ? R.layout.facebook_list_header_rtl : R.layout.facebook_list_header;
	}
	
	private void setFacebookHeader() {
		// The cast requires mPageListData to be a FeedData. When no header entry has been parsed,
		// nothing is changed.
		FacebookHeaderEntry facebookHeaderEntry = 
				((FacebookPageData.FeedData)mPageListData).getFacebookHeaderEntry();
		if (facebookHeaderEntry != null){
			Utils.UI.setImage(mHeaderAq.id(R.id.facebook_list_header_picture).getImageView(),
					facebookHeaderEntry.getPicture(), 4);
			mHeaderAq.id(R.id.facebook_list_header_title).text(facebookHeaderEntry.getTitle());
			mHeaderAq.id(R.id.facebook_list_header_catagory).text(facebookHeaderEntry.getCategory());
			mHeaderAq.id(R.id.facebook_list_header_likes_count_text).text(
					LocalizationManager.getInstance().
					getTranslatedString("HtmlTextFacebookPageLikesCount", null));
			mHeaderAq.id(R.id.facebook_list_header_likes_count).text(
					LocalizationManager.getInstance().
					formatNumber(facebookHeaderEntry.getLikesCount()));
			
		}
	}

	/**
	 * A request succeeds when the response parses as a JSON object with an "id" or "true" key, or
	 * when the raw response is the text "true". For example, "true" is not a JSON object, so the
	 * parse throws and the plain string check accepts it. Entries are changed on the calling
	 * thread, while the adapter refresh and the toast are posted to the UI thread.
	 */
	@Override
	public void onComplete(String response, Object state) {
		final RequestEntry requestEntry = (RequestEntry) state;
		boolean isSucceded = false;
		try {
			JSONObject json = new JSONObject(response);
			if (!json.has("id") && !json.has("true")){
				isSucceded = false;
			}else{
				isSucceded = true;
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}

		if (isSucceded || (response != null && response.equals("true"))) {
			FacebookEntry changedEntry = null;
			// Finds the first adapter item whose object id matches the request; an item without
			// an object id, or the loading row (no item), matches none.
			for (int i = 0; i < mAdapter.getCount(); ++i){
				FacebookEntry entry = (FacebookEntry)mAdapter.getItem(i);
				if (entry != null && requestEntry.getObjectId().equals(entry.getObjectId())){
					changedEntry = entry;
					break;
				}
			}
			if (changedEntry != null){
				// Any request type other than like, comment or unlike returns without refreshing
				// the list or showing a toast.
				switch (requestEntry.getRequestType()) {
				case RequestEntry.TYPE_LIKE:
					changedEntry.setWasLike(true);
					break;
				case RequestEntry.TYPE_COMMENT:
					changedEntry.updateComment();
					break;
				case RequestEntry.TYPE_UNLIKE:
					changedEntry.setWasLike(false);	
					break;			
				default:
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
						FacebookRequest.getInstance().showResultToast(getActivity(),
								RequestEntry.POST_ACTIONS_TEXT[requestEntry.getRequestType()] + " posted" );
					}
				});
			}
			// A successful response for an object id that is no longer in the list ends here with
			// no refresh and no toast.
			return;
		}
		FacebookRequest.getInstance().showResultToast(getActivity(), "unable to post" );
		
	}

	/**
	 * All four error callbacks ignore the exception and the state, and show the same toast.
	 */
	@Override
	public void onIOException(IOException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post" );
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post" );
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post" );		
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		FacebookRequest.getInstance().showResultToast(getActivity(), "error during post" );		
	}

	/**
	 * Both layout keys map to the same row resource, with bubble as the default. getView picks the
	 * RTL variant by itself.
	 */
	@Override
	protected void createLayoutsMap() {
		mDefaultLayout = LAYOUT_BUBBLE;
		mLayouts.put(LAYOUT_BUBBLE, R.layout.facebook_page_list_item);
		mLayouts.put(LAYOUT_CLASSIC, R.layout.facebook_page_list_item);
	}
	
	/**
	 * The header refresh is posted to the UI thread before super.onDataChanged runs, but the post
	 * means it may run after super returns.
	 */
	@Override
	public void onDataChanged(int resultType, int requestType) {
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setFacebookHeader();
			}
		});
		
		super.onDataChanged(resultType, requestType);
	}

	/**
	 * This only stores the flag. It affects rows inflated later (message clipping) and the choice
	 * mode set in onCreateView.
	 */
	@Override
	public void setMultiPaneDisplay(boolean set) {
		mMultiPaneSupport = set;
	}
}
