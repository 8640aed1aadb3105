/*
 * Adapts the SQLite handler's Response rows to the CacheItem form the cache interface uses, keyed
 * by URL. Reads copy a stored row into a new item, and writes look the URL up first to choose
 * between updating the existing row and adding a new one.
 */
package com.zalnovio.app.core.network.cache;

import android.content.Context;

public class SQLiteCacheManager implements CacheManager{

	private SQLiteHandler mSqLiteHandler;
	
	public SQLiteCacheManager(Context context){
		mSqLiteHandler = new SQLiteHandler(context);
	}
	
	@Override
	public CacheItem getItem(String url) {
		
		CacheItem cacheItem = new CacheItem();
		Response response = new Response();
		response = mSqLiteHandler.getResponse(url);
		// A row with no URL counts as a miss, so the caller gets null rather than an empty item.
		if (response.getUrl() != null){
			cacheItem.setUrl(response.getUrl());
			cacheItem.setResponse(response.getResponse());
			cacheItem.setExpirationTime(response.getExpirationTime());
		} else {
			cacheItem = null;
		}
		
		return cacheItem;
	}

	@Override
	public void setItem(CacheItem cacheItem) {
		Response response = new Response();
		response = mSqLiteHandler.getResponse(cacheItem.getUrl());
		if (response.getUrl() != null){
			//update
			response.setUrl(cacheItem.getUrl());
			response.setResponse(cacheItem.getResponse());
			response.setExpirationTime(cacheItem.getExpirationTime());
			mSqLiteHandler.updateResponse(response);
		} else {
			//add
			response.setUrl(cacheItem.getUrl());
			response.setResponse(cacheItem.getResponse());
			response.setExpirationTime(cacheItem.getExpirationTime());
			mSqLiteHandler.addResponse(response);
		}
	}

}
