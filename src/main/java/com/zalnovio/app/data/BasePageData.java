package com.zalnovio.app.data;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One page of the app definition, filled by Gson from the page's JSON. Page types with their own
 * data class extend it and declare their own meta.
 */
public class BasePageData {

	private String id;
	private String label;
	private String type;
	private String icon;
	/**
	 * Gson leaves this 0 when the page's JSON has no value for it.
	 */
	private int defaultTabIndex;

	/**
	 * The layout part of a page's meta; its own meta gives the page's custom background image.
	 */
	public static class PageLayout {
		private LayoutMeta meta;

		public LayoutMeta getLayoutMeta() {
			return meta;
		}

		public static class LayoutMeta {
			private String customBGImage;

			public String getCustomBGImage() {
				return customBGImage;
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public String getIcon() {
		return icon;
	}

	public int getDefaultTabIndex() {
		return defaultTabIndex;
	}

	/**
	 * The titles of the page's tabs; a page without tabs has none.
	 */
	public ArrayList<String> getPageTabsTitles() {
		// A new empty list on each call. A page type with tabs overrides this to give one title
		// per tab.
		return new ArrayList<String>();
	}

	public Fragment getPageFragment() {
		return null;
	}

	public BaseListData getBaseList(int tabIndex) {
		return null;
	}

	/**
	 * Null here. Only a page type that declares a layout in its meta overrides this to give a
	 * background.
	 */
	public String getCustomBGImage() {
		return null;
	}
}
