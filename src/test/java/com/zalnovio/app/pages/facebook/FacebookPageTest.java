package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webstub.WebLayer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1200dp")
public class FacebookPageTest {

	private WebLayer web;

	private WebLayer launch() throws Exception {
		JSONObject app = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONArray pages = app.getJSONArray("pages"), only = new JSONArray();
		for (int i = 0; i < pages.length(); i++) {
			if ("facebook".equals(pages.getJSONObject(i).getString("type"))) {
				only.put(pages.getJSONObject(i));
			}
		}
		app.put("pages", only);
		web = WebLayer.launch(app);
		web.exec("ConnectPlugin", "init", "fb-app-id");
		return web;
	}

	@Test
	public void explore() throws Exception {
		launch();
		Activity a = web.activity();
		System.out.println("TEXTS " + WebLayer.visibleTexts(a.getWindow().getDecorView()));
		System.out.println("REQ " + web.requests());
		ListView list = (ListView) a.findViewById(android.R.id.list);
		System.out.println("COUNT " + list.getCount() + " children " + list.getChildCount());
		for (int i = 0; i < list.getChildCount(); i++) System.out.println("ROW " + i + " " + WebLayer.visibleTexts(list.getChildAt(i)));
		android.view.View row = list.getChildAt(1);
		row.findViewById(com.zalnovio.app.R.id.facebook_list_item_like_text).performClick();
		web.pump(); Thread.sleep(200); web.pump();
		System.out.println("ROW1 " + WebLayer.visibleTexts(list.getChildAt(1)));
		System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.out.println("PREF " + android.preference.PreferenceManager.getDefaultSharedPreferences(a).getAll());
	}
}
