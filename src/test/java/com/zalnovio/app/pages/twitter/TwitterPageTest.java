/*
 * Robolectric tests that drive the Twitter page through a PageScreen and check both the views it
 * shows and the requests it sends to the WebLayer. Each test starts from a new screen with the tab
 * at index 1 already selected, and all its steps run through that one shared field. Taps, scrolls
 * and refreshes are made on the screen, and the tests then assert the recorded NEW_PAGE,
 * NEXT_ITEMS and REFRESH requests. Two helpers read the link of the latest NEW_PAGE request and go
 * back one page.
 */
package com.zalnovio.app.pages.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.pages.PageScreen;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import webstub.WebLayer;

/** The Twitter page of the sample app (issue 8, jobs 3 to 5); native graphics place the taps on the links' words. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterPageTest {

	/**
	 * Built again before each test, so requests and views never carry over from one test to the
	 * next.
	 */
	private PageScreen s;

	@Before
	public void openTwitterPage() throws Exception {
		s = new PageScreen();
		// Selects index 1 of the top tabs container, where these tests find the Twitter user
		// header and its tweets.
		s.tab(R.id.tabs_container, 1);
	}

	/**
	 * Reads newPageData.link from the last NEW_PAGE request, so after several taps only the latest
	 * counts; if no request was made, get(-1) throws IndexOutOfBoundsException.
	 */
	private String lastNewPageLink() {
		List<WebLayer.Request> asked = s.web.requests(WebLayer.NEW_PAGE);
		return asked.get(asked.size() - 1).message.optJSONObject("newPageData").optString("link");
	}

	/**
	 * Pumps the web layer after the back press, so the page shown before is back in place before
	 * the next check.
	 */
	private void back() {
		s.activity.onBackPressed();
		s.web.pump();
	}

	@Test
	public void userAndSearchTabsShowTheirHeadersAndTweetsPageAndRefresh() {
		assertTrue(s.texts().containsAll(Arrays.asList("Zalnovio", "@zalnovio", "120", "Tweets", "3,400", "Followers", "Follow",
				"Hello from @friend and #sample", "See #sample and our menu", "Retweeted by Friend")));
		s.click(s.activity.findViewById(R.id.twitter_list_header_user_follow_btn));
		// The Follow button starts an activity whose data is the user's twitter.com address.
		assertEquals("http://twitter.com/zalnovio", shadowOf(s.activity).getNextStartedActivity().getDataString());

		s.scrollToEnd();
		// Reaching the end of the list sends exactly one NEXT_ITEMS request.
		assertEquals(1, s.web.requests(WebLayer.NEXT_ITEMS).size());
		assertEquals(4, s.list().getCount()); // the header and three tweets, no loading row
		s.refresh();
		assertEquals(1, s.web.requests(WebLayer.REFRESH).size());

		// The second inner page tab holds the search list, and its header shows the query.
		s.tab(R.id.page_tabs_container, 1);
		assertEquals("#zalnovio", ((TextView) s.activity.findViewById(R.id.twitter_list_header_query)).getText().toString());
		assertTrue(s.texts().contains("Love #zalnovio"));
	}

	@Test
	public void nextTweetsWithoutMetaDataComeUnderTheSameHeader() throws Exception {
		// Removes metaData from the second entry of the first tab in page 1's definition, so that
		// the next page arrives without it.
		s.web.definition().getJSONArray("pages").getJSONObject(1).getJSONObject("content").getJSONArray("tabs").getJSONArray(0)
				.getJSONObject(1).remove("metaData");
		s.refresh(); // the first page again; the next one, without metaData, is asked for at the end
		s.scrollToEnd();
		assertEquals(4, s.list().getCount()); // the header and three tweets, no loading row
		assertTrue(s.texts().containsAll(Arrays.asList("@zalnovio", "Our first tweet")));
	}

	@Test
	public void tweetDetailsShowUserTimeRetweeterAndShare() {
		s.open(2);
		assertTrue(s.texts().containsAll(Arrays.asList("Zalnovio", "@zalnovio", "See #sample and our menu", "5h", "Retweeted by", "friend")));
		s.click(((ViewGroup) s.activity.findViewById(R.id.share_button_container)).getChildAt(0));
		// The share button opens a chooser, and the real share intent is carried in its
		// EXTRA_INTENT.
		Intent share = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://127.0.0.1/tw/2", share.getStringExtra(Intent.EXTRA_TEXT));
		s.click(s.activity.findViewById(R.id.twitter_details_retweeter_name));
		assertEquals("@friend", lastNewPageLink());
		assertTrue(s.texts().contains("A friend's tweet"));
	}

	@Test
	public void fingerTapOnATweetRowOffItsLinksOpensTheTweet() {
		// "See" is plain text in the row, not a link, so this tap should reach the row itself.
		s.tap((TextView) s.row(2).findViewById(R.id.twitter_list_item_description), "See");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration())); // the list's click follows the lift
		s.web.pump();
		assertEquals("See #sample and our menu",
				((TextView) s.activity.findViewById(R.id.twitter_details_page_description)).getText().toString());
	}

	@Test
	public void tweetLinksOpenTheirListsOrGoToTheWebLayer() {
		s.tap((TextView) s.row(1).findViewById(R.id.twitter_list_item_description), "@friend");
		assertEquals("@friend", lastNewPageLink());
		assertTrue(s.texts().containsAll(Arrays.asList("Friend", "@friend", "8", "20", "A friend's tweet")));
		back();
		assertTrue(s.texts().contains("Hello from @friend and #sample"));
		// Each tap counts, also the next one in the same list.
		s.tap((TextView) s.row(1).findViewById(R.id.twitter_list_item_description), "#sample");
		assertEquals("#sample", lastNewPageLink());
		back();

		// Opens the details page of the second tweet, whose description holds both a hashtag and a
		// web link.
		s.open(2);
		s.tap((TextView) s.activity.findViewById(R.id.twitter_details_page_description), "#sample");
		assertEquals("#sample", ((TextView) s.activity.findViewById(R.id.twitter_list_header_query)).getText().toString());
		assertTrue(s.texts().contains("About #sample"));
		back();
		s.tap((TextView) s.activity.findViewById(R.id.twitter_details_page_description), "our menu");
		// A link that is neither a mention nor a hashtag is still sent as a NEW_PAGE request,
		// carrying its URL, and the details text stays on screen.
		assertEquals("http://127.0.0.1/menu", lastNewPageLink());
		assertTrue(s.texts().contains("See #sample and our menu"));
	}
}
