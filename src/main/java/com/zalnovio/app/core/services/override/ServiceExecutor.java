package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.network.cache.CacheManager;
import com.zalnovio.app.core.network.cache.SharedPreferencesCacheManager;
import com.zalnovio.app.core.services.CallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract entity that provides the skeleton for service execution.
 * Heritors of this class provide logic for specific services.
 */
public abstract class ServiceExecutor {
	
	/* Members */
	protected CacheManager mCacheManager;
	
	/**
	 * Performs service execution.
	 */
	public void executeService(Context context, String name, JSONObject 
			params, CallBack<JSONObject> resultCb, JSONObject
			postParams, int executeType, boolean forceNoCache) throws JSONException {
		
		// setup cache.
		mCacheManager = new SharedPreferencesCacheManager(context);
	}
	
}
