package com.zalnovio.app.core.services;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The services the back end offers, by name. The service map JSON lists them as
 * {"services": [{"name": "CMS_TWITTER_USER_GET", "url": "http://host/twitter/{screenName}"}, ...]};
 * a url may hold {macros} that UrlGenerator fills.
 */
public class ServiceMap {

	/* SingleTon */
	private static ServiceMap mInstance;

	public static ServiceMap getInstance(){
		if (mInstance == null){
			mInstance = new ServiceMap();
		}
		
		return mInstance;
	}

	/* Members */
	private HashMap<String, ServiceMapEntry> mEntries = new HashMap<String, ServiceMapEntry>();

	/**
	 * Fetches the service map from url, keeps its entries and hands its JSON to callBack.
	 */
	public void getServiceMap(Context context, String url, final CallBack<JSONObject> callBack){
		// The map's entries are replaced inside success, before the caller's callback runs.
		new AjaxCallback(context).ajax(url, new CallBack<JSONObject>(){

			@Override
			public void success(JSONObject result) {
				try {
					HashMap<String, ServiceMapEntry> entries = new HashMap<String, ServiceMapEntry>();
					JSONArray services = result.getJSONArray("services");
					for (int i = 0; i < services.length(); ++i){
						JSONObject service = services.getJSONObject(i);
						entries.put(service.getString("name"), new ServiceMapEntry(service.getString("url")));
					}
					// Swapped in only after every service parses, so a malformed map keeps the
					// previous entries. For a repeated name, the last url wins.
					mEntries = entries;
				} catch (JSONException e) {
					callBack.fail("failed to parse service map.");
					return;
				}
				callBack.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				callBack.fail(errorMsg);
			}});
	}

	public ServiceMapEntry getServiceEntry(String name){
		// Null for an unknown name or before any map has loaded.
		return mEntries.get(name);
	}

	public static class ServiceMapEntry {

		/* Members */
		private String mUrl;

		public ServiceMapEntry(String url){
			mUrl = url;
		}

		public String getUrl(){
			return mUrl;
		}
	}
}
