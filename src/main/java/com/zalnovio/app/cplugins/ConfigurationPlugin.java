/*
 * Answers getConfiguration with a JSON object holding the app id read from AppData; any other
 * action returns false.
 */
package com.zalnovio.app.cplugins;

import com.zalnovio.app.data.AppData;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationPlugin extends CordovaPlugin {

    private static final String ACTION_GET_CONFIGURATION = "getConfiguration";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_GET_CONFIGURATION.equals(action)) {
            return getConfiguration(callbackContext);
        }

        return false;
    }

    /**
     * Puts the id under "APP_ID" and sends it with success. The method returns true whether or not
     * the put throws.
     */
    public boolean getConfiguration(CallbackContext callbackContext) {
        JSONObject retVal = new JSONObject();

        try {
        	String appId = AppData.getInstance().getAppId();
        	retVal.put("APP_ID", appId);
        } catch (JSONException e) {
            callbackContext.error("JSON Exception");
        }
        callbackContext.success(retVal);
        return true;
    }
}
