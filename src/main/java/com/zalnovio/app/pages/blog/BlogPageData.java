/*
 * Holds a blog page's configuration (feeds, layout number, layout meta) and the shape of a blog
 * entry. Each feed in meta.feeds is one tab: its title labels the tab, and getBaseList returns it
 * by tab index. FeedData.parseData turns a JSON response's models array into BlogEntry objects
 * using Gson. BlogEntry and geo expose only getters, so their fields are filled from JSON field
 * names.
 */
package com.zalnovio.app.pages.blog;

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

public class BlogPageData extends BasePageData{

	private static final String TAG = BlogPageData.class.getName();
	
	private Meta meta;
	
	private class Meta{
		
		private List<FeedData> feeds; // 1 feed == 1 tab.
		private int pageLayout;
		private PageLayout layout;
	}
	
	/**
	 * parseData reads the models array and converts each object to a BlogEntry through Gson. A
	 * JSONException, including a missing models key, is logged, and the entries parsed so far are
	 * returned, which may be an empty list.
	 */
	public static class FeedData extends BaseListData{
		@Override
		protected ArrayList<?> parseData(JSONObject data,
				int requestType) {
			super.parseData(data, requestType);
			
			Gson gson = new Gson();
			ArrayList<BlogEntry> result = new ArrayList<BlogPageData.BlogEntry>();
			
			try {
				JSONArray blogEntrys = data.getJSONArray("models");
				
				for (int i = 0; i < blogEntrys.length(); ++i) {
					JSONObject entry = blogEntrys.getJSONObject(i);
					
					BlogEntry blogEntry = gson.fromJson(entry.toString(), BlogEntry.class);
					result.add(blogEntry);	
				}
				
			} catch (JSONException e) {
				Log.e(BlogPageData.TAG, e.toString());
			}
			
			return result;
		}
	}
	
	public class BlogEntry
	{
		private String title;
		private String imageUrl;
		private String description;
		private String descriptionWithHtml;
		private String manipulatedHtml;
		private long datetime;
		private String link;
		private geo geo;
		private SocialInfo shareInfo;
		
		/**
		 * The entry's location, read by the map control in the detail view.
		 */
		public class geo
		{
			private double lon;
			private double lat;
			public double getLon()
			{
				return lon;
			}
			public double getLat()
			{
				return lat;
			}
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getImageUrl() {
			return imageUrl;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getDescriptionWithHtml() {
			return descriptionWithHtml;
		}
		
		public String getLink() {
			return link;
		}
		
		public geo getGeo()
		{	
			return geo;
		}
		
		public SocialInfo getSocialInfo()
		{
			return shareInfo;
		}
		
		public long getTime()
		{
			return datetime;
		}
		
		public String getManipulatedHtml() {
			return manipulatedHtml;
		}	
	}

	public int getPageLayout()
	{
		return this.meta.pageLayout;
	}
	
	@Override
	public ArrayList<String> getPageTabsTitles() {
		ArrayList<String> feedsTitles = new ArrayList<String> ();
		// Titles are returned in feed order, so title i labels the tab whose data getBaseList(i)
		// returns.
		for (BaseListData feed : this.meta.feeds) {
			feedsTitles.add(feed.getTitle());
		}
		return feedsTitles;
	}

	@Override
	public Fragment getPageFragment() {
		return new BlogListFragment();
	}

	@Override
	public BaseListData getBaseList(int tabIndex) {
		return meta.feeds.get(tabIndex);
	}
	
	@Override
	public String getCustomBGImage() {
		// Each link of the chain is checked, so a page without layout meta returns null.
		if(meta!=null && meta.layout!=null && meta.layout.getLayoutMeta()!=null){
			return meta.layout.getLayoutMeta().getCustomBGImage();
		}
		return null;
	}
	
}
