package com.zalnovio.app.cplugins;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that holds the app's Facebook object. The web layer's init action, called with the
 * Facebook app id, creates it and restores the session that FacebookRequest saved in the default
 * preferences; FacebookRequest takes it through getInstance().getFacebookObject(). It is created
 * with the web view (onload in config.xml), so getInstance is set before any page asks for it.
 */
public class ConnectPlugin extends CordovaPlugin {
	private static final String ACTION_INIT = "init";

	private static ConnectPlugin s_instance = null;
	// One for the process, shared by the subclasses (DeviceInfoEx), whichever instance is last made.
	private static Facebook s_facebook = null;

	public static ConnectPlugin getInstance() {
		return s_instance;
	}

	/**
	 * Null until the web layer has called init.
	 */
	public Facebook getFacebookObject() {
		return s_facebook;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Each new instance replaces the static one; getInstance gives the latest.
		s_instance = this;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals(ACTION_INIT)) {
			// Each init makes a new object, replacing the earlier one and its session.
			s_facebook = new Facebook(args.getString(0));

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
			String accessToken = sharedPreferences.getString("access_token", null);
			long accessExpires = sharedPreferences.getLong("access_expires", -1);
			// The session is restored only when both were saved; -1 stands for no saved expiry.
			if (accessToken != null && accessExpires != -1) {
				s_facebook.setAccessToken(accessToken);
				s_facebook.setAccessExpires(accessExpires);
			}
			// Success is answered whether or not a session was restored.
			callbackContext.success();
			return true;
		}
		// Any other action returns false, which Cordova reports to the web layer as an invalid
		// action.
		return false;
	}
}
