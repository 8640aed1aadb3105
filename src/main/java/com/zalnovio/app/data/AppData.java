/*
 * Holds app-wide configuration in one lazily created instance: header, layout, navigation type,
 * settings, identity strings and the list of page data, exposed mostly through getters.
 * setPages(JSONArray) fills the page list by turning each JSON page object into the BasePageData
 * subclass that PagesRegistery maps its "type" string to. getPageIndexById then searches that list
 * by id. The nested holder classes are only read through their getters; HeaderFragment reads
 * Header, appLayout.meta and the navigation type to build the header.
 */
package com.zalnovio.app.data;

import android.util.Log;

import com.zalnovio.app.PagesRegistery;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppData {

	/**
	 * JSON key whose value picks the page data class in setPages.
	 */
	private static final String KEY_TYPE = "type";
	
	
	private static final String TAG = AppData.class.getName();
	
	public class appBranding
	{
		private boolean showAppLinks;
		private String link;
		private String name;
		
		public boolean isShowAppLinks()
		{
			return this.showAppLinks;
		}
		
		public String getLink()
		{
			return link;
		}
		
		public String getName()
		{
			return name;
		}
		
	}
	
	public class appSettings
	{
		private boolean showAdsBarOnHeader ;
		
		public boolean isShowAdsBarOnHeader()
		{
			return showAdsBarOnHeader;
		}
		
		 private appBranding brand;
		 
		 public appBranding getBrand()
		 {
			 return this.brand;
		 }
	}
	
	
	public class Header
	{
		
		 private int type;
		 
		 private String imageUrl;
		 
		 private String content;
		 
		 /**
		  * HeaderFragment's switch handles only the text and image values, so
		  * HEADER_TYPE_TEXT_IMAGE leaves both header views as the layout defines them.
		  */
		 public final static int HEADER_TYPE_TEXT = 0;
		 public final static int HEADER_TYPE_IMAGE = 1;
		 public final static int HEADER_TYPE_TEXT_IMAGE = 2;
		 		
		 public String getContent()
		 {
			 return this.content;
		 }
		 
		 public int getType()
		 {
			 return this.type;
		 }
		 
		 
		 public String getImageUrl()
		 {
			 return this.imageUrl;
		 }
	}
	
	public class appLayout
	{
		private String backgroundImage;
		public class meta
		{
			private String bgImage;
			
			private class header
			{
				private int type;
				private String content;
			}
			
			private boolean isRtl;
			
			public boolean isRtl()
			{
				return this.isRtl;
			}
		}
		
		private meta meta ;
		
		public String getBackgroundImage()
		{
			return this.backgroundImage;
		}
		
		public meta getMeta()
		{
			return this.meta;
		}
	}

	// Singleton
	private static AppData mInstance;
	
	/**
	 * Values stored in navigationType; HeaderFragment shows a home button only for NAV_LIST,
	 * NAV_GRID and NAV_SLIDING_MENU.
	 */
	public static final int NAV_TAB = 0;
	public static final int NAV_TOP_TAB = 1; 
	public static final int NAV_LIST = 2; 
	public static final int NAV_GRID = 3; 
	public static final int NAV_SLIDING_MENU = 4; 
	
	private List<BasePageData> pages;
	
	private Header header; 
	
	private appLayout appLayout;
	
	private int navigationType;
	
	private appSettings appSettings; 
	
	private String appIcon;
	
	private String appLabel;
	
	private String appLink;
	
	private String appVersion;
	
	private String eulaUrl;
	
	private String appId;
	
	/**
	 * Predefined Page Types
	 */
	public final static String TYPE_CALL_US = "308af5fa-e91b-d7e7-1926-acfea8f266dc";
	public final static String TYPE_MAIL_US = "ec79d314-f6aa-f396-a651-3f9b3344dd99";
	public final static String TYPE_AUDIO = "30be1358-8b36-4d22-b6d2-50c38f4246c4";
	
	
	
    // Hiding the default constructor for Singleton
    private AppData() {
    	mInstance = this;
    	// Starting with an empty list lets setPages(JSONArray) append without a null check.
    	pages = new ArrayList<BasePageData>();
    }
    
    /**
     * Get a singleton instance of the AppData
     * @return The AppData singleton instance
     */
    public static AppData getInstance() {
    	// Created on the first call; every later call returns that same object.
    	if(null == mInstance) {
    		mInstance = new AppData();
    	}
    	return mInstance;
    }
    
    public List<BasePageData> getPages() {
    	return this.pages;
    }
    
    public void setPages(List<BasePageData> pages) {
    	// Stores the given list itself, so later setPages(JSONArray) calls append into the
    	// caller's list.
    	this.pages = pages;
    }
    
    public Header getHeader()
    {
    	return this.header;
    }
    
    public appLayout getAppLayout()
    {
    	return this.appLayout;
    }
    
    public void setNavigationType(int type)
    {
    	this.navigationType = type;
    }
    
    public int getNavigationType()
    {
    	return this.navigationType;
    }
    
    public appSettings getAppSettings()
    {
    	return this.appSettings;
    }
    
    public String getAppIcon()
    {
    	return this.appIcon;
    }
    
    public String getAppLabel()
    {
    	return this.appLabel;
    }
    
    public String getAppLink()
    {
    	return this.appLink;
    }
    
    public String getAppVersion()
    {
    	return this.appVersion;
    }
    
    public String getEulaUrl()
    {
    	return this.eulaUrl;
    }
    
    public void setAppId(String appId)
    {
    	this.appId = appId;
    }
    
    public String getAppId()
    {
    	return this.appId;
    }
    
    /**
     * Appends to the current list without clearing it, so parsing the same array twice leaves each
     * page in the list twice.
     */
    public void setPages(JSONArray array) throws JSONException{
    	
    	// The exclusion strategy makes Gson skip any field named mCallbackContext and any field of
    	// type CallbackContext when filling page objects.
    	Gson gson =  new GsonBuilder().addDeserializationExclusionStrategy(new ExclusionStrategy() {
			
			public boolean shouldSkipField(FieldAttributes fieldAttr) {
				return (fieldAttr.getName().equals("mCallbackContext") );
			}
			
			public boolean shouldSkipClass(Class<?> classType) {
				return (classType.equals(CallbackContext.class));
			}
		}).create();
		
		for (int i = 0; i < array.length(); i++) {
			JSONObject page = array.getJSONObject(i);
			// optString does not throw when the key is missing, so a page without a type falls to
			// the BasePageData branch.
			String type = page.optString(KEY_TYPE);
			
			Class<?> clazz = PagesRegistery.getInstance().getPageDataClass(type);
			if (clazz != null){
				try {
					pages.add((BasePageData) gson.fromJson(page.toString(), clazz));
				}catch (Exception e) {
					Log.e(TAG, "Parse Exception", e);
				}
			}else{
				// No catch here: a Gson failure on an unregistered type leaves setPages, keeping
				// the pages added before it.
				BasePageData pageData = gson.fromJson(page.toString(), BasePageData.class);
				pages.add(pageData);
			}
				
		}
    }
     
   /**
    * Linear search by id; for ids [a, b, c], "c" gives 2, but an unknown id also gives 0, the same
    * as a match on the first page.
    */
   public int getPageIndexById(String id){
    	for (int i = 0; i < this.pages.size(); i++) {
			if (this.pages.get(i).getId().equals(id))
				return i;
		}
    	return 0;
    }
    
}
