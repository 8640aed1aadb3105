/*
 * Runs the audio page: it decides whether the page opens with the album grid or with a single
 * album's track list, opens an album's tracks or a track's details, and drives playback through a
 * bound AudioService. The track list fragment calls bindAudioService and setTracks, and selecting
 * a track calls play. While no binder is connected, the tracks and the requested index are held
 * and handed to the service in onServiceConnected. mIsAlbumSelected is set by the last album or
 * track selection and picks the detail fragment.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalnovio.app.PagesManager;
import com.zalnovio.app.R;
import com.zalnovio.app.data.BasePageData;
import com.zalnovio.app.data.ItemData;
import com.zalnovio.app.pages.BaseCmsPageController;
import com.zalnovio.app.pages.audio.AudioService.Track;

import java.util.ArrayList;

public class AudioController extends BaseCmsPageController {
	
	/**
	 * True after an album is chosen and false after a track is chosen; getPageDetailFragment reads
	 * it.
	 */
	private boolean mIsAlbumSelected = false;
	private AudioService.LocalBinder mBinder;
	private boolean mBound = false;
	/**
	 * Tracks and a play index waiting for the service connection; a playIndex of -1 means no play
	 * is pending.
	 */
	private Track[] mTracks = null;
	private int playIndex = -1;
	
	 private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (AudioService.LocalBinder)service;
			// Apply tracks and playback requested before the service was bound
			if(mTracks != null) {
				mBinder.setTracks(mTracks);
			}
			if(playIndex > -1) {
				mBinder.play(playIndex);
				// Reset so that a later reconnection does not replay the same track.
				playIndex = -1;
			}
		}
	};
	
	public AudioController(BasePageData pageData, Context context) {
		super(pageData, context);
		
		// Creates one empty AudioItemData per album at that album's index, so onAlbumSelected can
		// load album i into mItemsLists.get(i).
		mItemsLists = new ArrayList<ItemData>();
		int tabNumber = ((AudioPageData)pageData).getItems().size();
		for(int i = 0; i < tabNumber; i++) {
			mItemsLists.add(i, createItemData(i));
		}
	}

	@Override
	protected ItemData createItemData(int index) {
		return new AudioPageData.AudioItemData();
	}

	@Override
	public Fragment getPageFragment() {
		AudioPageData audioPageData = (AudioPageData)mPageData;
		// With three albums the page opens as a grid; with one album it opens straight into that
		// album's tracks.
		return audioPageData.getItems().size() > 1 ? new AudioAlbumsGridFragment() : new AudioAlbumTracksListFragment();
	}

	@Override
	public Fragment getPageDetailFragment() {
		return mIsAlbumSelected ? new AudioAlbumTracksListFragment() : new AudioTrackDetailsFragment();
	}
	
	public boolean bindAudioService(FragmentActivity activity) {
		// Binds only when no binder is held; if one is held it returns true without binding.
		// mBound records what bindService returned, for unbindAudioService.
		boolean bound = true;
		if(mBinder == null) {
			Intent intent = new Intent(activity, AudioService.class);
			bound = mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		return bound;
	}
	
	public void unbindAudioService(FragmentActivity activity) {
		if(mBound) {
			activity.unbindService(mConnection);
			// No disconnect callback follows an unbind, so the binder is dropped here and a later
			// bindAudioService binds again.
			mBound = false;
			mBinder = null;
		}
	}
	
	public void setTracks(Track[] tracks) {
		// While connected, the tracks go straight to the service; otherwise they wait in mTracks
		// for onServiceConnected.
		if(mBinder != null) {
			mBinder.setTracks(tracks);
		}
		else {
			mTracks = tracks;
		}
	}
	
	public void onTrackSelected(FragmentActivity activity, int index) {
		mIsAlbumSelected = false;
		super.onItemClicked(activity, index, true);
		
		// Before the service connects, the index waits in playIndex. For example, choosing track 2
		// leaves playIndex at 2 until onServiceConnected plays that track and resets playIndex to
		// -1.
		if(mBinder != null) {
			mBinder.play(index);
		}
		else {
			playIndex = index;
		}
		
		// The playback panel is added only when the music container is empty, so later track
		// selections keep the panel that is already there.
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		Fragment musicFragment = fragmentManager.findFragmentById(R.id.music_layout_container);
		if(musicFragment == null) {
			FragmentTransaction musicTransaction = activity.getSupportFragmentManager().beginTransaction();
			Fragment panelFragment = new AudioPanelFragment();
			musicTransaction.replace(R.id.music_layout_container, panelFragment);
			musicTransaction.commit();
		}
	}
	
	public void onAlbumSelected(FragmentActivity activity, int index) {
        ItemData itemData = getTabData(index);
		// Album data is requested, with the album index as the request type, when the tab has no
		// callback context yet. Later selections refresh the tab only when it reports that a
		// refresh is needed.
		if((itemData == null) || (itemData.getCallbackContext() == null)) {
        	PagesManager.getInstance().requestPageInitialData(index, mPageData.getId(), mItemsLists.get(index));
        }
        else if(itemData.isRefreshNeeded()) {
        	PagesManager.getInstance().refreshPageTab(itemData.getCallbackContext(), itemData);
        }
		mSelectedTab = index;
		// Set before getPageDetailFragment is called so that it returns the track list fragment.
		mIsAlbumSelected = true;
		
		Fragment detailFragment = getPageDetailFragment();
		
		if(detailFragment != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("page_index", mPageIndex);
			bundle.putInt("tab_index", mSelectedTab);
			// The album index is passed as both the tab index and the item index.
			bundle.putInt("item_index", index);
			detailFragment.setArguments(bundle);
			// The track list counts as dual-pane capable, so it opens through openListFragment;
			// any other detail fragment opens through openDetailsFragment.
			if(supportDualPaneDisplay(detailFragment)) {
				openListFragment(activity, detailFragment, true, activity.getSupportFragmentManager().beginTransaction(), true);
			}
			else {
				openDetailsFragment(activity, detailFragment);
			}
		}
	}
	
	@Override
	public boolean selectTab(FragmentActivity activity, int tabIndex) {
		AudioPageData audioPageData = (AudioPageData)mPageData;
		// With more than one album, tab selection renders the page UI directly; with one album the
		// base behaviour applies.
		return audioPageData.getItems().size() > 1 ? renderUI(activity, tabIndex) : super.selectTab(activity, tabIndex);
	}
	
	@Override
	protected boolean supportDualPaneDisplay(Fragment fragment) {
		// Only the track list and the track details fragments are accepted for dual-pane display.
		return fragment instanceof AudioAlbumTracksListFragment || fragment instanceof AudioTrackDetailsFragment;
	}
}
