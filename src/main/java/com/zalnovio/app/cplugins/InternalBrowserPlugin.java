/*
 * Opens links sent from script, either in the device's browser through an ACTION_VIEW intent or in
 * the activity's internal browser. openLink replies with success; closeLink is accepted with no
 * further step, and any other action returns false.
 */
package com.zalnovio.app.cplugins;

import android.content.Intent;
import android.net.Uri;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.Utils;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalBrowserPlugin extends CordovaPlugin {
	private static final String ACTION_OPEN_LINK = "openLink";
	private static final String ACTION_CLOSE_LINK = "closeLink";

	private static final String KEY_URL = "url";
	private static final String KEY_USE_EXTERNAL = "useExternalBrowser";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Opens a link.
		if (action.equals(ACTION_OPEN_LINK)) {
			// Success is sent after openLink returns, even when a blank url meant nothing was
			// opened. A missing "url" key throws before success is sent.
			openLink(args.getJSONObject(0), callbackContext);
			callbackContext.success();
		} else if (!action.equals(ACTION_CLOSE_LINK)) {
			return false;
		}

		return true;
	}

	private void openLink(final JSONObject args, final CallbackContext callbackContext) throws JSONException{
		String url = args.getString(KEY_URL);
		// A blank url is ignored: no browser is started.
		if (!Utils.Strings.isBlankString(url)) {
			// When the flag is missing, it defaults to false and the internal browser is used.
			boolean useExternalUrl = args.optBoolean(KEY_USE_EXTERNAL, false);
			if (useExternalUrl) {
				Intent nativeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				cordova.getActivity().startActivity(nativeBrowserIntent);
			}else {
				((ConduitFragAct)cordova.getActivity()).openInternalBrowser(url, false);
			}
		}
	}
}
