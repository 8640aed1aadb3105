/*
 * Data model for a Facebook page. Gson fills the post, comment and header entries from JSON whose
 * keys match the field names. FeedData and CommentsListData turn a "models" array into an entry
 * list; when a feed answer has no "models", it is read instead as the page header. Meta holds one
 * FeedData per tab, along with the page layout value and the layout meta used for the custom
 * background.
 */
package com.zalnovio.app.pages.facebook;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.SocialInfo;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPageData extends BasePageData {

	private final static String TAG = FacebookPageData.class.getName(); 
	
	public class FacebookCommentsEntry{
		protected String message;
		protected String fromPicture;
		protected String fromName;
		protected int likesCount;
		protected String id;
		protected long createdTime;
		protected boolean wasLike;
		
		public String getMessage() {
			return message;
		}
		public String getFromPicture() {
			return fromPicture;
		}
		public String getFromName() {
			return fromName;
		}
		public int getLikeCount() {
			return likesCount;
		}
		public String getObjectId() {
			return id;
		}		
		public long getTime() {
			return createdTime;
		}
		
		public boolean getWasLike() {
			return wasLike;
		}
		
		/**
		 * Each call changes likesCount by one without checking the previous state. For example, 10
		 * becomes 11 after true and 10 again after false, but two true calls in a row give 12.
		 */
		public void setWasLike(boolean waslike) {
			this.wasLike = waslike;
			if (waslike){
				likesCount++;
			}else{
				likesCount--;
			}
		}
		

		/**
		 * Does nothing for comments. FacebookEntry overrides it to add one to commentsCount, and
		 * it is called when a comment request succeeds.
		 */
		public void updateComment(){
		}		
	}
	
	public class FacebookEntry extends FacebookCommentsEntry{
		private String picture;
		private String name;
		private String videoUrl;
		private int commentsCount;
		private boolean likeable;
		private boolean commentable;
		private SocialInfo shareInfo;
				
		public String getName() {
			return name;
		}

		public String getPicture() {
			return picture;
		}		

		public String getVideoUrl() {
			return videoUrl;
		}
		
		public SocialInfo getShareInfo() {
			return shareInfo;
		}
		
		public boolean getIscommentable() {
			return commentable;
		}
		
		public boolean getIslikeable() {
			return likeable;
		}

		public int getCommentsCount() {
			return commentsCount;
		}
		
		@Override
		public void updateComment() {
			commentsCount++;
		}
		
	}
	
	public class FacebookHeaderEntry{
		private String picture;
		private String category;
		private String title;
		private int likesCount;
		
		public String getTitle() {
			return title;
		}

		public String getPicture() {
			return picture;
		}
		
		public String getCategory() {
			return category;
		}
		
		public int getLikesCount() {
			return likesCount;
		}
		
	}

	public static class CommentsListData extends BaseListData {
		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			Gson gson = new Gson();
			// An answer without "models" holds no comments, so the list is left as it is.
			JSONArray fbObjects = data.optJSONArray("models");
			super.parseData(data, requestType);
			if (fbObjects == null) {
				return null;
			}
			ArrayList<FacebookCommentsEntry> result = new ArrayList<FacebookPageData.FacebookCommentsEntry>();

			// A JSONException is logged, and the entries parsed before it are still returned.
			try {
				for (int i = 0; i < fbObjects.length(); i++) {
					JSONObject json = fbObjects.getJSONObject(i);
					FacebookCommentsEntry cmsEntry = gson.fromJson(json.toString(), FacebookCommentsEntry.class);
					result.add(cmsEntry);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				Log.e(TAG, Log.getStackTraceString(e));
			}
			
			return result;
		}		
	}

	public static class FeedData extends BaseListData {
		private FacebookHeaderEntry mFacebookHeaderEntry;
		
		/**
		 * A null answer returns null. An answer without "models" is parsed whole into the header
		 * entry and returns null, without calling super.parseData. Otherwise each element of
		 * "models" becomes a FacebookEntry.
		 */
		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			if (data == null) {
				return null;
			}
			
			Gson gson = new Gson();
			JSONArray fbObjects = data.optJSONArray("models");
			if (fbObjects == null){
				mFacebookHeaderEntry = gson.fromJson(data.toString(), FacebookHeaderEntry.class);
				return null;
			}
			super.parseData(data, requestType);
			ArrayList<FacebookEntry> result = new ArrayList<FacebookPageData.FacebookEntry>();

			try {
				for (int i = 0; i < fbObjects.length(); i++) {
					JSONObject json = fbObjects.getJSONObject(i);
					FacebookEntry cmsEntry = gson.fromJson(json.toString(), FacebookEntry.class);
					result.add(cmsEntry);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				Log.e(TAG, Log.getStackTraceString(e));
			}
			
			return result;
		}
		
		@Override
		public int getNumberOfResultsNeeded() {
			return 2;
		}

		public FacebookHeaderEntry getFacebookHeaderEntry() {
			return mFacebookHeaderEntry;
		}
	}	
	
	/**
	 * channels holds one FeedData per tab, in tab order. getBaseList indexes it by position, and
	 * getPageTabsTitles reads the titles in the same order.
	 */
	private class Meta {
		private List<FeedData> channels;
		private int pageLayout;
		private BasePageData.PageLayout layout;
	}
	
	private Meta meta;
	
	@Override
	public BaseListData getBaseList(int position) {
		// A position outside channels throws IndexOutOfBoundsException from List.get.
		return meta.channels.get(position);
	}
	
	@Override
	public Fragment getPageFragment() {
		// Each call returns a new fragment instance.
		return new FacebookListFragment();
	}
	
	@Override
	public ArrayList<String> getPageTabsTitles() {
		ArrayList<String> feedsTitles = new ArrayList<String>();
		for (BaseListData feed : meta.channels) {
			feedsTitles.add(feed.getTitle());
		}
		return feedsTitles;
	}
	
	public int getPageLayout() {
		return meta.pageLayout;
	}

	@Override
	public String getCustomBGImage() {
		// Returns null when meta, its layout or that layout's meta is missing.
		return meta != null && meta.layout != null && meta.layout.getLayoutMeta() != null ? meta.layout.getLayoutMeta().getCustomBGImage() : null;
	}
}
