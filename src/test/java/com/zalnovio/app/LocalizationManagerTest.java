/*
 * Checks that LocalizationManager fills {name}-style placeholders from a map and falls back to the
 * key itself when no translation exists.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class LocalizationManagerTest {
	@Test
	public void translatesWithParamsAndFallsBackToKey() throws Exception {
		Locale locale = Locale.getDefault();
		// The US locale makes formatNumber group 12345 as 12,345; the finally block restores the
		// previous default.
		Locale.setDefault(Locale.US);
		try {
			LocalizationManager lm = LocalizationManager.getInstance();
			lm.setLocalizationData(new JSONObject("{\"HtmlTextFacebookPostLikesCount\":\"{number} people like {name}\"}"));
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("number", lm.formatNumber(12345));
			params.put("name", "Ann");
			assertEquals("12,345 people like Ann", lm.getTranslatedString("HtmlTextFacebookPostLikesCount", params));
			// An unknown key comes back unchanged, and null params are accepted.
			assertEquals("HtmlTextFacebookUnikeComment", lm.getTranslatedString("HtmlTextFacebookUnikeComment", null));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
