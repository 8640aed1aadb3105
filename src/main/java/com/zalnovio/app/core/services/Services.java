package com.zalnovio.app.core.services;

/**
 * Settings of the service calls, as the web layer's constants give them.
 */
public class Services {

	/* SingleTon */
	private static Services mInstance;

	public static Services getInstance(){
		if (mInstance == null){
			mInstance = new Services();
		}
		
		return mInstance;
	}

	/* Members */
	private boolean mForceNoCache;

	public void setForceNoCache(boolean forceNoCache){
		mForceNoCache = forceNoCache;
	}
}
