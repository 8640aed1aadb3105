/*
 * Shows tweet HTML in a TextView with clickable links, hiding the view when the text is blank.
 * Each URLSpan from the parsed HTML becomes a fresh LinkedText copy holding its URL, with the link
 * colour and the container's background colour over the same range. A shared LinkMovementMethod
 * handles the touches.
 */
package com.zalnovio.app.pages.twitter;

import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.LinkedText;

public class TwitterUtils {

	/** Takes a touch on a link only; any other touch goes on to the views below (a list row). */
	private static final LinkMovementMethod LINKS = new LinkMovementMethod() {
		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			// A touch on a link leaves a selection in the buffer; elsewhere the start is -1, so
			// the touch is reported unhandled.
			return super.onTouchEvent(widget, buffer, event) && Selection.getSelectionStart(buffer) != -1;
		}
	};

	/**
	 * Text that is blank hides the view. Otherwise the linked text is set, and the view is shown
	 * again in case a recycled row hid it.
	 */
	public static void setTextLinks(TextView tv, String text, LinkedText linkedText, View container) {
		if(Utils.Strings.isBlankString(text)) {
			tv.setVisibility(View.GONE);
		} else {
			SpannableString parsedText = buildLinkedText(text, linkedText, container);
			tv.setText(parsedText);
			tv.setMovementMethod(LINKS);
			// Neither focusable nor clickable, so that a list row holding the text still takes a tap.
			tv.setFocusable(false);
			tv.setClickable(false);
			tv.setLongClickable(false);
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	private static SpannableString buildLinkedText(String text, LinkedText linkedText, View container) {
		// The container's background colour is painted behind each link, and the link text takes
		// the "clr_contTypeB_lnkTxt" colour.
		int bgColor = LayoutApplier.getInstance().getDefaultBgColorForView(container);
		int linkColor = LayoutApplier.getInstance().getDefaultBgColorForTag("clr_contTypeB_lnkTxt");
		SpannableString spText = new SpannableString(Html.fromHtml(text));
		URLSpan[] urlSpans = spText.getSpans(0, spText.length(), URLSpan.class);
		for(URLSpan urlSpan : urlSpans){
			// The range is read before the span is removed, because a removed span has no start or
			// end.
			int start = spText.getSpanStart(urlSpan);
			int end = spText.getSpanEnd(urlSpan);
			spText.removeSpan(urlSpan);
			// Each link needs its own instance, since every span keeps its own URL.
			LinkedText link = linkedText.newInstance();
			link.setLink(urlSpan.getURL());
			spText.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spText.setSpan(new ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spText.setSpan(new BackgroundColorSpan(bgColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spText;
	}
}
