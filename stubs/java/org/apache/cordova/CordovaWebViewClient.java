// A small stand-in for Apache Cordova 2.x's org.apache.cordova.CordovaWebViewClient (the package
// registry serves no 2.x): web links load in the view, other schemes (tel:, mailto:, geo:, market:,
// ...) go to the activity that handles them.
package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient {
	private static final String TAG = "CordovaWebViewClient";

	protected CordovaInterface cordova;
	protected CordovaWebView appView;

	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		this.cordova = cordova;
		this.appView = view;
	}

	/** False (the view loads it) for http(s), file, about, data and javascript urls; else ACTION_VIEW. */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String scheme = Uri.parse(url).getScheme();
		// No whitelist: every http(s) url loads in this view; Cordova sends unlisted ones to other
		// apps.
		if (scheme == null || scheme.matches("(?i)https?|file|about|data|javascript")) {
			return false;
		}
		try {
			cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No activity for " + url, e);
		}
		return true;
	}
}
