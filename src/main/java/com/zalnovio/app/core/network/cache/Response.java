package com.zalnovio.app.core.network.cache;

/**
 * One row of the responses table; a null url stands for no row.
 */
public class Response {

	/* Members */
	private String mUrl;
	private String mResponse;
	private long mExpirationTime;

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
