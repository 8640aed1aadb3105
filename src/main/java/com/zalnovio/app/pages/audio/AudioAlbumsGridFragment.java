/*
 * Shows the audio page's albums as a grid of covers and titles, and passes a tapped album to the
 * page's AudioController, which opens that album's tracks. On creation it asks PagesManager for
 * the albums, which fill an AlbumsData object that this fragment listens to while its view exists.
 * Until that answer arrives, the grid shows the albums already held in the page data. A successful
 * answer replaces the grid's contents on the UI thread.
 */
package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.cplugins.AppManager;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.fragments.DataObserver;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.audio.AudioPageData.AudioItemData;

import java.util.ArrayList;
import java.util.List;

public class AudioAlbumsGridFragment extends Fragment implements DataObserver {
	
	private static class AlbumViewHolder {
		private ImageView ivAlbumImg;
		private TextView tvAlbumName;
	}

	private static class AlbumsArrayAdapter extends ArrayAdapter<AudioItemData> {

		/**
		 * This is the same list that was passed to super, so the clear and add calls in
		 * onDataChanged change what getView reads from it.
		 */
		private List<AudioItemData> mItems;

		public AlbumsArrayAdapter(Context context, int resource, int textViewResourceId, List<AudioItemData> objects) {
			super(context, resource, textViewResourceId, objects);

			mItems = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlbumViewHolder holder;
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.audio_page_album, null);

				holder = new AlbumViewHolder();
				holder.ivAlbumImg = (ImageView)convertView.findViewById(R.id.audio_page_album_image);
				holder.tvAlbumName = (TextView)convertView.findViewById(R.id.audio_page_album_title);
				// Keyed by the row layout id and read back under the same key when the view is
				// recycled.
				convertView.setTag(R.layout.audio_page_album, holder);

				LayoutApplier.getInstance().applyColors(convertView);
			}
			else {
				holder = (AlbumViewHolder)convertView.getTag(R.layout.audio_page_album);
			}

			AudioItemData albumData = mItems.get(position);

			// Loads the cover with memory and file caching and no target width, and falls back to
			// the default cover drawable.
			new AQuery(getContext()).id(holder.ivAlbumImg).image(albumData.getImageUrl(), true, true, 0, R.drawable.audio_album_default_cover);
			if(Utils.Strings.isBlankString(albumData.getTitle())) {
				holder.tvAlbumName.setVisibility(View.GONE);
			}
			else {
				holder.tvAlbumName.setText(albumData.getTitle());
				// Set back to visible because a recycled row may have been hidden for an album
				// without a title.
				holder.tvAlbumName.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Request code for the initial albums request.
	 */
	private static final int GET_ALBUMS_DATA = 1000;

	private int mPageIndex;
	private AudioPageData mPageData;
	private AudioPageData.AlbumsData mAlbumsData;
	private AlbumsArrayAdapter mDataAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page index comes from the fragment arguments; it selects both this page's data in
		// AppData and the controller used when an album is tapped.
		mPageIndex = getArguments().getInt("page_index");
		mPageData = (AudioPageData)AppData.getInstance().getPages().get(mPageIndex);

		mAlbumsData = new AudioPageData.AlbumsData();
		PagesManager.getInstance().requestPageInitialData(GET_ALBUMS_DATA, mPageData.getId(), mAlbumsData);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_page, container, false);
		mAlbumsData.addListener(this);

		// The adapter gets its own copy of the list, so its later clear and add calls never change
		// the AlbumsData list or the page data list. While the request has not answered, getData
		// is null and the page data's items are shown.
		mDataAdapter = new AlbumsArrayAdapter(getActivity(),
											  R.layout.audio_page_album,
											  0,
											  new ArrayList<AudioItemData>(mAlbumsData.getData() == null ? mPageData.getItems() : mAlbumsData.getData()));

		GridView albumsContainer = (GridView)root.findViewById(R.id.audio_page_albums_container);
		albumsContainer.setAdapter(mDataAdapter);
		albumsContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AudioController audioController = (AudioController)((ConduitFragAct)getActivity()).getController(mPageIndex);
				// The tapped grid position is passed to the controller as the album index.
				audioController.onAlbumSelected(getActivity(), position);
			}
		});

		LayoutApplier.getInstance().applyColors(root);

		return root;
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
		// A failed answer brings no albums, so the grid keeps the ones it shows.
		if (resultType != AppManager.RESULT_TYPE_SUCCESS) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The whole list is replaced rather than merged, so an album missing from the new
				// answer disappears from the grid.
				mDataAdapter.clear();
				List<AudioItemData> items = mAlbumsData.getData();
				for( AudioItemData audioItemData : items) {
					mDataAdapter.add(audioItemData);
				}
				mDataAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removed in onDestroyView rather than in onDestroy, so results arriving after the view is
		// gone do not reach the adapter; onCreateView registers again for the new view.
		mAlbumsData.removeListener(this);
	}
}
