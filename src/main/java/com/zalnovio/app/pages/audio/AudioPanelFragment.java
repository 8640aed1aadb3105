/*
 * Binds to AudioService for the fragment's whole life and registers for its events; each event,
 * and the connection itself, runs onAudioEvent, which redraws the play button, loading and error
 * marks, track name and position. While the state is running, a handler re-posts a runnable every
 * second to move the seek bar and time text. The binding lasts from onCreate to onDestroy, but the
 * views live only between onCreateView and onDestroyView, so either may arrive first.
 */
package com.zalnovio.app.pages.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * The player bar: shows the track that AudioService plays and its position, and drives the
 * service with its play/pause, previous, next and seek controls.
 */
public class AudioPanelFragment extends Fragment implements AudioService.AudioEventListener {

	private static final int POSITION_UPDATE_MS = 1000;

	/**
	 * Null until the service connects and again after it disconnects or the fragment is destroyed;
	 * each control checks it and does nothing while it is null.
	 */
	private AudioService.LocalBinder mBinder;
	private final Handler mHandler = new Handler();
	private ImageButton mPlayButton;
	private SeekBar mSeekBar;
	private TextView mTrackName;
	private TextView mTrackPosition;
	private View mLoading;
	private View mError;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinder = (AudioService.LocalBinder)service;
			mBinder.registerEventListener(AudioPanelFragment.this);
			// The view may already exist when the connection comes, so the state is drawn now
			// instead of waiting for the next event.
			onAudioEvent();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;
		}
	};

	private final Runnable mPositionUpdater = new Runnable() {
		@Override
		public void run() {
			updatePosition();
			// Re-posts itself, so one chain runs once a second until onAudioEvent or onDestroyView
			// removes it.
			mHandler.postDelayed(this, POSITION_UPDATE_MS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().bindService(new Intent(getActivity(), AudioService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.audio_page_control_bar, container, false);
		mPlayButton = (ImageButton)root.findViewById(R.id.action_play);
		mSeekBar = (SeekBar)root.findViewById(R.id.action_seek);
		mTrackName = (TextView)root.findViewById(R.id.track_name);
		mTrackPosition = (TextView)root.findViewById(R.id.track_position);
		mLoading = root.findViewById(R.id.loading_progress);
		mError = root.findViewById(R.id.error_image);

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBinder != null) {
					// Starting counts as playing, so a tap while the track is still preparing
					// calls pause rather than resume.
					if(isPlaying(mBinder.getState())) {
						mBinder.pause();
					} else {
						mBinder.resume();
					}
				}
			}
		});
		root.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBinder != null) {
					mBinder.prevTrack();
				}
			}
		});
		root.findViewById(R.id.action_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBinder != null) {
					mBinder.nextTrack();
				}
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// the bar counts seconds, as the binder takes them
				if(mBinder != null) {
					mBinder.setCurrentTrackPosition(seekBar.getProgress());
					updatePosition();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		LayoutApplier.getInstance().applyColors(root);
		// The service may have connected before the view existed; this draws its state into the
		// new views.
		onAudioEvent();
		return root;
	}

	@Override
	public void onAudioEvent() {
		// Any pending update is removed first, so repeated events never leave two chains of the
		// runnable running.
		mHandler.removeCallbacks(mPositionUpdater);
		// Either the binder or the views may be missing: before the connection, or between
		// onDestroyView and a new onCreateView, when mPlayButton is null.
		if(mBinder == null || mPlayButton == null) {
			return;
		}
		int state = mBinder.getState();
		mPlayButton.setImageResource(isPlaying(state) ? R.drawable.audio_player_pause_selector : R.drawable.audio_player_play_selector);
		mLoading.setVisibility(state == AudioPlayer.MEDIA_STARTING ? View.VISIBLE : View.GONE);
		mError.setVisibility(state == AudioPlayer.MEDIA_ERROR ? View.VISIBLE : View.GONE);
		mTrackName.setText(mBinder.getCurrentTrackName());
		updatePosition();
		if(state == AudioPlayer.MEDIA_RUNNING) {
			mHandler.postDelayed(mPositionUpdater, POSITION_UPDATE_MS);
		}
	}

	private void updatePosition() {
		// Both values are divided by 1000 into the bar's seconds, and a negative duration reads as
		// 0.
		int position = (int)(mBinder.getCurrentTrackPosition() / 1000);
		int duration = Math.max((int)(mBinder.getCurrentTrackDuration() / 1000), 0);
		mSeekBar.setMax(duration);
		mSeekBar.setProgress(position);
		mTrackPosition.setText(formatTime(position) + " / " + formatTime(duration));
	}

	private static String formatTime(int seconds) {
		// Minutes and two-digit seconds, e.g. 125 gives "2:05" and 3601 gives "60:01"; hours are
		// not split out.
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	private static boolean isPlaying(int state) {
		return state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_STARTING;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler.removeCallbacks(mPositionUpdater);
		// A null play button tells onAudioEvent that the views are gone.
		mPlayButton = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the service keeps its listener for the next panel; a gone panel ignores its events
		mBinder = null;
		getActivity().unbindService(mConnection);
	}
}
