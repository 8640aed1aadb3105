/*
 * Keeps cached responses in a private shared-preferences file, with one string per URL key. Each
 * string holds a small JSON object with the expiration time and the response text. Writing
 * serializes an item into that object and commits it, and reading parses it back into an item
 * carrying the URL it was looked up by.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesCacheManager implements CacheManager{

	/* Consts */
	private static final String SHARED_PREF_NAME = "CacheSharedPrefs";
	private static final String KEY_EXP_TIME = "ExpTime";
	private static final String KEY_RESPONSE = "Response";
	
	/* Members */
	SharedPreferences mSharedPreferences;
	
	/* Ctor */
	public SharedPreferencesCacheManager(Context context){
		
		mSharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	@Override
	public CacheItem getItem(String url) {
		CacheItem item = null;
		
		String cachedString = mSharedPreferences.getString(url, "");
		// Stored text that doesn't parse as an object with both keys lands in the empty catch, so
		// the method returns null as a miss.
		try {
			JSONObject cachedItemObj = new JSONObject(cachedString);
			long expTime = cachedItemObj.getLong(KEY_EXP_TIME);
			String response = cachedItemObj.getString(KEY_RESPONSE);
			item = new CacheItem();
			item.setUrl(url);
			item.setExpirationTime(expTime);
			item.setResponse(response);
			
		} catch (JSONException e) {
			
		}
		
		return item;
	}

	@Override
	public void setItem(CacheItem item) {
		
		try {
			JSONObject cacheItemObj = new JSONObject();
			cacheItemObj.put(KEY_EXP_TIME, item.getExpirationTime());
			cacheItemObj.put(KEY_RESPONSE, item.getResponse());
			
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(item.getUrl(), cacheItemObj.toString());
			editor.commit();
		} catch (JSONException e) {
			
		}
	}

}
