/*
 * Handles getServiceMap: it reads constants sent from script, sets the default URL parameters, the
 * app version and the no-cache flag, and then fetches the service map. The result reaches script
 * later, through success or error on the callback.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.ServiceMap;
import com.zalnovio.app.core.services.Services;
import com.zalnovio.app.core.services.UrlGenerator;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesPlugin extends CordovaPlugin {
	private static final String ACTION_GET_SERVICE_MAP = "getServiceMap";
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean res = false;
		if (ACTION_GET_SERVICE_MAP.equals(action)) {
			res=true;
			// Returns true as soon as the request starts; the reply comes later from the service
			// map callback.
			getServiceMap(callbackContext, args.getJSONObject(0));
		}
		return res;
	}

	private void getServiceMap(final CallbackContext callbackContext, JSONObject constants) throws JSONException{
		JSONObject paramsObj = new JSONObject();
		// getString and getBoolean throw JSONException when APP_ID, APP_VERSION, FORCE_NO_CACHE or
		// SERVICEMAP_URL is missing, so no fetch happens.
		paramsObj.put("appId", constants.getString("APP_ID"));
		String appVersion = constants.getString("APP_VERSION");
		paramsObj.put("appVersion", appVersion);
		Utils.setApplicationVersion(appVersion);
		// These defaults are set before the service map request, so that request can already use
		// them.
		UrlGenerator.getInstance().setDefaultParams(paramsObj);
		Services.getInstance().setForceNoCache(constants.getBoolean("FORCE_NO_CACHE"));
		
		String serviceMapUrl = constants.getString("SERVICEMAP_URL");
		// Exactly one of success or fail is expected to answer the script callback.
		ServiceMap.getInstance().getServiceMap(cordova.getActivity(), serviceMapUrl, new CallBack<JSONObject>(){
			@Override
			public void success(JSONObject result) {
				callbackContext.success(result);
			}

			@Override
			public void fail(String errorMsg) {
				callbackContext.error(errorMsg);
			}
		});
	}
}
