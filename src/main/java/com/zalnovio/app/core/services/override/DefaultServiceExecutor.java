/*
 * Runs a named service through the URL cache, with executeType choosing how cached data and the
 * network combine. Types 0 and 1 answer from a cached entry first, and type 3 tries the network
 * and falls back to the cache on failure. Each network success refreshes the cache entry before
 * the caller hears of it.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;

import com.zalnovio.app.core.network.cache.CacheManager;
import com.zalnovio.app.core.services.AjaxCallback;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.ServiceMap;
import com.zalnovio.app.core.services.UrlGenerator;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultServiceExecutor extends ServiceExecutor {
	
	@Override
	public void executeService(final Context context, final String name, JSONObject params, final CallBack<JSONObject> resultCb,
			JSONObject postParams, final int executeType, boolean forceNoCache) throws JSONException {
		// Must come first: the base call creates mCacheManager, which the lookup below and the
		// network callback both use.
		super.executeService(context, name, params, resultCb, postParams, executeType, forceNoCache);
		
		ServiceMap.ServiceMapEntry service = ServiceMap.getInstance().getServiceEntry(name);
		final String url = UrlGenerator.getInstance().generateUrl(service.getUrl(), params);
		
		boolean shouldGoToNetwork = true;
		final CacheManager.CacheItem cacheItem = mCacheManager.getItem(url);
		if (cacheItem != null){
			if (executeType == 0 || executeType == 1){
				
				// 1 = stale cached data, 0 = fresh cached data
				int resultType = 1;
				// Fresh means the stored expiration still lies in the future; then resultType
				// becomes 0 and no request follows, otherwise the stale data goes out tagged 1.
				if (cacheItem.getExpirationTime() > (new Date().getTime() + 0)){
					shouldGoToNetwork = false;
					resultType = 0;
				} 
				
				JSONObject result = new JSONObject();
				result.put("data", new JSONObject(cacheItem.getResponse()));
				result.put("dataSource", resultType);
				resultCb.success(result);
			}
		}
		
		if (shouldGoToNetwork){
			AjaxCallback ajaxCallback = new AjaxCallback(context);
			ajaxCallback.ajax(url, new CallBack<JSONObject>(){

				@Override
				public void success(JSONObject result) {
					
					try{
						int maxAge = result.getInt("maxAge");
						// Expiration is the current time plus maxAge, so with maxAge 60000 an
						// entry stored at time T stays fresh until T + 60000.
						CacheManager.CacheItem newCacheItem = new CacheManager.CacheItem(url, result.get("result").toString(), new Date().getTime() + maxAge);
						mCacheManager.setItem(newCacheItem);
						
						// Type 1 with a cached entry has already answered, so this fetch only
						// refreshes the cache; under type 0 an expired entry means the caller
						// hears twice, stale then network.
						if (!(executeType == 1 && cacheItem != null)) {
							JSONObject returnJson = new JSONObject();
							returnJson.put("data", result.get("result"));
							// 2 = data from network
							returnJson.put("dataSource", 2);
							resultCb.success(returnJson);
						}
					}catch(JSONException e){
						resultCb.fail("failed to parse response.");
					}

				}

				@Override
				public void fail(String msg) {
					if (executeType == 1 && cacheItem != null){
						//async return ==> do nothing
					} else if (executeType == 3 && cacheItem != null){
						try {
							JSONObject responseFromCache = new JSONObject();
							responseFromCache.put("data", new JSONObject(cacheItem.getResponse()));
							responseFromCache.put("dataFrom", "responseFromCache");
					        resultCb.success(responseFromCache);
						} catch (JSONException e) {
							resultCb.fail(msg);
						}

					} else {
						resultCb.fail(msg);
					}
				}});
		}
		
		
	}


}
