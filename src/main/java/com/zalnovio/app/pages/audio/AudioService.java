/*
 * Bound Android service that plays a list of tracks through an AudioPlayer and keeps an ongoing
 * notification up while a track runs. Clients bind to get the LocalBinder, register a listener,
 * hand over the Track array, then drive playback by index. play picks the track and stops the old
 * one if needed, and resume resolves the URL and starts it. The player's state callback clears the
 * notification, advances to the next track when a file stops, and informs the listener. A
 * phone-state receiver pauses playback for calls and restarts it when the line goes idle.
 */
package com.zalnovio.app.pages.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.data.AppData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AudioService extends Service {
	public static final String MUSIC_INTENT = "some";
	private static final String INCOMING_CALL_ACTION = "android.intent.action.PHONE_STATE";
	/**
	 * Marks that no track has been chosen; initState sets it and only play replaces it.
	 */
	private static final int TRACK_IDX_UNSELECTED = -1;
	/**
	 * A fixed id, so each notify call replaces the previous notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private final IBinder mBinder = new LocalBinder();
	private AudioEventListener mListener;
	private AudioPlayer mAudioPlayer;
	private String mCurrentTrackName;
	/**
	 * play compares this with the requested track's URL to decide whether the track changed;
	 * resume updates it only after startPlaying succeeds.
	 */
	private String mCurrentTrackUrl;
	private Track[] mTracks;
	private int mCurrentTrackIdx;
	private BroadcastReceiver mCallReceiver;
	/**
	 * Set only when the call receiver paused a running track; it gates the automatic resume on
	 * idle and keeps player-state callbacks from the listener meanwhile.
	 */
	private boolean isMusicPausedForCall = false;
	private NotificationManager mNotificationManager;
	
	public interface AudioEventListener {
		public void onAudioEvent();
	}

	public static class Track {
		public String url;
		public String name;
	}

	public class LocalBinder extends Binder {
		public void registerEventListener(AudioEventListener listener) {
			mListener = listener;
		}

		/**
		 * Replaces the list without stopping playback or resetting mCurrentTrackIdx, so the index
		 * then points into the new array.
		 */
		public void setTracks(Track[] tracks) {
			mTracks = tracks;
		}

		public boolean play(int index) {
			return AudioService.this.play(index);
		}

		public boolean resume() {
			return AudioService.this.resume();
		}

		/**
		 * The listener is told only when the player reports that the pause succeeded.
		 */
		public boolean pause() {
			boolean rv = mAudioPlayer.pausePlaying();
			if(rv && mListener != null) {
				mListener.onAudioEvent();
			}
			return rv;
		}

		public int getState() {
			return mAudioPlayer.getState();
		}

		public String getCurrentTrackName() {
			return mCurrentTrackName;
		}

		public long getCurrentTrackPosition() {
			return mAudioPlayer.getCurrentPosition();
		}

		/**
		 * For example 90 seconds is passed on as 90000.
		 */
		public boolean setCurrentTrackPosition(int posInSec) {
			// the player expects the position in ms
			return mAudioPlayer.seekToPlaying(posInSec * 1000);
		}

		public float getCurrentTrackDuration() {
			return mAudioPlayer.getDuration(null);
		}

		/**
		 * Returns true whenever a step back was attempted, without checking what play returned; at
		 * index 0 or with no track chosen it does nothing.
		 */
		public boolean prevTrack() {
			boolean rv = false;
			if(mTracks != null && mCurrentTrackIdx > 0) {
				play(mCurrentTrackIdx - 1);
				rv = true;
			}
			return rv;
		}

		/**
		 * With 5 tracks, indexes 0 to 3 advance; at index 4, the last, or with no track chosen it
		 * returns false.
		 */
		public boolean nextTrack() {
			boolean rv = false;
			if(mTracks != null && mCurrentTrackIdx >= 0 && mCurrentTrackIdx < mTracks.length - 1) {
				play(mCurrentTrackIdx + 1);
				rv = true;
			}
			return rv;
		}

		public void stop() {
			mAudioPlayer.stopPlaying();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager =(NotificationManager) AudioService.this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs before mAudioPlayer is created below, so the player it would destroy is still null
		// here.
		initState();
		IntentFilter filter = new IntentFilter();
		filter.addAction(INCOMING_CALL_ACTION);
		mCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if(stateStr != null) {
					if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || stateStr
						.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
						int state = mAudioPlayer.getState();
						// Only a running or starting track is paused, so a track the user already
						// paused is not resumed after the call.
						if(state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_STARTING) {
							isMusicPausedForCall = true;
							// only if is playing call pausePlaying
							mAudioPlayer.pausePlaying();
						}
					} else if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
						if(isMusicPausedForCall == true) {
							isMusicPausedForCall = false;
							// Calls the service's resume, which starts the current track again and
							// posts the notification.
							resume();
						}
					}
				}
			}
		};
		mAudioPlayer = new AudioPlayer(this, new AudioPlayer.PlayerStateListener() {
			@Override
			public void onPlayerState(int state) {
				// Any state other than running removes the notification, pauses included; resume
				// posts it again.
				if(state != AudioPlayer.MEDIA_RUNNING){
					mNotificationManager.cancelAll();
				}
				if(state == AudioPlayer.MEDIA_STOPPED) { // file playback ended
					// Auto-advance: with 5 tracks, stopping at index 2 plays index 3, while
					// stopping at index 4 or with no track chosen ends playback.
					if(mTracks != null && mCurrentTrackIdx < mTracks.length - 1 && mCurrentTrackIdx >= 0) {
						// play next
						play(mCurrentTrackIdx + 1);
					}
				}
				if(mListener != null && isMusicPausedForCall == false) {
					mListener.onAudioEvent();
				}
			}
		});
		// Registered after mAudioPlayer exists, because the receiver reads its state.
		registerReceiver(mCallReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCallReceiver);
		mAudioPlayer.destroy();
	}

	private void initState() {
		mCurrentTrackIdx = TRACK_IDX_UNSELECTED;
		mCurrentTrackUrl = mCurrentTrackName = "";
		if(mAudioPlayer != null) {
			mAudioPlayer.destroy();
			mAudioPlayer = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service after it is killed; the start intent itself is
		// ignored.
		return Service.START_STICKY;
	}

	protected void notify(String notificationText) {
		Notification notification;
		// Tapping the notification reopens ConduitFragAct with the MUSIC_INTENT extra set,
		// clearing activities above it.
		Intent notificationIntent = new Intent(this, ConduitFragAct .class);
		notificationIntent.putExtra(MUSIC_INTENT, true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		String contentTitle = AppData.getInstance().getAppLabel();
		// Looked up by name; getIdentifier returns 0 if no such drawable exists.
		int iconId = getResources().getIdentifier("drawable/icon", null, getPackageName());
		if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			notification = new Notification.Builder(getApplicationContext()).setContentTitle(contentTitle)
				.setContentText(notificationText)
				.setSmallIcon(iconId)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.getNotification();
		} else {
			notification = new Notification(iconId, notificationText, System.currentTimeMillis());
			notification.setLatestEventInfo(getApplicationContext(), contentTitle, notificationText, contentIntent);
		}
		// FLAG_NO_CLEAR stops the user from dismissing it; the cancelAll in the player callback
		// removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public boolean resume() {
		boolean isPlaying = false;
		boolean rv = true;
		int state = mAudioPlayer.getState();
		if(state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_STARTING) {
			// already playing
			isPlaying = true;
		}
		if(!isPlaying) {
			// Relies on play having set mTracks and a valid mCurrentTrackIdx before this runs.
			String url = resolveSoundCloudUrl(mTracks[mCurrentTrackIdx].url);
			if(mAudioPlayer.startPlaying(url)) {
				// Name and URL are recorded only on success, so after a failed start play still
				// sees the previous URL.
				mCurrentTrackName = mTracks[mCurrentTrackIdx].name;
				mCurrentTrackUrl = mTracks[mCurrentTrackIdx].url;
				notify("Now playing: " + mCurrentTrackName);
				if(mListener != null) {
					mListener.onAudioEvent();
				}
			} else {
				rv = false;
			}
		}
		return rv;
	}
	
	private String resolveSoundCloudUrl(String url) {
		// on old platforms, follow the SoundCloud redirect manually
		if(Build.VERSION.SDK_INT <= 7 && url.contains("soundcloud/transformStream")) {
			// Opens the connection without following redirects and takes the Location header as
			// the stream URL; if it is absent or an IOException occurs, the original URL is kept.
			// The request runs on the calling thread.
			try {
				URL streamUrl = new URL(url);
				HttpURLConnection ucon = (HttpURLConnection) streamUrl.openConnection();
				ucon.setInstanceFollowRedirects(false);
				String secondURL = ucon.getHeaderField("Location");
				if(secondURL != null) {
					url = secondURL;
				}
			} catch(IOException e1) {}
		}
		return url;
	}
	
	public boolean play(int trackIdx) {
		boolean isPlaying = false;
		boolean rv = false;
		if(trackIdx >= 0 && mTracks != null && trackIdx < mTracks.length) {
			int state = mAudioPlayer.getState();
			// Paused counts as playing here, so switching tracks from a paused state still stops
			// the old one.
			if(state == AudioPlayer.MEDIA_RUNNING || state == AudioPlayer.MEDIA_PAUSED || state == AudioPlayer.MEDIA_STARTING) {
				// already playing
				isPlaying = true;
			}
			// Compared by URL, not index: two entries with the same URL count as the same track
			// and the index is not moved.
			if(!mCurrentTrackUrl.equals(mTracks[trackIdx].url)) {
				// seems track was changed - play the new track
				mCurrentTrackIdx = trackIdx;
				if(isPlaying) {
					mAudioPlayer.stopPlaying();
				}
			}
			// If the same track is running or starting, resume leaves it alone and returns true;
			// if it was paused, resume starts it again.
			rv =  resume();
		}
		return rv;
	}
}
