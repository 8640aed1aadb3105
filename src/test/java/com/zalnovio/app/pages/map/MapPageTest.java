/*
 * Tests start the sample app with a chosen navigation type, then check how the map page opens and
 * how other pages close it. launch records the positions of the map, audio and web module pages in
 * static fields, which tab, openMap and the Amazon test read. For that reason launch must run
 * before those helpers are used. With tabs, the map starts MapsActivity with the point, its title
 * and address, and the space that the header and footer take.
 */
package com.zalnovio.app.pages.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalnovio.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webstub.WebLayer;

/** The map page from the app's start (issue 7, jobs 1 and 3); MapsActivityTest covers the map itself. */
@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

	/**
	 * Stay 0 if no page has the id; only launch sets them.
	 */
	static int map, audio, module; // the pages' places in stubs/web/app.json (the home page, a web page, is 0)

	static WebLayer launch(int navigationType) throws Exception {
		JSONObject app = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONArray pages = app.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			String id = pages.getJSONObject(i).getString("id");
			// Each field keeps its old value unless this page matches.
			map = id.equals("map") ? i : map;
			audio = id.equals("audio") ? i : audio;
			module = id.equals("webmodule") ? i : module;
		}
		// navigationType picks the layout: in these tests 0 and 1 give tabs and 4 a sliding menu.
		return WebLayer.launch(app.put("navigationType", navigationType));
	}

	static void tab(WebLayer web, int index) {
		((ViewGroup) web.activity().findViewById(R.id.tabs_container)).getChildAt(index).performClick();
		// Pumps so the web layer answers what the page change asked for.
		web.pump();
	}

	@Test
	public void tabsOpenTheMapBetweenHeaderAndFooter_anotherPageClosesIt() throws Exception {
		// Both tab layouts are checked; type 1 may have no footer, so its bottom size may be 0.
		for (int type : new int[] { 0, 1 }) {
			WebLayer web = launch(type);
			Activity activity = web.activity();
			tab(web, map);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
			View content = (View) activity.findViewById(R.id.app_content).getParent();
			// dimensions[0] is the content's top and dimensions[1] the space from content bottom
			// to the parent's bottom; a 60 px header and 50 px footer in a 640 px parent give {60,
			// 50}.
			int[] dimensions = intent.getIntArrayExtra(MapsActivity.FOOTER_AND_HEADER_SIZE_KEY);
			assertEquals(content.getTop(), dimensions[0]);
			assertEquals(((View) content.getParent()).getHeight() - content.getBottom(), dimensions[1]);
			assertTrue(dimensions[0] > 0 && (type == 1 || dimensions[1] > 0));
			assertArrayEquals(new double[] { 32.5, 34.75 }, intent.getDoubleArrayExtra(MapsActivity.POINT_KEY), 0);
			assertEquals("Office", intent.getStringExtra(MapsActivity.POINT_TITLE_KEY));
			assertEquals("1 Main St", intent.getStringExtra(MapsActivity.POINT_ADDRESS_KEY));

			// A map built from the intent must finish once another tab is chosen.
			Activity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
			tab(web, audio);
			assertTrue(maps.isFinishing());
		}
	}

	/**
	 * Chooses the map tab and builds MapsActivity from the intent it started.
	 */
	static ActivityController<MapsActivity> openMap(WebLayer web) {
		tab(web, map);
		return Robolectric.buildActivity(MapsActivity.class, shadowOf(web.activity()).getNextStartedActivity()).setup();
	}

	@Test
	public void aWebPageAWebModuleOrASecondMapClosesTheOpenMap() throws Exception {
		WebLayer web = launch(0);
		// A web page (index 0) and a web module each finish the open map.
		for (int page : new int[] { 0, module }) {
			Activity maps = openMap(web).get();
			tab(web, page);
			assertTrue(maps.isFinishing());
		}
		// Opening a second map while one is open finishes the first.
		ActivityController<MapsActivity> first = openMap(web), second = openMap(web);
		assertTrue(first.get().isFinishing());
		first.destroy(); // the closed map goes after the second has come
		tab(web, audio);
		// The next page closes the map that is still open.
		assertTrue(second.get().isFinishing());
	}

	@Test
	public void slidingMenuOpensAGeoIntentWithThePointAndTitle() throws Exception {
		WebLayer web = launch(4);
		ListView list = (ListView) web.activity().getWindow().getDecorView().findViewById(android.R.id.list);
		// Creates the row views so the map's row can be clicked.
		shadowOf(list).populateItems();
		// Menu rows follow page order, so the map's page index is also its list position.
		list.performItemClick(list.getChildAt(map), map, map);
		web.pump();
		Intent intent = shadowOf(web.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// From the menu the map goes to a geo intent: the point, then the point again with the
		// title as the query, with the comma encoded as %2C.
		assertEquals("geo:32.5,34.75?q=32.5%2C34.75(Office)", intent.getDataString());
	}
}
