/*
 * Robolectric tests that drive ConduitFragAct through the WebLayer stub: the stub hands the
 * activity a JSON app definition, and the tests then read the view tree, click tabs, list items
 * and header buttons, pump the stub, and check which fragment fills app_content and which tab is
 * selected. The definitions come from the sample app through app(), which sets the navigation type
 * and the right-to-left flag. pageIndex gives a page's position, which is also its tab or list
 * position. isInside and color let the asserts check where a view sits and what colour it draws.
 * Tests that load images start a local Backend to serve them and stop it at the end.
 */
package com.zalnovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.fragments.AppWebViewFragment;
import com.zalnovio.app.fragments.nav.GridFragment;
import com.zalnovio.app.fragments.nav.ListNavigationFragment;
import com.zalnovio.app.pages.webmodule.WebModuleFragment;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import webstub.Backend;
import webstub.WebLayer;

/** The start (issue 3): ConduitFragAct shows the app that the web layer defines. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/**
	 * Overrides navigationType and appLayout.meta.isRtl on the sample definition. As the asserts
	 * show, type 0 gives bottom tabs, 1 top tabs, 2 a list navigation, 3 a grid and 4 a sliding
	 * menu.
	 */
	private static JSONObject app(int navigationType, boolean rtl) throws Exception {
		JSONObject app = WebLayer.load(WebLayer.SAMPLE_APP);
		app.put("navigationType", navigationType);
		app.getJSONObject("appLayout").getJSONObject("meta").put("isRtl", rtl);
		return app;
	}

	/**
	 * Linear search by page id. An unknown id throws an AssertionError carrying the id, so the
	 * test fails at once instead of clicking child -1.
	 */
	private static int pageIndex(JSONObject app, String id) throws Exception {
		JSONArray pages = app.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			if (id.equals(pages.getJSONObject(i).getString("id"))) {
				return i;
			}
		}
		throw new AssertionError(id);
	}

	/**
	 * Starts at the view itself, so a view counts as inside itself. It climbs getParent() until
	 * the parent is no longer a View, which is where the window's root parent ends the chain.
	 */
	private static boolean isInside(View view, View container) {
		for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
			if (v == container) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A plain ColorDrawable gives its colour directly. Any other background, such as a
	 * state-dependent one, is rendered through LayoutColor.
	 */
	private static int color(View view) {
		Drawable background = view.getBackground();
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
				: LayoutColor.of(background);
	}

	/** The colour a LayoutApplier background draws in its default state. */
	private static class LayoutColor {
		/**
		 * Draws the drawable into a 4x4 bitmap and samples the centre pixel (2,2), so borders and
		 * rounded corners at the edges do not affect the result.
		 */
		static int of(Drawable drawable) {
			android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, 4, 4);
			drawable.draw(new android.graphics.Canvas(bitmap));
			return bitmap.getPixel(2, 2);
		}
	}

	@Test
	public void splashThenHeaderColoursAndTheDefinitionsNavigation() throws Exception {
		Backend backend = Backend.start();
		String image = backend.url("/img/background.png");
		// Resets the stub because this test builds the activity itself instead of calling launch,
		// and hands it to WebLayer.start later.
		WebLayer.reset();
		ActivityController<ConduitFragAct> controller = Robolectric.buildActivity(ConduitFragAct.class).setup();
		// Before any definition arrives, a splash dialog is showing and the application container
		// is INVISIBLE rather than GONE.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.application).getVisibility());

		JSONObject app = app(0, false);
		app.getJSONObject("appLayout").put("backgroundImage", image);
		// Once the definition is delivered, the splash closes and the application becomes visible.
		WebLayer web = WebLayer.start(controller.get(), app);
		Activity activity = web.activity();
		assertFalse(splash.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.application).getVisibility());
		TextView title = (TextView) activity.findViewById(R.id.header_text);
		assertEquals("Zalnovio Sample", title.getText().toString());
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
		// The header colour is read from the title's parent, because the background belongs to the
		// header container and not to the TextView.
		assertEquals(0xFF1E3A5F, color((View) title.getParent()));
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_container);
		// One tab per page in the definition.
		assertEquals(app.getJSONArray("pages").length(), tabs.getChildCount());
		assertTrue(isInside(tabs, activity.findViewById(R.id.bottom_tabs_container)));
		assertTrue(tabs.getChildAt(0).isSelected());
		// The selected first tab and an unselected tab draw different colours, which shows that
		// the tab background follows the selected state.
		assertEquals(0xFFF9A825, color(tabs.getChildAt(0)));
		assertEquals(0xFF263238, color(tabs.getChildAt(1)));
		final ImageView background = (ImageView) activity.findViewById(R.id.background_img);
		// The background image loads asynchronously, so the stub is pumped until the ImageView has
		// a drawable. The intrinsic width of 12 is that of the image the backend serves.
		web.pumpUntil(() -> background.getDrawable() != null);
		assertEquals(12, background.getDrawable().getIntrinsicWidth());

		// An image header shows the image instead of the text.
		app.getJSONObject("header").put("type", 1).put("content", image);
		// Relaunches with header type 1 and the image URL as content. The title text is then
		// hidden and the header image is shown and loaded.
		web = WebLayer.launch(app);
		activity = web.activity();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.header_text).getVisibility());
		final ImageView header = (ImageView) activity.findViewById(R.id.header_img);
		assertEquals(View.VISIBLE, header.getVisibility());
		web.pumpUntil(() -> header.getDrawable() != null);
		assertNotNull(header.getDrawable());
		backend.stop();
	}

	@Test
	public void tabsMarkTheChosenPageAndMirrorUnderRtl() throws Exception {
		// Type 1 with RTL: the tabs sit in the top container and are mirrored, so page i is child
		// last - i. Home, page 0, is therefore the last child and starts out selected.
		JSONObject app = app(1, true);
		WebLayer web = WebLayer.launch(app);
		FragmentActivity activity = (FragmentActivity) web.activity();
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs_container);
		int last = tabs.getChildCount() - 1;
		assertTrue(isInside(tabs, activity.findViewById(R.id.top_tabs_container)));
		assertEquals("Home", ((TextView) tabs.getChildAt(last).findViewById(R.id.tabsText)).getText().toString());
		assertTrue(tabs.getChildAt(last).isSelected());

		int module = pageIndex(app, "webmodule");
		// Clicking the web module's mirrored tab selects it, deselects Home and puts a
		// WebModuleFragment in app_content.
		tabs.getChildAt(last - module).performClick();
		web.pump();
		assertTrue(tabs.getChildAt(last - module).isSelected());
		assertFalse(tabs.getChildAt(last).isSelected());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof WebModuleFragment);

		// Call us is run but not marked.
		tabs.getChildAt(last - pageIndex(app, "callus")).performClick();
		web.pump();
		assertTrue(tabs.getChildAt(last - module).isSelected());
		assertFalse(tabs.getChildAt(last - pageIndex(app, "callus")).isSelected());
	}

	@Test
	public void listAndGridNavigationRunTheChosenPage() throws Exception {
		// Type 2 is the list navigation and type 3 is the grid; both should open a chosen page the
		// same way.
		for (int type : new int[] { 2, 3 }) {
			WebLayer web = WebLayer.launch(app(type, false));
			FragmentActivity activity = (FragmentActivity) web.activity();
			Object nav = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
			assertTrue(type == 2 ? nav instanceof ListNavigationFragment : nav instanceof GridFragment);
			// For the grid, the AbsListView is the first child of the fragment's root view.
			AbsListView list = type == 2 ? ((ListNavigationFragment) nav).getListView() : (AbsListView) ((ViewGroup) ((GridFragment) nav).getView()).getChildAt(0);
			// populateItems makes the adapter's rows into child views, so getChildAt(0) and
			// performItemClick have something to work on.
			shadowOf(list).populateItems();
			assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_text)).getText().toString());
			list.performItemClick(list.getChildAt(0), 0, 0);
			web.pump();
			// selections() records what the activity reports to the web layer; the first entry
			// names the page that was clicked.
			assertEquals("home", web.selections().get(0).pageId());
			// The page comes over the navigation, and Back returns to it.
			activity.onBackPressed();
			web.pump();
			assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) == nav);
		}
	}

	@Test
	public void theWebModulesHomeButtonGoesBackInItsPage() throws Exception {
		JSONObject app = app(2, false);
		WebLayer web = WebLayer.launch(app);
		FragmentActivity activity = (FragmentActivity) web.activity();
		ListView list = ((ListNavigationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.app_content)).getListView();
		shadowOf(list).populateItems();
		int module = pageIndex(app, "webmodule");
		// Opens the web module from list navigation (type 2) so it runs as a pushed page.
		list.performItemClick(list.getChildAt(module), module, module);
		web.pump();
		Object page = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
		assertTrue(page instanceof WebModuleFragment);

		// A link followed in the page gives it history, and the header a home button.
		WebView view = (WebView) activity.findViewById(R.id.web_module_web_view);
		// Two fake history entries followed by onPageFinished give the module's WebView a back
		// history. Per the comment above, this also puts a home button first in
		// header_left_layout.
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/module/index.html");
		shadowOf(view).pushEntryToHistory("http://127.0.0.1/module/next.html");
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/module/next.html");
		((ViewGroup) activity.findViewById(R.id.header_left_layout)).getChildAt(0).performClick();
		web.pump();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.app_content) == page);
	}

	@Test
	public void thePagesResumeWithTheApp() throws Exception {
		JSONObject app = app(0, false);
		WebLayer web = WebLayer.launch(app);
		ConduitFragAct activity = (ConduitFragAct) web.activity();
		((ViewGroup) activity.findViewById(R.id.tabs_container)).getChildAt(pageIndex(app, "webmodule")).performClick();
		web.pump();
		WebView module = (WebView) activity.findViewById(R.id.web_module_web_view);
		// Pausing and resuming the activity must reach both the web module's WebView and the
		// activity's main web view. Each one's last loaded URL then contains onResume.fire().
		web.controller().pause();
		web.controller().resume();
		web.pump();
		assertTrue(shadowOf(module).getLastLoadedUrl().contains("onResume.fire()"));
		assertTrue(shadowOf((WebView) activityWebView(activity)).getLastLoadedUrl().contains("onResume.fire()"));
	}

	@Test
	public void slidingMenuOpensFromTheHeaderAndClosesOnAChoice() throws Exception {
		WebLayer web = WebLayer.launch(app(4, false));
		Activity activity = web.activity();
		// The sliding menu's list is looked up from the decor view, and its parent is taken as the
		// menu container; it starts hidden.
		ViewGroup menu = (ViewGroup) ((ListView) activity.getWindow().getDecorView().findViewById(android.R.id.list)).getParent();
		assertFalse(menu.isShown());
		((ViewGroup) activity.findViewById(R.id.header_left_layout)).getChildAt(0).performClick();
		web.pump();
		assertTrue(menu.isShown());
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		int module = pageIndex(web.definition(), "webmodule");
		// Choosing a page closes the menu, marks that row as checked and shows the page in
		// app_content.
		list.performItemClick(list.getChildAt(module), module, module);
		web.pump();
		assertFalse(menu.isShown());
		assertEquals(module, list.getCheckedItemPosition());
		assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.app_content) instanceof WebModuleFragment);

		// After the web module page, the header's menu button still opens the menu.
		int aboutUs = pageIndex(web.definition(), "aboutus");
		// The about-us page is chosen after the web module, so the last check covers a header
		// rebuilt after the module page.
		list.performItemClick(list.getChildAt(aboutUs), aboutUs, aboutUs);
		web.pump();
		((ViewGroup) activity.findViewById(R.id.header_left_layout)).getChildAt(0).performClick();
		web.pump();
		assertTrue(menu.isShown());
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenNavigatesWithTheSlidingMenu() throws Exception {
		WebLayer web = WebLayer.launch(app(0, false));
		assertNull(web.activity().findViewById(R.id.tabs_container));
		assertNotNull(web.activity().getWindow().getDecorView().findViewById(android.R.id.list));
	}

	@Test
	public void aPageWithoutANativeTypeShowsTheWebView() throws Exception {
		// Home has no native type, so the web view fragment is visible and app_content is GONE.
		// The first selection message carries pageId "home" and tabIndex 0.
		WebLayer web = WebLayer.launch(app(0, false));
		ConduitFragAct activity = (ConduitFragAct) web.activity();
		AppWebViewFragment webView = activity.getWebViewFrag();
		assertTrue(webView.isVisible());
		assertEquals(View.GONE, activity.findViewById(R.id.app_content).getVisibility());
		JSONObject selection = web.selections().get(0).message;
		assertEquals("home", selection.getString("pageId"));
		assertEquals(0, selection.getInt("tabIndex"));
	}

	@Test
	public void appManagersOtherActions() throws Exception {
		WebLayer web = WebLayer.launch(app(2, false));
		ConduitFragAct activity = (ConduitFragAct) web.activity();
		ViewGroup right = (ViewGroup) activity.findViewById(R.id.header_right_layout);

		// exec returns a Call that collects every answer to that call. The refresh button lands
		// first in header_right_layout, and each of the two clicks adds one answer, giving 2
		// results.
		WebLayer.Call refresh = web.exec("AppManager", "addRefreshButton");
		right.getChildAt(0).performClick();
		right.getChildAt(0).performClick();
		web.pump();
		assertEquals(2, refresh.results().size());
		// Removing the button empties header_right_layout again.
		web.exec("AppManager", "removeRefreshButton");
		assertEquals(0, right.getChildCount());

		JSONObject share = new JSONObject().put("title", "T").put("shortDesc", "About").put("url", "http://127.0.0.1/p");
		// Share starts a chooser intent whose wrapped intent text contains the url. An empty share
		// object answers with an error.
		assertTrue(web.exec("AppManager", "share", share).last().isOk());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1/p"));
		assertFalse(web.exec("AppManager", "share", new JSONObject()).last().isOk());

		// The localization data maps a key to a template, and {name} is filled from the params
		// map: "Hi {name}" with name=Ann gives "Hi Ann".
		web.exec("AppManager", "setLocalizationData", new JSONObject().put("Hello", "Hi {name}"));
		java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
		params.put("name", "Ann");
		assertEquals("Hi Ann", LocalizationManager.getInstance().getTranslatedString("Hello", params));

		// Back pops a page opened over the list navigation, then closes the app.
		activity.onPageClicked(0);
		web.pump();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		web.exec("AppManager", "backButtonClicked");
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(activity.isFinishing());
		web.exec("AppManager", "backButtonClicked");
		assertTrue(activity.isFinishing());
	}

	/**
	 * The activity's main web view is the first child of the web view fragment's root view.
	 */
	private static View activityWebView(ConduitFragAct activity) {
		return ((ViewGroup) activity.getWebViewFrag().getView()).getChildAt(0);
	}

	@Test
	public void configurationDeviceInfoAndServiceMapPlugins() throws Exception {
		// The page asks for the app id before it fetches and hands over the definition.
		WebLayer.reset();
		// The appId extra on the launch intent is what ConfigurationPlugin returns as APP_ID. It
		// is answered before any definition is delivered.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("appId", "app-42");
		ConduitFragAct started = Robolectric.buildActivity(ConduitFragAct.class, intent).setup().get();
		// Calls the Cordova native bridge directly with callback id "c1" and empty arguments.
		// retrieveJsMessages returns the queued answers as a JSON array, and the first one holds
		// this call's result.
		CordovaWebView.NativeBridge bridge = (CordovaWebView.NativeBridge) shadowOf(
				(CordovaWebView) activityWebView(started)).getJavascriptInterface("_cordovaNative");
		bridge.exec("ConfigurationPlugin", "getConfiguration", "c1", "[]");
		JSONObject answer = new JSONArray(bridge.retrieveJsMessages()).getJSONObject(0);
		assertEquals("app-42", answer.getJSONObject("message").getString("APP_ID"));
		// Only now is the definition handed to the activity that is already running.
		WebLayer web = WebLayer.start(started, app(0, false));

		// Extended device info reports the default locale's three-letter language and the SDK
		// level. layout and deviceVariant are 0 here, where no screen qualifier is set.
		JSONObject device = (JSONObject) web.exec("DeviceInfoEx", "getExtendedDeviceInfo").lastMessage();
		assertEquals(java.util.Locale.getDefault().getISO3Language(), device.getString("language"));
		assertEquals(0, device.getInt("layout"));
		assertEquals(android.os.Build.VERSION.SDK_INT, device.getInt("osVersion"));
		assertEquals(0, device.getInt("deviceVariant"));

		Backend backend = Backend.start();
		try {
			JSONObject constants = new JSONObject().put("APP_ID", "app-42").put("APP_VERSION", "2.1")
					.put("FORCE_NO_CACHE", false).put("SERVICEMAP_URL", backend.url("/servicemap.json"));
			// getServiceMap fetches the map from the backend URL in the constants, and await waits
			// for the asynchronous answer. Afterwards Utils reports the APP_VERSION that was
			// passed in, "2.1".
			JSONObject map = (JSONObject) web.exec("ServicesPlugin", "getServiceMap", constants).await().lastMessage();
			assertTrue(map.getJSONArray("services").length() > 0);
			assertEquals("2.1", Utils.getApplicationVersion());
		} finally {
			backend.stop();
		}
	}
}
