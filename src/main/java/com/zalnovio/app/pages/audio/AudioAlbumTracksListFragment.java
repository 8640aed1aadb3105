/*
 * Shows one album's tracks as a list under a header with the album's image, author and
 * description, and hands those tracks to the AudioController for playback. On creation it binds
 * the audio service through the controller and passes each entry's title and stream URL as a Track
 * array. The same array is rebuilt whenever the page data changes. Tapping a row selects and plays
 * that track through the controller, and a row whose entry has a buy link shows a button that
 * opens the link. RTL pages get mirrored layouts for both the header and the rows.
 */
package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.LocalizationManager;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.fragments.PageListFragment;
import com.zalnovio.app.layout.LayoutApplier;
import com.zalnovio.app.pages.audio.AudioPageData.AudioEntry;
import com.zalnovio.app.pages.audio.AudioPageData.AudioItemData;
import com.zalnovio.app.pages.audio.AudioService.Track;

import java.util.ArrayList;
import java.util.List;

public class AudioAlbumTracksListFragment extends PageListFragment {
	
	/**
	 * Binds AudioEntry items to rows that show the track title and an optional buy button; the row
	 * layout is chosen once, from mIsRtl, when the adapter is built.
	 */
	private class AudioListAdapter extends ArrayAdapter<AudioEntry> {
		
		private int mLayoutId;

		public AudioListAdapter(Context context, int textViewResourceId, List<AudioEntry> objects) {
			super(context, textViewResourceId, objects);
			mLayoutId = mIsRtl ? R.layout.audio_page_list_item_rtl : R.layout.audio_page_list_item;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This fresh holder is used only when a row is inflated; for a recycled row it is
			// replaced by the holder kept in the view's tag.
			AudioTrackViewHolder viewHolder = new AudioTrackViewHolder();
			final AudioEntry audioEntry = getItem(position);
		    
			if(convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(mLayoutId, parent, false);
				
				viewHolder.titleTv = (TextView) convertView.findViewById(R.id.audio_page_list_item_track_name);
				viewHolder.buyButtonTv = (TextView) convertView.findViewById(R.id.audio_page_list_item_buy_button);
				
				// Kept as a keyed tag and read back under the same id in the recycled branch
				// below.
				convertView.setTag(R.id.audio_page_tracks_list_item_root, viewHolder);
				
				// Colors are applied only when a row is inflated, and recycled rows keep them.
				LayoutApplier.getInstance().applyColors(convertView);
			}
			else {
				viewHolder = (AudioTrackViewHolder)convertView.getTag(R.id.audio_page_tracks_list_item_root);
			}
			
			viewHolder.titleTv.setText(audioEntry.getTitle());
			
			// Recycled rows are reset, so a track with a blank buy link shows no buy button.
			if(!Utils.Strings.isBlankString(audioEntry.getBuyLink())) {
				// AQuery's clicked sets the button's click listener, so on a recycled row the
				// listener for this entry's link takes the place of the one for the row's previous
				// track.
				AQuery buyBtnAq = new AQuery(viewHolder.buyButtonTv);
				buyBtnAq.text(LocalizationManager.getInstance().getTranslatedString("HtmlTextPurchaseItemBuy", null))
						.visible()
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The buy link is parsed as a URI and given to whichever activity
								// can view it.
								Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(audioEntry.getBuyLink()));
		                    	startActivity(openLinkIntent);
							}
						});
			}
			else {
				viewHolder.buyButtonTv.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		private class AudioTrackViewHolder {
			TextView titleTv;
			TextView buyButtonTv;
		}
	}
	
	/**
	 * Key of the only entry in the layouts map; it maps to the same header layout that
	 * getHeaderLayoutId returns.
	 */
	private static final int LAYOUT_ID = 0;
	
	private AQuery mHeaderAq;
	private AudioController mAudioController;
	
	/**
	 * mAudioController must be assigned before setTracks runs, because setTracks pushes to it. The
	 * result of bindAudioService is not checked: while no binder is connected, the controller
	 * keeps the tracks until the service connects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindAudioService();
		mAudioController = (AudioController)((ConduitFragAct)getActivity()).getController(mPageIndex);
		setTracks();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		View headerView = LayoutInflater.from(getActivity()).inflate(getHeaderLayoutId(), null);
		LayoutApplier.getInstance().applyColors(headerView);
		// The header is added before setListAdapter, as older ListView versions require. It
		// carries no data (null) and cannot be selected (false).
		mList.addHeaderView(headerView, null, false);
		mHeaderAq = new AQuery(getActivity(), headerView);
		setHeaderData();

		ArrayList<AudioEntry> listData = (ArrayList<AudioEntry>)mPageListData.getItems();
		AudioListAdapter adapter = new AudioListAdapter(getActivity(), R.id.audio_page_list_item_track_name, listData);
		// The adapter is wrapped so that a loading-indicator footer shows while the page data is
		// not at EOF.
		mAdapter = new ListPageAdapter(getActivity(), adapter, R.layout.list_footer_loading_indicator, !mPageListData.isEOF());
		setListAdapter(mAdapter);

		// Rows keep a checked state only in multi-pane mode.
		mList.setChoiceMode(mMultiPaneSupport ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
		
		return view;
	}

	@Override
	protected int getHeaderLayoutId() {
		return mIsRtl ? R.layout.audio_page_tracks_list_header_rtl : R.layout.audio_page_tracks_list_header;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In multi-pane mode, tapping the track that is already selected is only logged, so
		// playback does not restart. For example, tapping the row at corrected index 3 twice opens
		// it once. In single-pane mode every tap reaches the controller, which plays the track and
		// shows the audio panel.
		int fixedPosition = calibrateIndex(position, true);
	    if((fixedPosition == mSelectedItem) && mMultiPaneSupport) {
	    	Utils.Log.d(getClass().getSimpleName(), "onListItemClick - Abort opening item: " + position);
	    }
	    else {
	    	mSelectedItem = fixedPosition;
	    	mAudioController.onTrackSelected(getActivity(), fixedPosition);
	    }
	}

	private void setHeaderData() {
		// The page list data is the album itself, and its image, author and description fill the
		// header.
		AudioItemData albumData = (AudioItemData)mPageListData;

		mHeaderAq.id(R.id.audio_page_list_header_image).image(albumData.getImageUrl());
		setIfNotEmpty(mHeaderAq, R.id.audio_page_list_header_author, albumData.getAuthor());
		mHeaderAq.find(R.id.audio_page_list_header_title).text(albumData.getDescription());
	}

	private boolean bindAudioService() {
		AudioController controller = (AudioController)((ConduitFragAct)getActivity()).getController(mPageIndex);
		return controller.bindAudioService(getActivity());
	}

	@Override
	protected void createLayoutsMap() {
		mDefaultLayout = LAYOUT_ID;
		mLayouts.put(LAYOUT_ID, mIsRtl ? R.layout.audio_page_tracks_list_header_rtl : R.layout.audio_page_tracks_list_header);
	}

	@Override
	public void onDataChanged(int resultType, int requestType) {
		// The header update is posted to the UI thread because it changes views. setTracks builds
		// only plain Track objects for the controller, so it runs directly, before the base class
		// handles the list.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setHeaderData();
			}
		});
		setTracks();
		super.onDataChanged(resultType, requestType);
	}

	/**
	 * Builds one Track per entry in list order, so a track's array index equals its corrected row
	 * index, and onTrackSelected plays by that index. For three entries the array holds Tracks 0
	 * to 2. If the service is not connected yet, the controller holds the array until it connects.
	 */
	private void setTracks() {
		ArrayList<AudioEntry> listData = (ArrayList<AudioEntry>)mPageListData.getItems();
		Track[] tracks = new Track[listData.size()];
		for(int i = 0; i < listData.size(); i++) {
			tracks[i] = new Track();
			tracks[i].name = listData.get(i).getTitle();
			tracks[i].url = listData.get(i).getStream().getUrl();
		}
		mAudioController.setTracks(tracks);
	}

	@Override
	public void setMultiPaneDisplay(boolean multiPaneDisplay) {
		mMultiPaneSupport = multiPaneDisplay;
	}
}
