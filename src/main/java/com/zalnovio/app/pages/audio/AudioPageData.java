package com.zalnovio.app.pages.audio;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnovio.app.data.BaseListData;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An audio page: its albums, each with its tracks. Filled by Gson from the page's JSON.
 */
public class AudioPageData extends BasePageData {

	private static final String TAG = AudioPageData.class.getName();

	private Meta meta;

	private static class Meta {
		private List<AudioItemData> items;
		private PageLayout layout;
	}

	/**
	 * One album: its cover, author and description, and its tracks as items. The album's data
	 * ("imageUrl", "author", "description" and the tracks as "models") fills it. The title is
	 * BaseListData's.
	 */
	public static class AudioItemData extends BaseListData {
		private String imageUrl;
		private String author;
		private String description;

		public AudioItemData() {
		}

		@Override
		protected ArrayList<?> parseData(JSONObject data, int requestType) {
			// Runs first, so BaseListData takes its own fields, such as the title, from the same
			// data. Its return value is not used.
			super.parseData(data, requestType);
			// The current value is the fallback, so a result without the key keeps what the album
			// already had.
			imageUrl = data.optString("imageUrl", imageUrl);
			author = data.optString("author", author);
			description = data.optString("description", description);

			JSONArray tracks = data.optJSONArray("models");
			// Without "models" there is no track list to parse, and null is returned.
			if(tracks == null) {
				return null;
			}
			Gson gson = new Gson();
			ArrayList<AudioEntry> result = new ArrayList<AudioEntry>();
			try {
				for(int i = 0; i < tracks.length(); i++) {
					// Gson maps each track's JSON onto AudioEntry by field name.
					result.add(gson.fromJson(tracks.getJSONObject(i).toString(), AudioEntry.class));
				}
			} catch(JSONException e) {
				Log.e(TAG, e.toString());
			}
			return result;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getAuthor() {
			return author;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * The albums that the album grid asks for: its result's "models", each an album.
	 */
	public static class AlbumsData extends ItemData {
		/**
		 * Volatile, so a list set on one thread is seen by another. It is always replaced whole,
		 * never changed in place.
		 */
		private volatile List<AudioItemData> mAlbums;

		/**
		 * Null until the first result.
		 */
		public List<AudioItemData> getData() {
			return mAlbums;
		}

		@Override
		public int getSize() {
			return mAlbums == null ? 0 : mAlbums.size();
		}

		@Override
		public Object getItem(int index) {
			// The index must be below getSize(), which is 0 until the first result.
			return mAlbums.get(index);
		}

		@Override
		protected void setData(JSONObject data, int requestType) {
			JSONArray albums = data.optJSONArray("models");
			// A result without "models" keeps the albums already held.
			if(albums != null) {
				// The TypeToken carries the list's element type, which erasure would otherwise
				// lose.
				mAlbums = new Gson().fromJson(albums.toString(), new TypeToken<ArrayList<AudioItemData>>(){}.getType());
			}
		}
	}

	/**
	 * One track.
	 */
	public static class AudioEntry {
		private String title;
		private String buyLink;
		private Stream stream;
		private String albumImageUrl;
		private String description;
		private String author;

		public static class Stream {
			private String url;

			public String getUrl() {
				return url;
			}
		}

		public String getTitle() {
			return title;
		}

		public String getBuyLink() {
			return buyLink;
		}

		public Stream getStream() {
			return stream;
		}

		public String getAlbumImageUrl() {
			return albumImageUrl;
		}

		public String getDescription() {
			return description;
		}

		public String getAuthor() {
			return author;
		}
	}

	/**
	 * The page's albums; an empty list where the page has none.
	 */
	public List<AudioItemData> getItems() {
		// A new empty list each call; it is not stored in the page.
		return meta != null && meta.items != null ? meta.items : new ArrayList<AudioItemData>();
	}

	@Override
	public String getCustomBGImage() {
		// Any level of meta, layout or layout meta may be absent.
		if(meta != null && meta.layout != null && meta.layout.getLayoutMeta() != null) {
			return meta.layout.getLayoutMeta().getCustomBGImage();
		}
		return null;
	}
}
