// A small stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaPlugin (the package
// registry serves no 2.x): the base of a plugin that the web page calls through its web view.
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
	public CordovaInterface cordova;
	public CordovaWebView webView;

	/** Called once, by the web view that creates the plugin, before any execute. */
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		this.cordova = cordova;
		this.webView = webView;
	}

	/**
	 * Runs an action asked by the page; answers go through callbackContext.
	 * @return false when the action is unknown (the page then gets INVALID_ACTION)
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	/** The result of an activity started through CordovaInterface.startActivityForResult. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/** The web view is paused (CordovaWebView.handlePause). */
	public void onPause(boolean multitasking) {
	}

	/** The web view is resumed (CordovaWebView.handleResume). */
	public void onResume(boolean multitasking) {
	}

	/** The web view is going away (CordovaWebView.handleDestroy). */
	public void onDestroy() {
	}
}
