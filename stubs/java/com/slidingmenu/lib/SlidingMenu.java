// A small stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (not served by the
// package registry). It holds the activity's content above a menu; showMenu and toggle slide the
// content aside (no animation, no drag) to show the menu on the mode's side, leaving the behind
// offset of the content in view; a tap on that content closes the menu.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	private static final int RIGHT = 1;
	private static final int SLIDING_WINDOW = 0;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mMode;
	private int mBehindOffset;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind);
		addView(mAbove);
	}

	/** 0: the menu is on the left, 1: on the right. */
	public void setMode(int mode) {
		// Any mode but 1 puts the menu on the left; the library's LEFT_RIGHT (2), a menu on each
		// side, is not kept apart.
		mMode = mode;
		requestLayout();
	}

	/** Nothing to set: this stand-in has no drag gestures. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** Nothing to set: this stand-in draws no shadow. */
	public void setShadowWidth(int width) {
	}

	/** How much of the content stays in view while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/**
	 * Puts the activity's content above the menu: with slideStyle 0 the window's (decor view's) child,
	 * else the content view's child.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		mAbove.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void showMenu(boolean animate) {
		setMenuShowing(true);
	}

	public void toggle(boolean animate) {
		setMenuShowing(!mMenuShowing);
	}

	private void setMenuShowing(boolean showing) {
		mMenuShowing = showing;
		mBehind.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - mBehindOffset);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = mBehind.getMeasuredWidth();
		int menuLeft = mMode == RIGHT ? width - menuWidth : 0;
		mBehind.layout(menuLeft, 0, menuLeft + menuWidth, height);
		// The content slides away from the menu's side by the menu's width.
		int contentLeft = !mMenuShowing ? 0 : mMode == RIGHT ? -menuWidth : menuWidth;
		mAbove.layout(contentLeft, 0, contentLeft + width, height);
	}

	/** While the menu shows, a touch on the content in view is the menu's: its tap closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && isOnContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing || !isOnContent(ev)) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			setMenuShowing(false);
		}
		return true;
	}

	private boolean isOnContent(MotionEvent ev) {
		return ev.getX() >= mAbove.getLeft() && ev.getX() < mAbove.getRight();
	}
}
