package com.zalnovio.app.cplugins;

import com.zalnovio.app.ConduitFragAct;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin through which the web layer hands the app its ads. Actions:
 * <ul>
 * <li>"showBannerAd", args [{"type": DISPLAY_TYPE_TEXT (0) or DISPLAY_TYPE_IMAGE (1), "content": the
 * ad's text or its image url}]: shows the ad in the banner (nothing while the app is paused);
 * answers success at once.</li>
 * <li>"showFullScreenAd", args [{"url": the image url, "timeout": milliseconds}]: shows the image over
 * the app until the timeout; a click on it answers success.</li>
 * </ul>
 */
public class Ads extends CordovaPlugin {
	
	public interface AdsListener {
		public void onNewAd(int type, String content);
	}
	
	/** The argument key of an ad's display type. */
	public static final String DISPLAY_TYPE = "displayType";
	/**
	 * Values of the ad's "type".
	 */
	public static final int DISPLAY_TYPE_TEXT = 0;
	public static final int DISPLAY_TYPE_IMAGE = 1;
	
	private static final String ACTION_SHOW_BANNER_AD = "showBannerAd";
	private static final String ACTION_SHOW_FULL_SCREEN_AD = "showFullScreenAd";
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		final ConduitFragAct conduitFragAct = (ConduitFragAct) cordova.getActivity();
		// Both actions read the first argument. A missing or non-object argument throws
		// JSONException before the action is checked, even for an unknown action.
		JSONObject ad = args.getJSONObject(0);
		if (action.equals(ACTION_SHOW_BANNER_AD)) {
			final int type = ad.getInt("type");
			final String content = ad.getString("content");
			// The listener changes views, so it runs on the UI thread.
			conduitFragAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// null while the activity is paused
					AdsListener listener = conduitFragAct.getAdsListener();
					if (listener != null) {
						listener.onNewAd(type, content);
					}
				}
			});
			// Answered without waiting for the UI thread, so success does not mean the ad was
			// shown.
			callbackContext.success();
		} else if (action.equals(ACTION_SHOW_FULL_SCREEN_AD)) {
			final String url = ad.getString("url");
			final long timeout = ad.getLong("timeout");
			conduitFragAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The callback goes to the activity, which answers on a click; execute does
					// not answer here.
					conduitFragAct.showFullScreenAd(url, timeout, callbackContext);
				}
			});
		} else {
			return false;
		}
		return true;
	}
}
