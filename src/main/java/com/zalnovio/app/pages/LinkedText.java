package com.zalnovio.app.pages;

import android.text.style.ClickableSpan;

/**
 * A clickable link in a text; each link gets its own copy (newInstance) holding its target
 * (mLink), and the subclass's onClick acts on it.
 */
public abstract class LinkedText extends ClickableSpan {

	protected String mLink;

	public void setLink(String link) {
		mLink = link;
	}

	/**
	 * Must return a new span each call, so one link's target never overwrites another's.
	 */
	public abstract LinkedText newInstance();
}
