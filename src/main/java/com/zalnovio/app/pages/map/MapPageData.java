package com.zalnovio.app.pages.map;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

/**
 * A map page: its items (tabs), each a place with a header, an address and a location, e.g.
 * {"header": "Office", "address": "1 Main St", "location": {"lat": 32.5, "lng": 34.75}}.
 */
public class MapPageData extends BasePageData {

	public static class MapTab {
		private String header;
		private String address;
		private Location location;

		public String getHeader() {
			return header;
		}

		public String getAddress() {
			return address;
		}

		public Location getLocation() {
			return location;
		}
	}

	public static class Location {
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}

	private static class Meta {
		private List<MapTab> items;
	}

	private Meta meta;

	/**
	 * Returns the list itself, not a copy, so changes made through it change the page data; meta
	 * must be set.
	 */
	public List<MapTab> getTabs() {
		return meta.items;
	}
}
