package com.zalnovio.app.pages.aboutus;

import com.zalnovio.app.data.BasePageData;

import java.util.List;

/**
 * The about-us page: its details in meta.details, e.g.
 * {"imgUrl": "...", "name": "...", "title": "...", "about": "...", "description": "...",
 *  "buttons": {"twitter": url, "facebook": url, "linkedin": url, "webSite": url, "email": address},
 *  "list": [feature item, ...]}
 * where a feature item is {"title": "...", "iconBlack": url, "dataType": "text|html|list|hours",
 * "data": {"text": "..."} | {"html": "..."} | {"list": ["...", ...]} | {"alwaysOpen": true} |
 * {"hours": [{"days": [1, 2, 3], "startHour": "09:00", "endHour": "17:00"}, ...]}}.
 */
public class AboutUsPageData extends BasePageData {

	public static class AboutUsDetails {
		private String imgUrl;
		private String name;
		private String title;
		private String about;
		private String description;
		private ActionButtons buttons;
		/**
		 * Null when the details have no "list".
		 */
		private List<ListDataItem> list;

		public String getImgUrl() {
			return imgUrl;
		}

		public String getName() {
			return name;
		}

		public String getTitle() {
			return title;
		}

		public String getAbout() {
			return about;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * The action buttons; none given reads as no button set.
		 */
		public ActionButtons getButtons() {
			// A new, empty ActionButtons whose getters all return null. Callers then test each
			// button instead of the whole set.
			return buttons == null ? new ActionButtons() : buttons;
		}

		public List<ListDataItem> getList() {
			return list;
		}
	}

	public static class ActionButtons {
		private String twitter;
		private String facebook;
		private String linkedin;
		private String webSite;
		private String email;

		public String getTwitter() {
			return twitter;
		}

		public String getFacebook() {
			return facebook;
		}

		public String getLinkedin() {
			return linkedin;
		}

		public String getWebSite() {
			return webSite;
		}

		public String getEmail() {
			return email;
		}
	}

	public static class ListDataItem {
		private String title;
		private String iconBlack;
		/**
		 * Chooses which FeatureData member holds the item: "text", "html", "list", or for "hours"
		 * either alwaysOpen or hours.
		 */
		private String dataType;
		private FeatureData data;

		public String getTitle() {
			return title;
		}

		public String getIconBlack() {
			return iconBlack;
		}

		public String getDataType() {
			return dataType;
		}

		public FeatureData getData() {
			return data;
		}
	}

	/**
	 * A feature item's data; only the member of its data type is set.
	 */
	public static class FeatureData {
		private String text;
		private String html;
		private List<String> list;
		/**
		 * False when the JSON leaves it out.
		 */
		private boolean alwaysOpen;
		private List<OpeningHours> hours;

		public String getText() {
			return text;
		}

		public String getHtml() {
			return html;
		}

		public List<String> getList() {
			return list;
		}

		public boolean isAlwaysOpen() {
			return alwaysOpen;
		}

		public List<OpeningHours> getHours() {
			return hours;
		}
	}

	/**
	 * Opening hours on some days of the week: 0 to 6, the localisation's _day1s to _day7s (7 reads
	 * as 0).
	 */
	public static class OpeningHours {
		/**
		 * One entry covers several days with the same hours. For example, days [1, 2, 3] with
		 * "09:00" to "17:00" gives three days open 09:00 to 17:00.
		 */
		private List<Integer> days;
		private String startHour;
		/**
		 * Kept as the strings the JSON gives, e.g. "17:00"; they are not parsed here.
		 */
		private String endHour;

		public List<Integer> getDays() {
			return days;
		}

		public String getStartHour() {
			return startHour;
		}

		public String getEndHour() {
			return endHour;
		}
	}

	/**
	 * Gson fills this through the "meta" key of the page's JSON.
	 */
	private static class Meta {
		private AboutUsDetails details;
	}

	private Meta meta;

	public AboutUsDetails getInfoDetails() {
		// Null when the page's JSON has no meta.
		return meta == null ? null : meta.details;
	}
}
