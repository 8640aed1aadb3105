/*
 * Robolectric tests drive the blog page through a PageScreen, which starts the sample app and
 * gives access to its activity, list rows, visible texts and the stub web layer that answers the
 * page. The first test reads the list, pages twice to its end, refreshes from an edited definition
 * and switches tabs through a failed load. The second opens posts and follows the link, map and
 * share buttons. The third checks the side-by-side layout of a large landscape screen.
 */
package com.zalnovio.app.pages.blog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.pages.PageScreen;
import com.zalnovio.app.pages.map.MapsActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webstub.WebLayer;

/** The blog page of the sample app (issue 8, jobs 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class BlogPageTest {

	@Test
	public void listShowsPostsPagesToTheEndRefreshesAndSwitchesTabsWithRetry() throws Exception {
		PageScreen s = new PageScreen();
		// The expected date is built with the app's own time-ago helper from 1700000000, so it
		// follows the run's clock the same way the row does.
		assertTrue(s.texts().containsAll(Arrays.asList("News", "Events", "Spring opening hours", "We open at nine all spring.",
				Utils.DateTime.toTimeAgo(1700000000L))));
		// The first post has an image, so its image view is shown.
		assertEquals(View.VISIBLE, s.row(0).findViewById(R.id.blog_item_image).getVisibility());

		// two more pages, each asked for at the end of the list; the second can be asked only once the
		// first one's answer has ended the wait for it
		s.web.timeoutMs = 5000;
		s.scrollToEnd();
		s.scrollToEnd();
		// Two scrolls to the end produced two next-page requests.
		assertEquals(2, s.web.requests(WebLayer.NEXT_ITEMS).size());
		assertEquals(4, s.list().getCount()); // four posts, no loading row
		// Row 3 shows text from the second extra page.
		assertTrue(WebLayer.visibleTexts(s.row(3)).contains("We opened"));

		// Edits the definition the web layer answers from, so the first post's new title 'Summer
		// hours' can reach the screen only through a reload.
		s.app.getJSONArray("pages").getJSONObject(0).getJSONObject("content").getJSONArray("tabs").getJSONArray(0)
				.getJSONObject(0).getJSONArray("models").getJSONObject(0).put("title", "Summer hours");
		s.refresh();
		// Refresh sends one refresh request, and its answer puts the edited title into the first
		// row.
		assertEquals(1, s.web.requests(WebLayer.REFRESH).size());
		assertTrue(WebLayer.visibleTexts(s.row(0)).contains("Summer hours"));

		// With a failure armed for the blog page, the switch to tab 1 ends on the retry view, and
		// its reload button then loads that tab's posts.
		s.web.failNext("blog", 1);
		s.tab(R.id.page_tabs_container, 1);
		s.click(s.activity.findViewById(R.id.reload_btn));
		assertTrue(s.texts().contains("Join us on the square."));
	}

	@Test
	public void detailsShowPostWithLinkMapAndShare() throws Exception {
		PageScreen s = new PageScreen();
		s.open(0);
		assertTrue(s.texts().containsAll(Arrays.asList("Spring opening hours", Utils.DateTime.toTimeAgo(1700000000L), "View original post")));
		// The body goes into a WebView as HTML, so its markup is checked as the data last loaded
		// with a base URL, not as visible text.
		WebView body = (WebView) s.activity.findViewById(R.id.blog_detail_page_description);
		assertEquals("<p>We open at <b>nine</b> all spring.</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);

		s.click(s.activity.findViewById(R.id.blog_detail_page_url_link));
		assertEquals("http://127.0.0.1/blog/spring", shadowOf(s.activity).getNextStartedActivity().getDataString());
		// The map and share buttons are the first children of their containers; the map intent
		// names MapsActivity and carries the post's point, compared exactly with delta 0.
		s.click(((ViewGroup) s.activity.findViewById(R.id.show_on_map_button_container)).getChildAt(0));
		Intent map = shadowOf(s.activity).getNextStartedActivity();
		assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
		assertArrayEquals(new double[] { 32.08, 34.78 }, map.getDoubleArrayExtra("location"), 0);
		s.click(((ViewGroup) s.activity.findViewById(R.id.share_button_container)).getChildAt(0));
		// Sharing starts a chooser whose wrapped send intent carries the short text followed by
		// the post's link.
		Intent share = shadowOf(s.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("We open at nine. http://127.0.0.1/blog/spring", share.getStringExtra(Intent.EXTRA_TEXT));

		s.activity.onBackPressed();
		// The pump lets the web layer answer the list's requests before the second post opens.
		s.web.pump();
		s.open(1);
		// The second post has no location, so its map button container is gone.
		assertEquals(View.GONE, s.activity.findViewById(R.id.show_on_map_button_container).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreenShowsListAndFirstPostSideBySide() throws Exception {
		// On an xlarge landscape screen the details pane sits in the same activity and shows the
		// first post without any tap.
		PageScreen s = new PageScreen();
		View details = s.activity.findViewById(R.id.detail_content);
		assertTrue(WebLayer.visibleTexts(details).contains("Spring opening hours"));
		// Opening another post refills the same pane while the list stays on screen.
		s.open(1);
		assertTrue(WebLayer.visibleTexts(details).contains("New menu"));
		assertTrue(WebLayer.visibleTexts(s.list()).contains("Spring opening hours"));
	}
}
