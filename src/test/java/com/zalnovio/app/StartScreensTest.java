/*
 * Robolectric tests that launch the app through WebLayer, call plugins the way page script would
 * with web.exec, and check the activities, dialogs and views that result. follow consumes the next
 * started intent, checks its target and builds that activity; idle runs what is queued on the main
 * looper, while web.pump and pumpUntil wait for slower work such as image loading. Test images are
 * PNG files whose widths tell them apart.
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
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.gallery.PhotoGalleryActivity;
import com.zalnovio.app.internalbrowser.InternalBrowserActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webstub.WebLayer;

/** The start's own screens (issue 4), reached as the program reaches them. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WebLayer web;
	private ConduitFragAct act;

	@Before
	public void launch() throws Exception {
		JSONObject app = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONArray pages = app.getJSONArray("pages");
		// the home page (a web page) and the web module page (a native one)
		app.put("pages", new JSONArray().put(pages.get(0)).put(pages.get(4)));
		// With only two pages, index 1 is the web module page that inputBoxShowsSendsAndHides
		// opens with onPageClicked(1).
		web = WebLayer.launch(app);
		act = (ConduitFragAct) web.activity();
	}

	private static JSONObject json(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		// Arguments alternate key and value, so keys must be Strings and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	/** A local png of the given width. */
	private String image(String name, int width) throws Exception {
		File file = tmp.newFile(name + ".png");
		// Height is fixed at 6 and only the width varies, so a decoded bitmap's width shows which
		// file was loaded.
		ImageIO.write(new BufferedImage(width, 6, BufferedImage.TYPE_INT_RGB), "png", file);
		return "file://" + file.getAbsolutePath();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// followed once; setup takes the new activity through create, start and resume.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void idle() {
		// Runs tasks already posted to the main looper, which clicks and broadcasts need before
		// their effects can be asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openLinkShowsTheInternalBrowser() throws Exception {
		web.exec("InternalBrowserPlugin", "openLink", json("url", "http://127.0.0.1/page.html"));
		InternalBrowserActivity browser = follow(act, InternalBrowserActivity.class);
		WebView webView = (WebView) browser.findViewById(R.id.internal_browser_webView);
		assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(browser.findViewById(R.id.internal_browser_navigation_bar).isShown());

		View back = browser.findViewById(R.id.internal_browser_back_button);
		// Back stays disabled until the web view has a page to go back to.
		assertFalse(back.isEnabled());
		// History entries are pushed and load callbacks fired by hand, so the activity sees a
		// finished load with two entries and updates its buttons and progress bar.
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1/page.html");
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl("http://127.0.0.1/next.html"); // a link followed in the page
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1/next.html");
		idle();
		assertTrue(back.isEnabled());
		assertFalse(browser.findViewById(R.id.internal_browser_progress_bar).isShown());
		back.performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		browser.findViewById(R.id.internal_browser_refresh_button).performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		browser.findViewById(R.id.internal_browser_open_in_native_browser).performClick();
		// The open-in-browser intent carries page.html, the URL given to openLink, not next.html
		// loaded afterwards.
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page.html", view.getDataString());
	}

	@Test
	public void openLinkExternalBlankAndHiddenBar() throws Exception {
		// With useExternalBrowser true the link goes straight to a view intent and no
		// InternalBrowserActivity starts.
		web.exec("InternalBrowserPlugin", "openLink", json("url", "http://127.0.0.1/x", "useExternalBrowser", true));
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/x", view.getDataString());
		// A URL of only a space starts nothing.
		web.exec("InternalBrowserPlugin", "openLink", json("url", " "));
		assertNull(shadowOf(act).getNextStartedActivity());

		// The second argument true hides the navigation bar.
		act.openInternalBrowser("http://127.0.0.1/y", true);
		InternalBrowserActivity browser = follow(act, InternalBrowserActivity.class);
		assertFalse(browser.findViewById(R.id.internal_browser_navigation_bar).isShown());
	}

	@Test
	public void startGalleryShowsMovesAndShares() throws Exception {
		JSONArray photos = new JSONArray();
		for (String name : new String[] { "a", "b", "c" }) {
			// The width encodes position: a is 5, b is 6, c is 7. photoTime is in seconds, so
			// 86400 is formatted below as 86400000 milliseconds.
			photos.put(json("largeImage", image(name, name.charAt(0) - 'a' + 5), "title", "Photo " + name, "photoTime", 86400,
					"shareInfo", json("title", "Share " + name, "emailSubject", "Subject " + name, "fbDesc", "Text " + name)));
		}
		// Index 1 opens the gallery on photo b.
		web.exec("PhotoGallery", "startGallery", 1, photos);
		final PhotoGalleryActivity gallery = follow(act, PhotoGalleryActivity.class);
		String time = new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(86400000L));
		assertEquals("Photo b", ((TextView) gallery.findViewById(R.id.photo_title)).getText().toString());
		assertEquals(time, ((TextView) gallery.findViewById(R.id.photo_date)).getText().toString());
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());

		gallery.findViewById(R.id.next_button).performClick();
		idle();
		assertEquals("Photo c", ((TextView) gallery.findViewById(R.id.photo_title)).getText().toString());
		// The new page's bitmap loads asynchronously, so the test pumps until it appears; width 7
		// is position 2 plus the offset 5, which is photo c.
		web.pumpUntil(() -> shownPhoto(pager) != null);
		assertEquals(2 + 5, shownPhoto(pager).getBitmap().getWidth()); // photo c

		gallery.findViewById(R.id.photo_gallery_share_button).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's title comes from shareInfo.title, while emailSubject and fbDesc become the
		// shared intent's subject and text.
		assertEquals("Share c", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Subject c", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text c", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The drawable of the pager's current photo, once loaded. */
	private static BitmapDrawable shownPhoto(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// The child at the current page has its left edge at page index times pager width,
			// e.g. 640 for page 2 on a pager 320 wide; no match gives null.
			if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return (BitmapDrawable) ((ImageView) child).getDrawable();
			}
		}
		return null;
	}

	@Test
	public void adsShowInTheBannerAndFullScreen() throws Exception {
		// Type 0 shows the content as text in the banner.
		WebLayer.Call text = web.exec("Ads", "showBannerAd", json("type", 0, "content", "Buy one, get one"));
		assertTrue(text.last().isOk());
		View banner = act.findViewById(R.id.ads_container);
		assertTrue(WebLayer.visibleTexts(banner).contains("Buy one, get one"));
		// While paused the call still answers ok, and after resume the earlier text is still in
		// the banner.
		web.controller().pause(); // no banner ads while paused
		assertTrue(web.exec("Ads", "showBannerAd", json("type", 0, "content", "Missed")).last().isOk());
		web.controller().resume();
		web.pump();
		assertTrue(WebLayer.visibleTexts(banner).contains("Buy one, get one"));

		// Type 1 treats content as an image URL; once it loads, the image shows and no banner text
		// stays visible.
		web.exec("Ads", "showBannerAd", json("type", 1, "content", image("ad", 8)));
		final ImageView imageAd = (ImageView) banner.findViewById(R.id.imageAd);
		web.pumpUntil(() -> imageAd.getDrawable() != null);
		assertNotNull(imageAd.getDrawable());
		assertTrue(imageAd.isShown());
		assertTrue(WebLayer.visibleTexts(banner).isEmpty());

		WebLayer.Call full = web.exec("Ads", "showFullScreenAd", json("url", image("full", 8), "timeout", 3000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The ad's layout is the first child of the dialog's content view, and its first child is
		// the image.
		final ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		web.pumpUntil(() -> ((ImageView) layout.getChildAt(0)).getDrawable() != null);
		assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());
		// The call has no answer until the ad is clicked; the click answers ok, and after three
		// seconds of looper time, matching the 3000 ms timeout, the dialog is closed.
		assertNull(full.last());
		layout.performClick();
		web.pump();
		assertTrue(full.last().isOk());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());

		// Back closes the ad, not the app.
		web.exec("Ads", "showFullScreenAd", json("url", image("again", 8), "timeout", 3000));
		dialog = ShadowDialog.getLatestDialog();
		dialog.onBackPressed();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(act.isFinishing());
	}

	@Test
	public void settingsOpensTheEula() throws Exception {
		// The settings item opens SettingsScreen, whose first entry loads the definition's eulaUrl
		// in the internal browser.
		assertTrue(shadowOf(act).clickMenuItem(R.id.menu_settings));
		PreferenceActivity settings = follow(act, SettingsScreen.class);
		shadowOf(settings.getListView()).performItemClick(0);
		InternalBrowserActivity browser = follow(settings, InternalBrowserActivity.class);
		WebView webView = (WebView) browser.findViewById(R.id.internal_browser_webView);
		assertEquals(web.definition().getString("eulaUrl"), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void notificationShowsItsMessageOnce() {
		SharedPreferences prefs = act.getSharedPreferences((String) null, 0);
		// The handler shows the stored message and removes the key, so the second broadcast finds
		// nothing and only one alert appears.
		prefs.edit().putString("msg", "Doors open at nine").commit();
		act.sendBroadcast(new Intent("gotNotification"));
		idle();
		act.sendBroadcast(new Intent("gotNotification"));
		idle();
		List<Dialog> alerts = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog) {
				alerts.add(d);
			}
		}
		assertEquals(1, alerts.size());
		ShadowAlertDialog alert = shadowOf((android.app.AlertDialog) alerts.get(0));
		assertEquals("New Notification", alert.getTitle().toString());
		assertEquals("Doors open at nine", alert.getMessage().toString());
		assertNull(prefs.getString("msg", null));
	}

	@Test
	public void inputBoxShowsSendsAndHides() {
		final List<String> sent = new ArrayList<String>();
		// Arguments are the hint, the initial text, the send caption and the listener that gets
		// the sent text.
		act.showInputBox("Write a comment", "Hi", "Send", text -> sent.add(text));
		idle();
		View box = act.findViewById(R.id.input_box_container);
		EditText editText = (EditText) box.findViewById(R.id.input_box_et);
		assertEquals("Write a comment", editText.getHint().toString());
		assertEquals("Hi", editText.getText().toString());
		TextView send = (TextView) box.findViewById(R.id.input_box_send_btn);
		assertEquals("Send", send.getText().toString());
		editText.setText("Hi there");
		send.performClick();
		// The click hands the edited text, not the initial one, to the listener at once, with no
		// looper idle needed.
		assertEquals("Hi there", sent.get(0));

		// Switching to page 1 removes the input box, so its edit text is no longer found.
		act.onPageClicked(1);
		web.pump();
		assertNull(act.findViewById(R.id.input_box_et));
	}
}
