/*
 * Tests the audio page through a launched app. setUp builds a definition of two audio pages, gives
 * Robolectric's MediaPlayer a duration for every track, and registers a real AudioService binder
 * for bindService. Each test then launches with WebLayer, opens an album from the grid or a track
 * from its list, and reads playback state from the same binder the app drives. playTrack builds on
 * openAlbum, and each click is followed by web.pump() so that posted work runs before the checks.
 */
package com.zalnovio.app.pages.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.data.AppData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import webstub.WebLayer;

/**
 * The audio page from the start: the sample's two-album page first, then a one-album page of its
 * first album. The test plays the device: it creates AudioService for the binds, and gives
 * Robolectric's MediaPlayer the tracks' media info.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPageTest {

	/**
	 * Every track's media length in ms; a test idles the main looper this long to end a track.
	 */
	private static final int DURATION = 5000;

	/**
	 * Robolectric's application; service binding and broadcasts go through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private JSONObject def;
	/**
	 * The sample page's albums answer, its tab "1000", which tests edit before launching.
	 */
	private JSONObject albums;
	/**
	 * The binder handed to every bind of AudioService, so the test sees the state that the app
	 * sets.
	 */
	private AudioService.LocalBinder binder;
	private WebLayer web;

	@Before
	public void setUp() throws Exception {
		def = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONObject two = null;
		JSONArray pages = def.getJSONArray("pages");
		for (int i = 0; i < pages.length(); i++) {
			// The last audio page in the sample is kept; if there is none, two stays null and the
			// copy below throws.
			if (AppData.TYPE_AUDIO.equals(pages.getJSONObject(i).getString("type"))) {
				two = pages.getJSONObject(i);
			}
		}
		// The copy goes through JSON text, so removing an item leaves the two-album page whole.
		JSONObject one = new JSONObject(two.toString()).put("id", "audio-one");
		// Removing index 1 leaves only the first album.
		one.getJSONObject("meta").getJSONArray("items").remove(1);
		// Type 0 gives the tab strip: tab 0 is the two-album page and tab 1 is the copy.
		def.put("pages", new JSONArray().put(two).put(one)).put("navigationType", 0);

		// The page's content keeps data per tab; "0" and "1" hold each album's tracks.
		JSONObject tabs = two.getJSONObject("content").getJSONObject("tabs");
		albums = tabs.getJSONObject("1000");
		for (String album : new String[] {"0", "1"}) {
			JSONArray tracks = tabs.getJSONObject(album).getJSONArray("models");
			for (int i = 0; i < tracks.length(); i++) {
				String url = tracks.getJSONObject(i).getJSONObject("stream").getString("url");
				// Each stream URL gets media info of DURATION ms and no preparation delay, which
				// the shadow player needs in order to play it.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			}
		}
		// setupService runs onCreate, and the bind mapping makes every bindService call to this
		// component receive this binder.
		AudioService service = Robolectric.setupService(AudioService.class);
		binder = (AudioService.LocalBinder) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
	}

	@Test
	public void albumGridShowsTheAnsweredAlbums() throws Exception {
		// Renaming an album only in the answer shows that the grid takes its titles from the
		// answer.
		albums.getJSONArray("models").getJSONObject(1).put("title", "Night Songs Live");
		web = WebLayer.launch(def);

		GridView grid = (GridView) web.activity().findViewById(R.id.audio_page_albums_container);
		assertEquals(Arrays.asList("Morning Songs", "Night Songs Live"), WebLayer.visibleTexts(grid));
		// The first page-data request asks for tab index 1000, the albums.
		assertEquals(1000, web.requests(WebLayer.PAGE_DATA).get(0).tabIndex());
		ImageView cover = (ImageView) grid.getChildAt(1).findViewById(R.id.audio_page_album_image);
		// the cover is loaded from the album's image url (the default cover shows where it fails)
		assertEquals("http://127.0.0.1/img/album-night.png", cover.getTag(AQuery.TAG_URL));
	}

	@Test
	public void failedAlbumsAnswerKeepsTheDefinitionsAlbums() throws Exception {
		web = WebLayer.launch(def);
		// Only the next albums request fails: the one the grid makes when it is shown again.
		web.failNext("audio", 1000);
		ViewGroup tabs = (ViewGroup) web.activity().findViewById(R.id.tabs_container);
		tabs.getChildAt(1).performClick();
		web.pump();
		tabs.getChildAt(0).performClick(); // the album grid again, whose albums request fails
		web.pump();
		GridView grid = (GridView) web.activity().findViewById(R.id.audio_page_albums_container);
		// With that answer failed, the grid still shows the definition's album titles.
		assertEquals(Arrays.asList("Morning Songs", "Night Songs"), WebLayer.visibleTexts(grid));
	}

	@Test
	public void albumsAnswerLeavesThePagesOwnAlbums() throws Exception {
		// Unlike the test above, the first answer renames an album; after the failed second
		// answer, the grid shows the page's own titles rather than the earlier answer's.
		albums.getJSONArray("models").getJSONObject(1).put("title", "Night Songs Live");
		web = WebLayer.launch(def);
		web.failNext("audio", 1000);
		ViewGroup tabs = (ViewGroup) web.activity().findViewById(R.id.tabs_container);
		tabs.getChildAt(1).performClick();
		web.pump();
		tabs.getChildAt(0).performClick(); // a new grid starts from the page's albums, and its answer fails
		web.pump();
		GridView grid = (GridView) web.activity().findViewById(R.id.audio_page_albums_container);
		assertEquals(Arrays.asList("Morning Songs", "Night Songs"), WebLayer.visibleTexts(grid));
	}

	@Test
	public void albumShowsItsTracksAndBuyOpensTheLink() throws Exception {
		web = WebLayer.launch(def);
		// Index 1 is the second album, and its list starts with a header row of artist and
		// description.
		ListView list = openAlbum(1);
		assertEquals(Arrays.asList("Dana Levi", "Quiet songs for the evening.", "Moonlight", "Buy", "Lullaby"),
				WebLayer.visibleTexts(list));

		// Row 1 is the first track, since row 0 is the header; its Buy button opens the store link
		// with ACTION_VIEW.
		list.getChildAt(1).findViewById(R.id.audio_page_list_item_buy_button).performClick();
		Intent buy = shadowOf(web.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("http://127.0.0.1/store/moonlight", buy.getDataString());

		// a one-album page opens on its tracks
		ViewGroup tabs = (ViewGroup) web.activity().findViewById(R.id.tabs_container);
		// Tab 1 is the one-album copy.
		tabs.getChildAt(1).performClick();
		web.pump();
		list = (ListView) web.activity().findViewById(android.R.id.list);
		assertEquals(Arrays.asList("The Zalnovio Band", "Songs for the start of the day.", "Sunrise", "Buy", "Coffee Time", "On the Road"),
				WebLayer.visibleTexts(list));
	}

	@Test
	public void trackShowsDetailsAndPlaysWithThePlayerBar() throws Exception {
		web = WebLayer.launch(def);
		// First track of the first album.
		playTrack(0, 0);
		Activity activity = web.activity();
		// the details page scrolls: its texts are read by id
		assertEquals(Arrays.asList("Track 01", "Sunrise", "Details", "The song that opens the day.", "Writers", "Noa Ben"),
				texts(activity, R.id.audio_page_details_page_track_index, R.id.audio_page_details_page_track_title,
						R.id.audio_page_details_page_track_details_title, R.id.audio_page_details_page_track_details_text,
						R.id.audio_page_details_page_track_writers_title, R.id.audio_page_details_page_track_writers_text));
		// Playing starts the service's player, shows the track in the bar, and posts a
		// notification.
		assertEquals(AudioPlayer.MEDIA_RUNNING, binder.getState());
		assertEquals("Sunrise", barTrack(activity));
		assertEquals("Now playing: Sunrise", notificationText());

		// The play button toggles between pause and resume; forward and back move between the
		// album's tracks.
		click(activity, R.id.action_play);
		assertEquals(AudioPlayer.MEDIA_PAUSED, binder.getState());
		click(activity, R.id.action_play);
		assertEquals(AudioPlayer.MEDIA_RUNNING, binder.getState());
		click(activity, R.id.action_forward);
		assertEquals("Coffee Time", barTrack(activity));
		click(activity, R.id.action_back);
		assertEquals("Sunrise", barTrack(activity));

		// the track ends: the next one plays
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
		// After DURATION ms the shadow player completes the track, and the second one runs.
		assertEquals("Coffee Time", barTrack(activity));
		assertEquals(AudioPlayer.MEDIA_RUNNING, binder.getState());

		// the notification brings back the app with the player bar
		Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		// Launching again with the notification's intent shows the bar with the track that is
		// playing now.
		WebLayer again = WebLayer.launch(intent, def);
		assertEquals("Coffee Time", barTrack(again.activity()));
	}

	@Test
	public void phoneCallPausesAndItsEndResumes() throws Exception {
		web = WebLayer.launch(def);
		// Second track of the first album: ringing pauses it, and idle resumes the same track.
		playTrack(0, 1);
		callState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(AudioPlayer.MEDIA_PAUSED, binder.getState());
		callState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(AudioPlayer.MEDIA_RUNNING, binder.getState());
		assertEquals("Coffee Time", binder.getCurrentTrackName());
	}

	@Test
	public void closingTheActivityUnbindsTheService() throws Exception {
		web = WebLayer.launch(def);
		playTrack(1, 0);
		// Playing leaves two bound connections to AudioService, and destroying the activity
		// releases all of them.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		web.controller().pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void unboundControllerBindsAgainForTheNextAlbum() throws Exception {
		web = WebLayer.launch(def);
		openAlbum(0);
		// Controller 0 is the audio page's controller; unbinding it drops every connection.
		AudioController controller = (AudioController) ((ConduitFragAct) web.activity()).getController(0);
		controller.unbindAudioService((FragmentActivity) web.activity());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// Back returns to the grid so that the next album can be opened.
		web.activity().onBackPressed();
		web.pump();
		playTrack(1, 0);
		// Opening and playing binds again, and the first track of album 1 plays.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		assertEquals("Moonlight", binder.getCurrentTrackName());
	}

	private ListView openAlbum(int index) {
		GridView grid = (GridView) web.activity().findViewById(R.id.audio_page_albums_container);
		// Both the position and the id take the album index.
		grid.performItemClick(grid.getChildAt(index), index, index);
		web.pump();
		return (ListView) web.activity().findViewById(android.R.id.list);
	}

	private void playTrack(int album, int track) {
		ListView list = openAlbum(album);
		// the header is the list's first row
		list.performItemClick(list.getChildAt(track + 1), track + 1, track);
		web.pump();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		web.pump();
	}

	private void callState(String state) {
		// The broadcast carries only the state extra; the pump lets the app's receiver act on it.
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		web.pump();
	}

	/**
	 * Each id is read inside the content area. A hidden view gives null in its place, so the list
	 * keeps one entry per id and shows which views are hidden.
	 */
	private static List<String> texts(Activity activity, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			TextView view = (TextView) activity.findViewById(R.id.app_content).findViewById(id);
			texts.add(view.isShown() ? view.getText().toString() : null);
		}
		return texts;
	}

	private static String barTrack(Activity activity) {
		// The track name is read from the player bar, not from the details page.
		View bar = activity.findViewById(R.id.music_layout_container);
		return ((TextView) bar.findViewById(R.id.track_name)).getText().toString();
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String notificationText() {
		// Only the first posted notification is read.
		Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
