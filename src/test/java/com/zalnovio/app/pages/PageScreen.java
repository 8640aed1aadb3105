package com.zalnovio.app.pages;

import android.app.Activity;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnovio.app.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import webstub.WebLayer;

/** Shared steps of the blog and Twitter page tests: the app started as the program does, and a user's taps. */
public class PageScreen {

	public final JSONObject app;
	public final WebLayer web;
	public final Activity activity;

	/** Starts the sample app with only its blog and Twitter pages. */
	public PageScreen() throws Exception {
		// Only blog and Twitter pages stay, in their order in the sample. The page list is
		// replaced before launch, so nothing else in the app can be reached.
		app = WebLayer.load(WebLayer.SAMPLE_APP);
		JSONArray pages = app.getJSONArray("pages"), kept = new JSONArray();
		for (int i = 0; i < pages.length(); i++) {
			String type = pages.getJSONObject(i).getString("type");
			if (type.equals("blog") || type.equals("twitter")) {
				kept.put(pages.getJSONObject(i));
			}
		}
		app.put("pages", kept);
		// The retweet line's text is set before launch, so tests can match it as "Retweeted by".
		app.getJSONObject("localization").put("HtmlTextTwitterRetweetDetails", "Retweeted by");
		// The app starts from the edited definition. Any later edit to app does not change the
		// running app.
		web = WebLayer.launch(app);
		activity = web.activity();
	}

	public ListView list() {
		return (ListView) activity.findViewById(R.id.app_content).findViewById(android.R.id.list);
	}

	/** The list's row at this position, scrolled into view. */
	public View row(int position) {
		ListView list = list();
		list.setSelection(position);
		web.pump();
		// getChildAt counts only the rows on screen, so the position is made relative to the first
		// visible row. The pump lets setSelection lay the row out first.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Scrolls the list to its end, as a finger would (the loading row shows there and asks for more). */
	public void scrollToEnd() {
		ListView list = list();
		// At most 20 half-height scrolls. This stops a list that keeps growing from looping
		// forever. It ends once the last row is visible.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		web.pump();
	}

	public List<String> texts() {
		return WebLayer.visibleTexts(activity.getWindow().getDecorView());
	}

	public void click(View view) {
		view.performClick();
		web.pump();
	}

	/** Chooses the tab of the page's tab strip (or, with R.id.tabs_container, of the navigation). */
	public void tab(int containerId, int index) {
		click(((ViewGroup) activity.findViewById(containerId)).getChildAt(index));
	}

	public void open(int position) {
		list().performItemClick(row(position), position, 0);
		web.pump();
	}

	public void refresh() {
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.header_right_layout);
		// The refresh button is taken to be the last button in the header's right side.
		click(buttons.getChildAt(buttons.getChildCount() - 1));
	}

	/** A finger's tap on the words of the text view, through the window. */
	public void tap(TextView text, String words) {
		Layout layout = text.getLayout();
		// One past the start of the words, so the tap lands inside them and not on the edge
		// before. Words that are not found give -1, so offset 0 taps the first character.
		int offset = text.getText().toString().indexOf(words) + 1, line = layout.getLineForOffset(offset);
		int[] at = new int[2];
		text.getLocationInWindow(at);
		// The events go to the decor view, so x and y are in window coordinates. y is the middle
		// of the words' line.
		float x = at[0] + text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
		float y = at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		View root = activity.getWindow().getDecorView();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down followed by an up at one point makes a tap.
			root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		web.pump();
	}
}
