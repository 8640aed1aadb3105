package com.zalnovio.app.pages.webmodule;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

/**
 * A web module page (and a menu page): its items, each a link shown in the page's own web view or
 * in the phone's browser.
 */
public class WebModulePageData extends BasePageData {

	public static class WebModuleTab {
		private String link;
		private boolean openInExternalBrowser;
		private String type;

		public String getLink() {
			return link;
		}

		public boolean getOpenInExternalBrowser() {
			return openInExternalBrowser;
		}

		public String getType() {
			return type;
		}
	}

	private static class Meta {
		private List<WebModuleTab> items;
	}

	private Meta meta;

	/**
	 * The item at the index, or null where there is none.
	 */
	public WebModuleTab getTab(int index) {
		// A missing meta or item list, or an index outside 0..size-1, gives null, so callers test
		// for null instead of catching.
		if (meta == null || meta.items == null || index < 0 || index >= meta.items.size()) {
			return null;
		}
		return meta.items.get(index);
	}
}
