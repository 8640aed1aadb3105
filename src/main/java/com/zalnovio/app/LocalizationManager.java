package com.zalnovio.app;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app's translated texts, handed by the web layer as a "localization" object of key to
 * text, and fills their "{name}" parameters.
 */
public class LocalizationManager {

	private static LocalizationManager mInstance;
	private HashMap<String, String> mTranslations = new HashMap<String, String>();

	private LocalizationManager() {
	}

	public static LocalizationManager getInstance() {
		if (mInstance == null) {
			mInstance = new LocalizationManager();
		}
		return mInstance;
	}

	// Replaces the texts of an earlier call.
	public void setLocalizationData(JSONObject localizationData) throws JSONException {
		HashMap<String, String> translations = new HashMap<String, String>();
		Iterator<?> keys = localizationData.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			translations.put(key, localizationData.getString(key));
		}
		// The new map replaces the old only after every key is read, so a JSONException part-way
		// keeps the earlier texts, and readers never see a half-filled map.
		mTranslations = translations;
	}

	/**
	 * The key's text with each "{name}" replaced by params' value for name; the key itself when
	 * there is no text for it. params may be null.
	 */
	public String getTranslatedString(String key, HashMap<String, String> params) {
		String text = mTranslations.get(key);
		if (text == null) {
			// A key without a text shows as itself rather than as nothing.
			return key;
		}
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Every occurrence of the placeholder is replaced; a placeholder with no matching
				// param stays as written.
				text = text.replace("{" + param.getKey() + "}", param.getValue());
			}
		}
		return text;
	}

	// Groups the digits as the device's locale does, e.g. 12,345.
	public String formatNumber(int number) {
		// The instance is taken at each call, so a later locale change is used.
		return NumberFormat.getInstance().format(number);
	}
}
