package com.zalnovio.app.gcm;

import android.app.Activity;

/**
 * Keeps the app's main screen for the push service while it is in front (ConduitFragAct sets it
 * in onResume and clears it in onPause).
 */
public class NotificationHandler {
	
	private static NotificationHandler sInstance;
	
	private Activity mMainActivity;
	
	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized NotificationHandler getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationHandler();
		}
		return sInstance;
	}
	
	/**
	 * Null clears it. It is set only while the main screen is in front.
	 */
	public void setMainActivity(Activity activity) {
		mMainActivity = activity;
	}
}
