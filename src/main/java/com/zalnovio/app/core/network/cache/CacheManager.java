package com.zalnovio.app.core.network.cache;

/**
 * Keeps service responses by url, each with the absolute time (milliseconds) it expires at.
 */
public interface CacheManager {

	/**
	 * @return the item cached for url, or null when there is none.
	 */
	public CacheItem getItem(String url);

	/**
	 * Adds the item, or replaces the one cached for its url.
	 */
	public void setItem(CacheItem item);

	/**
	 * An item is a plain holder. The expiration is absolute milliseconds, not a duration from when
	 * it was stored.
	 */
	public static class CacheItem {

		/* Members */
		private String mUrl;
		private String mResponse;
		private long mExpirationTime;

		/* Ctor */
		public CacheItem(){
		}

		/**
		 * expirationTime is the moment the item stops being valid, in milliseconds.
		 */
		public CacheItem(String url, String response, long expirationTime){
			mUrl = url;
			mResponse = response;
			mExpirationTime = expirationTime;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public String getResponse() {
			return mResponse;
		}

		public void setResponse(String response) {
			mResponse = response;
		}

		public long getExpirationTime() {
			return mExpirationTime;
		}

		public void setExpirationTime(long expirationTime) {
			mExpirationTime = expirationTime;
		}
	}
}
