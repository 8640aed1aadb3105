package com.zalnovio.app.pages.reports;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A reports page. Its form comes as the page data's result: its "models", each a form (only the
 * first is shown), e.g. {"name": "Report", "logoImgUrl": "...", "description": "...",
 * "controls": [{"type": "inputtext", "id": "email", "caption": "Email", "subType": "email",
 * "mandatory": true, "items": [{"caption": "Yes", "value": "y"}]}], "sendButton": {"caption": "Send"}}.
 */
public class ReportsPageData extends BasePageData {

	/**
	 * The form of the page and the answers to its uploads (20) and submissions (21).
	 */
	public static class ReportsPageTabWrapper extends ItemData {
		/**
		 * volatile, so a reference replaced by setData or onResult is seen at once by other
		 * threads; both fields are replaced whole here, never edited in place.
		 */
		private volatile List<ReportsPageTab> mTabs;
		private volatile JSONObject mReportResponse = new JSONObject();

		public ReportsPageTabWrapper() {
		}

		@Override
		public int getSize() {
			// Null until a page-data answer carries "models", so the count is 0 then; getItem is
			// only valid below this count.
			return mTabs == null ? 0 : mTabs.size();
		}

		@Override
		public Object getItem(int index) {
			return mTabs.get(index);
		}

		/**
		 * The data of the last upload or submit answer; an empty object after a failed one.
		 */
		public JSONObject getReportResponse() {
			return mReportResponse;
		}

		@Override
		public void onResult(JSONObject data, int resultType, int requestType) {
			// a failed answer carries no data: it must not leave the previous answer in place
			if (requestType != AppManager.PAGE_ACTIONS_REQUEST_PAGE_DATA && (resultType != AppManager.RESULT_TYPE_SUCCESS || data == null)) {
				mReportResponse = new JSONObject();
			}
			super.onResult(data, resultType, requestType);
		}

		@Override
		protected void setData(JSONObject data, int requestType) {
			if (requestType == AppManager.PAGE_ACTIONS_REQUEST_PAGE_DATA) {
				// A page-data answer without "models" keeps the forms from before.
				JSONArray tabs = data.optJSONArray("models");
				if (tabs != null) {
					// The TypeToken keeps the element type that erasure would drop, so Gson builds
					// ReportsPageTab objects, matching JSON keys to field names; e.g.
					// "description" fills description, read through getDesc.
					mTabs = new Gson().fromJson(tabs.toString(), new TypeToken<ArrayList<ReportsPageTab>>(){}.getType());
				}
			}
			else {
				// Every other request type stores its data as the report response, replacing the
				// last one.
				mReportResponse = data;
			}
		}
	}

	/**
	 * One form: its header (name, logo, description), its controls and its send button.
	 */
	public static class ReportsPageTab {
		private String name;
		private String logoImgUrl;
		private String description;
		private List<ReportsPageControl> controls;
		private ReportPageBtn sendButton;

		public static class ReportPageBtn {
			private String caption;

			public String getCaption() {
				return caption;
			}
		}

		/**
		 * One choice of a radio group or a combobox.
		 */
		public static class ControlItem {
			private String caption;
			private String value;

			public String getCaption() {
				return caption;
			}

			public String getValue() {
				return value;
			}
		}

		public String getName() {
			return name;
		}

		public String getLogoImgUrl() {
			return logoImgUrl;
		}

		public String getDesc() {
			return description;
		}

		public List<ReportsPageControl> getControls() {
			return controls;
		}

		public ReportPageBtn getSendButton() {
			return sendButton;
		}
	}

	/**
	 * One field of the form. type: inputtext, textarea, checkbox, radio, combobox, date, time,
	 * location or photo; subType: tel or email (inputtext), gender, country or state (combobox).
	 */
	public static class ReportsPageControl {
		private String type;
		private String id;
		private String caption;
		private String subType;
		/**
		 * Gson leaves fields absent from the JSON at their defaults, so a control without
		 * "mandatory" is optional.
		 */
		private boolean mandatory;
		/**
		 * Null where the control's JSON has no "items".
		 */
		private List<ReportsPageTab.ControlItem> items;

		public String getType() {
			return type;
		}

		public String getId() {
			return id;
		}

		public String getCaption() {
			return caption;
		}

		public String getSubType() {
			return subType;
		}

		public boolean isMandatory() {
			return mandatory;
		}

		public List<ReportsPageTab.ControlItem> getItems() {
			return items;
		}
	}
}
