package com.zalnovio.app.pages.callus;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

/**
 * A call-us page: its items (tabs), each a phone number that the dialer opens with, e.g.
 * {"phone": "+15550100"}.
 */
public class CallUsPageData extends BasePageData {

	public static class CallUsTab {
		private String phone;

		public String getPhone() {
			return phone;
		}
	}

	private static class Meta {
		private List<CallUsTab> items;
	}

	private Meta meta;

	/**
	 * Expects meta to be set and the index in range; nothing here turns a bad index into null.
	 */
	public CallUsTab getTab(int index) {
		return meta.items.get(index);
	}
}
