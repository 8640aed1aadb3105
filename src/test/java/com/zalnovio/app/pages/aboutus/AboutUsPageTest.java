/*
 * Drives the about-us, link, call-us and web-module pages in Robolectric the way a user would.
 * Each test builds a definition with app(), starts it with launch(), then taps views and checks
 * the started intents, the content fragment and the texts shown. launch() must run before
 * content(), actions() or tap(), because they read the web and act fields it sets. Most view
 * actions are followed by web.pump() so that posted work runs before the next check.
 */
package com.zalnovio.app.pages.aboutus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;
import com.zalnovio.app.pages.webmodule.WebModuleFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import webstub.WebLayer;

/** The about-us, link, call-us and web-module pages (issue 9), chosen as a user chooses them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AboutUsPageTest {

	/**
	 * Set by launch(). It is null until the first launch and is replaced by each later one.
	 */
	private WebLayer web;
	private FragmentActivity act;

	/** The sample app with the pages of these ids (in this order) and the about-us texts. */
	private static JSONObject app(int navigationType, String... ids) throws Exception {
		// navigationType picks the navigation. The tests use 0 for the tab strip in
		// R.id.tabs_container and 4 for a menu list found in the window's decor view.
		JSONObject app = WebLayer.load(WebLayer.SAMPLE_APP).put("navigationType", navigationType);
		JSONArray pages = app.getJSONArray("pages");
		JSONArray chosen = new JSONArray();
		// The outer loop runs over ids, so pages come in the order asked. A repeated id gives one
		// copy per request, and an unknown id adds nothing.
		for (String id : ids) {
			for (int i = 0; i < pages.length(); i++) {
				if (id.equals(pages.getJSONObject(i).getString("id"))) {
					// Each page is copied through its JSON text, so two entries for one id are
					// separate objects. The web-module test renames the second copies of "menu"
					// and "webmodule"; without the copy, the first ones would be renamed too.
					chosen.put(new JSONObject(pages.getJSONObject(i).toString()));
				}
			}
		}
		// Keys and values alternate: each even index holds a localization key and the next entry
		// holds its text. The array must keep an even length, or texts[i + 1] runs past its end.
		String[] texts = { "HtmlTextLinksDescriptionTitle", "About", "HtmlTextAboutUsItemHoursAlwaysOpen", "Always open",
				"_day1s", "Sun", "_day2s", "Mon", "_day3s", "Tue", "_day4s", "Wed", "_day5s", "Thu", "_day6s", "Fri", "_day7s", "Sat",
				"HtmlTextAboutUsInfoVersion", "Version {versionName}", "HtmlTextShareAppButtonText", "Share the app",
				"SShareAppMailSubject", "Look at this app", "SShareAppMailBody", "Try <b>{appName}</b>", "SShareApp", "Try {appName}",
				"SShareMailApplinkSimple", "Get it: {appLink}", "SShareMailPowerByBrand", "Made with {brand}" };
		for (int i = 0; i < texts.length; i += 2) {
			app.getJSONObject("localization").put(texts[i], texts[i + 1]);
		}
		// put returns the same object, so the loaded app comes back with its pages array replaced
		// by the chosen copies.
		return app.put("pages", chosen);
	}

	/**
	 * Each call starts a fresh app, so a test may edit the definition and launch again, as the
	 * large-screen test does.
	 */
	private void launch(JSONObject app) {
		web = WebLayer.launch(app);
		act = (FragmentActivity) web.activity();
	}

	/**
	 * The fragment currently in the content area. The tests check its class after taps and back
	 * presses.
	 */
	private Object content() {
		return act.getSupportFragmentManager().findFragmentById(R.id.app_content);
	}

	/** The action icons: first under the features, or else last under the description. */
	private TextView actions() {
		ViewGroup features = (ViewGroup) act.findViewById(R.id.about_us_actions);
		// The features container is used only when it exists and has children. With the details
		// list removed it is absent, and the icons sit under the description.
		ViewGroup parent = features != null && features.getChildCount() > 0 ? features : (ViewGroup) act.findViewById(R.id.about_us_description);
		// Take the first child of the features, or else the last child of the description; a
		// description with three children gives child 2.
		return (TextView) parent.getChildAt(parent == features ? 0 : parent.getChildCount() - 1);
	}

	/** Taps the left part of the action icon whose action is this text, through the movement method. */
	private void tap(TextView actions, String action) {
		Spanned text = (Spanned) actions.getText();
		// The last occurrence of the action text marks where its span starts.
		int start = text.toString().lastIndexOf(action);
		float left = actions.getLayout().getPrimaryHorizontal(start);
		float right = start + action.length() == text.length() ? actions.getLayout().getLineRight(0)
				: actions.getLayout().getPrimaryHorizontal(start + action.length());
		// Aim a quarter of the span's width in from its left edge. For a span from 40 to 120 px, x
		// is the left padding plus 40 + 80 / 4 = 60, well inside that span.
		float x = actions.getTotalPaddingLeft() + left + (right - left) / 4;
		float y = actions.getTotalPaddingTop() + actions.getLayout().getLineBottom(0) / 2f;
		long now = SystemClock.uptimeMillis();
		actions.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		actions.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Run the work the span posted, such as starting an activity, before the caller reads the
		// next started activity.
		web.pump();
	}

	@Test
	public void aboutUsShowsTheDetailsFeaturesAndActions() throws Exception {
		launch(app(0, "aboutus"));
		TextView actions = actions();
		// Texts come from the content area in screen order: the header, the description, the
		// icons' text, then each features item. The opening hours appear as day groups, each
		// followed by its times.
		assertEquals(Arrays.asList("Zalnovio", "Family kitchen", "Cooking since 1999.", "About", "Fresh food, made every day.",
				actions.getText().toString().trim(), "Our story", "Three generations of cooks.", "Specials", "Services", "Delivery\nCatering",
				"Opening hours", "Mon-Wed, Fri", "09:00 - 22:00", "Sun, Sat", "10:00 - 16:00", "Phone line", "Always open"),
				WebLayer.visibleTexts(act.findViewById(R.id.app_content)));
		// The third child of the features holds the HTML item, and its first inner view is the
		// WebView that received the page.
		ViewGroup specials = (ViewGroup) ((ViewGroup) act.findViewById(R.id.about_us_actions)).getChildAt(2).findViewById(R.id.container);
		String html = shadowOf((WebView) specials.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("font-size: 16.0px\"><b>Soup</b> of the day</body>"));
		Spanned icons = (Spanned) actions.getText();
		// Each action icon carries one image span and one clickable span, six of each.
		assertEquals(6, icons.getSpans(0, icons.length(), ImageSpan.class).length);
		assertEquals(6, icons.getSpans(0, icons.length(), ClickableSpan.class).length);
		// Showing the page records a usage entry whose pageId is the page's id.
		assertEquals("aboutus", web.usage().get(0).getString("pageId"));

		// Web links start InternalBrowserActivity with a url extra, while the mail link goes out
		// as ACTION_VIEW on its mailto address.
		tap(actions, "http://127.0.0.1/site/index.html");
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/site/index.html", browser.getStringExtra("url"));
		tap(actions, "http://127.0.0.1/tw/zalnovio");
		assertEquals("http://127.0.0.1/tw/zalnovio", shadowOf(act).getNextStartedActivity().getStringExtra("url"));
		tap(actions, "mailto:info@example.com");
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.com", mail.getDataString());
	}

	@Test
	public void htmlItemGetsItsWholePageWithPercentAndHashSigns() throws Exception {
		JSONObject app = app(0, "aboutus");
		JSONObject specials = app.getJSONArray("pages").getJSONObject(0).getJSONObject("meta").getJSONObject("details")
				.getJSONArray("list").getJSONObject(1);
		// An HTML text holding '%' and '#' must reach the WebView unchanged inside the wrapper
		// document.
		specials.getJSONObject("data").put("html", "<b>Soup</b> of the day: 20% off, table #4");
		launch(app);
		ViewGroup item = (ViewGroup) ((ViewGroup) act.findViewById(R.id.about_us_actions)).getChildAt(2).findViewById(R.id.container);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) item.getChildAt(0)).getLastLoadDataWithBaseURL();
		// No base URL is passed. The pattern below escapes the parentheses of rgba and accepts any
		// word characters after the color's '#'.
		assertNull(page.baseUrl);
		assertTrue(page.data, page.data.matches("<html><head></head><body style=\"background-color: rgba\\(0, 0, 0, 0.00\\); color: #\\w+"
				+ "; font-size: 16.0px\"><b>Soup</b> of the day: 20% off, table #4</body></html>"));
	}

	@Test
	public void infoShowsTheAppAndSharesIt() throws Exception {
		launch(app(0, "aboutus"));
		// The "info" action replaces the content with the info fragment.
		tap(actions(), "info");
		assertTrue(content() instanceof AboutUsInfoFragment);
		View info = act.findViewById(R.id.app_content);
		assertEquals(Arrays.asList("Zalnovio Sample", "Version 1.0", "Share the app"), WebLayer.visibleTexts(info));
		((ViewGroup) info.findViewById(R.id.share_button_container)).getChildAt(0).performClick();
		// The share goes out through a chooser, so the intent that carries the message is the
		// chooser's EXTRA_INTENT.
		Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Look at this app", share.getStringExtra(Intent.EXTRA_SUBJECT));
		// The placeholders {appName}, {appLink} and {brand} are filled in, and the parts are
		// joined by blank lines.
		assertEquals("Try Zalnovio Sample\n\nhttp://127.0.0.1/app/sample\n\nGet it: http://127.0.0.1/app/sample"
				+ "\n\nMade with Zalnovio: http://127.0.0.1/brand", share.getStringExtra(Intent.EXTRA_TEXT));
		// Back leaves the info screen and shows the about-us fragment again.
		act.onBackPressed();
		web.pump();
		assertTrue(content() instanceof AboutUsFragment);
	}

	@Test
	@Config(qualifiers = "large")
	public void aLargeScreenSetsTheDescriptionBesideTheFeatures() throws Exception {
		// On a large screen the description and the features sit side by side with aligned tops,
		// and the icons are centred.
		JSONObject app = app(0, "aboutus");
		launch(app);
		View description = act.findViewById(R.id.about_us_description_container);
		View features = act.findViewById(R.id.about_us_features_container);
		assertTrue(description.isShown() && features.isShown());
		assertEquals(description.getTop(), features.getTop());
		assertTrue(description.getRight() <= features.getLeft());
		assertEquals(Gravity.CENTER_HORIZONTAL, actions().getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		// Without features the actions go under the description, which takes the whole width.
		app.getJSONArray("pages").getJSONObject(0).getJSONObject("meta").getJSONObject("details").remove("list");
		// The same app object, now without the details list, is launched again.
		launch(app);
		assertNull(act.findViewById(R.id.about_us_features_container));
		assertEquals(act.findViewById(R.id.about_us_description), actions().getParent());
		// All six icons still get clickable spans when they sit under the description.
		assertEquals(6, ((Spanned) actions().getText()).getSpans(0, 200, ClickableSpan.class).length);
	}

	@Test
	public void linkOpensInTheInternalBrowserAndIsNotKeptSelected() throws Exception {
		// Navigation type 4 gives a menu list. populateItems lays out its rows so that getChildAt
		// can return them.
		launch(app(4, "aboutus", "link"));
		ListView menu = (ListView) act.getWindow().getDecorView().findViewById(android.R.id.list);
		shadowOf(menu).populateItems();
		// Row 1 is the link page.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		web.pump();
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(InternalBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1/site/index.html", browser.getStringExtra("url"));
		// The menu keeps row 0 checked and the about-us content stays, so choosing the link only
		// opens the browser.
		assertEquals(0, menu.getCheckedItemPosition());
		assertTrue(content() instanceof AboutUsFragment);
	}

	@Test
	public void callUsOpensTheDialerAndIsNotMarked() throws Exception {
		launch(app(0, "aboutus", "callus"));
		// Tab 1 is the call-us page: tapping it starts the dialer without moving the selection off
		// tab 0.
		ViewGroup tabs = (ViewGroup) act.findViewById(R.id.tabs_container);
		tabs.getChildAt(1).performClick();
		web.pump();
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());
		assertTrue(tabs.getChildAt(0).isSelected());
		assertFalse(tabs.getChildAt(1).isSelected());
	}

	@Test
	public void webModuleShowsItsLinkInItsOwnWebView() throws Exception {
		// Four pages: a web module, two copies of the menu page, and a second web module.
		JSONObject app = app(0, "webmodule", "menu", "menu", "webmodule");
		JSONArray pages = app.getJSONArray("pages");
		// The second menu copy gets its own id, and its first item becomes type "page".
		pages.getJSONObject(2).put("id", "menu-web").getJSONObject("meta").getJSONArray("items").getJSONObject(0).put("type", "page");
		// The second web-module copy gets the id "outside", and its item opens in the external
		// browser.
		pages.getJSONObject(3).put("id", "outside").getJSONObject("meta").getJSONArray("items").getJSONObject(0).put("openInExternalBrowser", true);
		launch(app);
		WebView view = (WebView) act.findViewById(R.id.web_module_web_view);
		View progress = act.findViewById(R.id.web_module_progress_bar);
		assertEquals("http://127.0.0.1/module/index.html", shadowOf(view).getLastLoadedUrl());
		// Until the page finishes loading, the progress bar shows and the WebView stays hidden.
		assertTrue(progress.isShown());
		assertFalse(view.isShown());
		// Finishing the page swaps the two views and then loads a javascript: URL that sets
		// _nativeReady.
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1/module/index.html");
		assertTrue(view.isShown());
		assertFalse(progress.isShown());
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:var _nativeReady=true;"));
		((ViewGroup) act.findViewById(R.id.header_right_layout)).getChildAt(0).performClick();
		// The first button in the header's right layout reloads the module's WebView once.
		assertEquals(1, shadowOf(view).getReloadInvocations());

		ViewGroup tabs = (ViewGroup) act.findViewById(R.id.tabs_container);
		tabs.getChildAt(1).performClick();
		web.pump();
		assertTrue(content() instanceof WebModuleFragment);
		view = (WebView) act.findViewById(R.id.web_module_web_view);
		// The first menu copy is also a web module, with its own WebView and URL.
		assertEquals("http://127.0.0.1/menu/starters.html", shadowOf(view).getLastLoadedUrl());
		((ViewGroup) act.findViewById(R.id.header_right_layout)).getChildAt(0).performClick(); // B's refresh reloads B
		assertEquals(1, shadowOf(view).getReloadInvocations());

		tabs.getChildAt(2).performClick();
		web.pump();
		// With item type "page", the tab records a selection under the copy's id and shows the
		// activity's web view fragment.
		assertEquals("menu-web", web.selections().get(0).pageId());
		assertTrue(((ConduitFragAct) act).getWebViewFrag().isVisible());

		tabs.getChildAt(3).performClick();
		web.pump();
		// openInExternalBrowser sends the module URL out as an ACTION_VIEW intent.
		Intent outside = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://127.0.0.1/module/index.html", outside.getDataString());
	}
}
