package com.zalnovio.app.pages.link;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

/**
 * A link page: its items (tabs), each a link that opens in the internal browser, e.g.
 * {"link": "http://example.com"}.
 */
public class LinkPageData extends BasePageData {

	public static class LinkTab {
		private String link;

		public String getLink() {
			return link;
		}
	}

	private static class Meta {
		private List<LinkTab> items;
	}

	private Meta meta;

	public LinkTab getTab(int index) {
		return meta.items.get(index);
	}
}
