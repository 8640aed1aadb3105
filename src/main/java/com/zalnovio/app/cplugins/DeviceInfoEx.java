/*
 * Replies to getExtendedDeviceInfo with one JSON object of device facts: the default locale's
 * language, a wide or narrow layout flag taken from the isMultipane resource, the SDK level and a
 * device variant number. Any other action returns false.
 */
package com.zalnovio.app.cplugins;

import android.os.Build;

import com.zalnovio.app.R;

import java.util.Locale;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoEx extends ConnectPlugin {
    private static final String GET_EXTENDED_DEVICE_INFO = "getExtendedDeviceInfo";
    private static final int TABLET_SCREEN_SIZE_THRESHOLD = 7;
    private static final int LAYOUT_NARROW = 0;
    private static final int LAYOUT_WIDE = 1;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals(GET_EXTENDED_DEVICE_INFO)) {
            return getExtendedDeviceInfo(callbackContext);
        }

        return false;
    }

    private boolean getExtendedDeviceInfo(CallbackContext callbackContext) {
        // Becomes 1 only when the class named below can be loaded; otherwise the lookup throws and
        // the value stays 0.
        int deviceVar = 0;
        try {
            Class.forName("com.amazon.geo.maps.MapView");
            deviceVar = 1;
        }
        catch (Exception e) {}

        JSONObject retVal = new JSONObject();
        try {
            // getISO3Language gives the three-letter language code of the default locale.
            retVal.put("language", Locale.getDefault().getISO3Language());
            // Sends an int, not a boolean: 1 for wide and 0 for narrow.
            retVal.put("layout", isTablet());
            retVal.put("osVersion", Build.VERSION.SDK_INT);
            retVal.putOpt("deviceVariant", deviceVar);
        }
        catch (JSONException e) {
            callbackContext.error("JSON Exception");
        }
        callbackContext.success(retVal);
        return true;
    }

    /**
     * Returns LAYOUT_WIDE (1) when the isMultipane resource is true, and LAYOUT_NARROW (0)
     * otherwise.
     */
    private int isTablet() {
        boolean isTablet = cordova.getActivity().getResources().getBoolean(R.bool.isMultipane);
        return isTablet ? LAYOUT_WIDE : LAYOUT_NARROW;
    }
}
