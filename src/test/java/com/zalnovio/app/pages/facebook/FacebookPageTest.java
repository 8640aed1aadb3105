/*
 * Robolectric tests run the sample app with its definition cut down to its Facebook pages, and
 * they check the feed, tabs, post details, likes, comments, media and sharing. launch builds that
 * definition before each test and keeps the web layer and activity in fields that the helpers
 * share. The Graph calls run on threads named AsyncFacebookRunner, so settle waits for those
 * threads to end and then pumps the web layer once more. row, click and openPost all settle first,
 * and row also scrolls until the wanted row is fully shown. Several tests edit the served
 * definition first and then load more, refresh or open a post so that the change reaches the list.
 */
package com.zalnovio.app.pages.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.gallery.PhotoGalleryActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webstub.WebLayer;

/** The Facebook page of the sample app, alone in its definition, through its six jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class FacebookPageTest {

	/**
	 * The stub web layer of the launched app; it answers the page's requests from the definition
	 * and records them.
	 */
	private WebLayer web;
	private Activity activity;

	/** Starts the app as the program does; the page inits the Facebook plugin before createApp. */
	@Before
	public void launch() throws Exception {
		// Keeps only the pages of type facebook, in their order, so the tabs and the list belong
		// to that page alone.
		JSONObject app = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONArray pages = app.getJSONArray("pages"), facebook = new JSONArray();
		for (int i = 0; i < pages.length(); i++) {
			if ("facebook".equals(pages.getJSONObject(i).getString("type"))) {
				facebook.put(pages.getJSONObject(i));
			}
		}
		app.put("pages", facebook);
		web = WebLayer.launch(app);
		activity = web.activity();
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The list's row at this position (0 is the header), scrolled into full view. */
	private View row(int position) {
		// Settles first, so answers that change the list land before any position is measured.
		settle();
		ListView list = list();
		// Up to 20 frames, each scrolling by how far the row is from full view. While the row has
		// no view the list moves 100 px toward it. A row starting above the list moves by its
		// negative top, and one past the bottom by its overflow. A row with top -30 gives -30,
		// bottom 700 in a 640 px list gives 60, and a fully shown row gives 0 and ends the loop.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame lays the list out
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			int by = row == null ? (position < list.getFirstVisiblePosition() ? -100 : 100)
					: row.getTop() < 0 ? row.getTop() : Math.max(0, row.getBottom() - list.getHeight());
			if (by == 0) {
				break;
			}
			list.scrollListBy(by);
		}
		// Null if the row still has no view after 20 frames.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private List<String> texts(View view) {
		return WebLayer.visibleTexts(view);
	}

	/** Pumps until no Graph request thread is left, then answers what is left. */
	private void settle() {
		// Polls until no thread of that name is left; the extra pump then answers the requests
		// those threads made.
		web.pumpUntil(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().equals("AsyncFacebookRunner")) {
					return false;
				}
			}
			return true;
		});
		web.pump();
	}

	private void click(View view, int id) {
		view.findViewById(id).performClick();
		settle();
	}

	private void openPost(int position) {
		list().performItemClick(row(position), position, 0);
		settle();
	}

	/**
	 * Depth-first search, including the given view itself; it returns the first view of the type,
	 * or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void feedShowsTabsHeaderAndPostsLoadsMoreAndRefreshes() {
		List<String> screen = texts(activity.getWindow().getDecorView());
		// The tab names and the page header's name and like count.
		assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Wall", "Photos", "Restaurant", "1,234", "likes")));
		// Row 0 is the header, so row 1 is the first post; its texts come in view order and end
		// with the likes and comments counts.
		View post = row(1);
		assertEquals(Arrays.asList("Zalnovio", Utils.DateTime.toTimeAgo(1700000000L), "Come and taste the new menu!",
				"Zalnovio", "Like", "Comment", "12", "2"), texts(post));
		assertEquals(View.VISIBLE, post.findViewById(R.id.facebook_list_item_photo).getVisibility());
		// The second post has no photo.
		assertEquals(View.GONE, row(2).findViewById(R.id.facebook_list_item_photo).getVisibility());

		list().scrollListBy(10000); // the end of the list asks for more
		// The fifth item is the first one of the next page.
		web.pumpUntil(() -> list().getItemAtPosition(4) != null);
		assertEquals(1, web.requests(WebLayer.NEXT_ITEMS).size());
		assertEquals("Open since 1998.", text(row(4), R.id.facebook_list_item_message));

		ViewGroup headerButtons = (ViewGroup) activity.findViewById(R.id.header_right_layout);
		// The last header button refreshes; the list then holds only the first page again.
		headerButtons.getChildAt(headerButtons.getChildCount() - 1).performClick();
		web.pumpUntil(() -> list().getItemAtPosition(4) == null);
		assertEquals(1, web.requests(WebLayer.REFRESH).size());
		assertNull(list().getItemAtPosition(4)); // the first page again, more to come
	}

	@Test
	public void failedTabLoadShowsRetryWhoseButtonReloads() {
		// With one failure armed for the facebook page, opening the second tab ends on the retry
		// view, and its reload button then loads that tab's posts.
		web.failNext("facebook", 1);
		((ViewGroup) activity.findViewById(R.id.page_tabs_container)).getChildAt(1).performClick();
		settle();
		activity.findViewById(R.id.reload_btn).performClick();
		settle();
		assertEquals("Our terrace", text(row(1), R.id.facebook_list_item_message));
	}

	@Test
	public void postDetailsShowThePostWithItsComments() {
		openPost(1);
		// Opening a post asks for its sub data, keyed by the post's id.
		assertEquals("post-1", web.requests(WebLayer.SUB_DATA).get(0).key());
		// In details, row 0 is the post header with its comment count, and rows 1 and 2 are
		// comments whose first two texts are author and message.
		assertTrue(texts(row(0)).containsAll(Arrays.asList("Come and taste the new menu!", "2 comments")));
		assertEquals(Arrays.asList("Dana", "Looks great!"), texts(row(1)).subList(0, 2));
		assertEquals(Arrays.asList("Omer", "See you there"), texts(row(2)).subList(0, 2));
	}

	@Test
	public void likeSignsInFirstThenLikesAndUnlikesPostsAndComments() {
		click(row(1), R.id.facebook_list_item_like_text);
		// Liking signs in first, which saves an access token in the default shared preferences.
		assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("access_token", null));
		assertEquals("like posted", ShadowToast.getTextOfLatestToast());
		// The label turns to Unlike and the count goes from 12 to 13; a second tap reverses both.
		assertEquals(Arrays.asList("Unlike", "13"), Arrays.asList(text(row(1), R.id.facebook_list_item_like_text),
				text(row(1), R.id.facebook_list_item_likes_count)));
		click(row(1), R.id.facebook_list_item_like_text);
		assertEquals("unlike posted", ShadowToast.getTextOfLatestToast());
		assertEquals("12", text(row(1), R.id.facebook_list_item_likes_count));

		openPost(1);
		// The details header's like count is the localized string with 13 filled into its 'number'
		// placeholder.
		click(row(0), R.id.facebook_list_comments_header_like_button_container);
		assertEquals("Unlike", text(row(0), R.id.facebook_list_comments_header_like_button_text));
		HashMap<String, String> likes = new HashMap<String, String>();
		likes.put("number", "13");
		assertEquals(LocalizationManager.getInstance().getTranslatedString("HtmlTextFacebookPostLikesCountIncludeYou", likes),
				text(row(0), R.id.facebook_page_comments_list_header_like_count));

		// A comment's like is separate from the post's like.
		click(row(2), R.id.facebook_page_comments_list_like_text);
		assertEquals("like posted", ShadowToast.getTextOfLatestToast());
		assertEquals("Unlike", text(row(2), R.id.facebook_page_comments_list_like_text));
	}

	@Test
	public void commentIsSentAndCountsOnlyWhenPosted() {
		// A blank comment and then a real one go through the same dialog. The blank one is refused
		// with a toast, and only the real one raises the count from 2 to 3.
		for (String comment : new String[] { " ", "Yum" }) {
			click(row(1), R.id.facebook_list_item_comment_text);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			find(dialog.getWindow().getDecorView(), EditText.class).setText(comment);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
		assertTrue(ShadowToast.showedToast("unable to post")); // the blank one
		assertEquals("comment posted", ShadowToast.getTextOfLatestToast());
		assertEquals("3", text(row(1), R.id.facebook_list_item_comment_count));
	}

	@Test
	public void recycledRowLikesOnlyItsOwnPost() throws Exception {
		// The first model of tab 0's second page, which lands at row 4 after loading more, is made
		// not likeable. Tapping like on its row must show no toast, even if the row's view was
		// used before for a likeable post.
		web.definition().getJSONArray("pages").getJSONObject(0).getJSONObject("content").getJSONArray("tabs").getJSONArray(0)
				.getJSONObject(1).getJSONArray("models").getJSONObject(0).put("likeable", false);
		list().scrollListBy(10000);
		web.pumpUntil(() -> list().getItemAtPosition(4) != null);
		click(row(4), R.id.facebook_list_item_like_text);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void likeOnAPostBelowAPostWithoutAnIdIsCounted() throws Exception {
		// Takes the id off a post in the served definition, and the refresh rebuilds the list with
		// that change. The like on the post below must still post and raise that post's count to
		// 4.
		web.definition().getJSONArray("pages").getJSONObject(0).getJSONObject("content").getJSONArray("tabs").getJSONArray(0)
				.getJSONArray(0).getJSONObject(1).getJSONArray("models").getJSONObject(0).remove("id");
		ViewGroup headerButtons = (ViewGroup) activity.findViewById(R.id.header_right_layout);
		headerButtons.getChildAt(headerButtons.getChildCount() - 1).performClick(); // refresh
		click(row(2), R.id.facebook_list_item_like_text);
		assertEquals("like posted", ShadowToast.getTextOfLatestToast());
		assertEquals("4", text(row(2), R.id.facebook_list_item_likes_count));
	}

	@Test
	public void recycledCommentRowWithoutAnIdLikesNothing() throws Exception {
		JSONArray comments = new JSONArray();
		// Twelve comments. org.json drops a key that is put with a null value, so comments 1 and
		// 12 have no id. Row 12 is reached only by scrolling down.
		for (int i = 1; i <= 12; i++) {
			comments.put(new JSONObject().put("id", i == 1 || i == 12 ? null : "c-" + i).put("message", "Comment " + i)
					.put("fromName", "Dana").put("createdTime", 1700000500000L));
		}
		web.definition().getJSONArray("pages").getJSONObject(0).getJSONObject("content").getJSONObject("sub")
				.getJSONObject("post-1").put("models", comments);
		openPost(1);
		click(row(2), R.id.facebook_page_comments_list_like_text); // below the first comment, which has no id
		assertEquals("like posted", ShadowToast.getTextOfLatestToast());
		// Comment 12 has no id, so its like must add no toast, and the count stays at the single
		// one from row 2.
		click(row(12), R.id.facebook_page_comments_list_like_text);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void commentsAnswerWithoutAListEndsTheCommentsAtOnce() throws Exception {
		JSONObject sub = web.definition().getJSONArray("pages").getJSONObject(0).getJSONObject("content").getJSONObject("sub");
		// post-1's sub data becomes two answers: the original comments, then an empty object with
		// no models list for the next page.
		sub.put("post-1", new JSONArray().put(sub.getJSONObject("post-1")).put(new JSONObject()));
		openPost(1);
		list().scrollListBy(10000); // the end of the comments asks for more
		web.timeoutMs = 5000; // shorter than the 10 s the list waits for an answer it is never told of
		web.pumpUntil(() -> list().getCount() == 3);
		assertEquals(3, list().getCount()); // the header and two comments, no loading row
	}

	@Test
	public void photoOpensTheGalleryAndVideoOpensItsUrl() {
		// A photo opens the gallery with the post's image url. The third post's media is a video,
		// which opens as a view intent on its url.
		row(1).findViewById(R.id.facebook_list_item_photo).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("http://127.0.0.1/img/fb-post1.png", gallery.getStringArrayExtra("ImageUrls")[0]);

		row(3).findViewById(R.id.facebook_list_item_photo).performClick();
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/video/kitchen.mp4"), video.getData());
	}

	@Test
	public void photoWithoutShareInfoOpensTheGalleryWithoutIt() {
		((ViewGroup) activity.findViewById(R.id.page_tabs_container)).getChildAt(1).performClick();
		settle();
		// Second-tab posts have no share info, so the gallery gets a null first share text, both
		// from a list row and from the details header.
		row(1).findViewById(R.id.facebook_list_item_photo).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity().getStringArrayExtra("ShareInfoTexts")[0]);
		openPost(1);
		row(0).findViewById(R.id.facebook_list_comments_header_photo).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity().getStringArrayExtra("ShareInfoTexts")[0]);
	}

	@Test
	public void shareOpensAChooserWithThePostsShareInfo() {
		// The details header's share opens a chooser whose send intent carries the post's name as
		// subject and its message followed by its link.
		openPost(1);
		((ViewGroup) row(0).findViewById(R.id.share_button_container)).getChildAt(0).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("New menu", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come and taste the new menu! http://127.0.0.1/fb/post-1", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
