package com.zalnovio.app.pages.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one url at a time for AudioService with Android's MediaPlayer, and tells its listener of
 * every change of state.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final String TAG = AudioPlayer.class.getName();

	/**
	 * Nothing loaded, or stopped by stopPlaying.
	 */
	public static final int MEDIA_NONE = 0;
	/**
	 * The url is being prepared; it plays as soon as it is ready.
	 */
	public static final int MEDIA_STARTING = 1;
	public static final int MEDIA_RUNNING = 2;
	public static final int MEDIA_PAUSED = 3;
	/**
	 * The track played to its end.
	 */
	public static final int MEDIA_STOPPED = 4;
	public static final int MEDIA_ERROR = 5;

	public interface PlayerStateListener {
		public void onPlayerState(int state);
	}

	private final PlayerStateListener mListener;
	private MediaPlayer mMediaPlayer;
	private String mUrl;
	private boolean mPrepared;
	/**
	 * Every change goes through setState, so the listener sees each one.
	 */
	private int mState = MEDIA_NONE;

	public AudioPlayer(Context context, PlayerStateListener listener) {
		mListener = listener;
	}

	/**
	 * Plays the url: the paused url from where it stopped, any other from its start.
	 */
	public boolean startPlaying(String url) {
		// url must not be null. Only the same url while paused resumes; any other url restarts
		// from the beginning.
		if(mState == MEDIA_PAUSED && url.equals(mUrl)) {
			// A pause during preparation leaves the player unprepared.
			if(mPrepared) {
				mMediaPlayer.start();
				setState(MEDIA_RUNNING);
			} else {
				// still preparing: onPrepared starts it
				setState(MEDIA_STARTING);
			}
			return true;
		}
		try {
			if(mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnErrorListener(this);
			} else {
				// reset returns the player to idle, so a new data source may be set.
				mMediaPlayer.reset();
			}
			// Cleared before the new source, so position and duration read 0 and -1 until
			// onPrepared.
			mPrepared = false;
			mUrl = url;
			mMediaPlayer.setDataSource(url);
			// Prepares without blocking. onPrepared starts playback if the state is still
			// MEDIA_STARTING.
			mMediaPlayer.prepareAsync();
			setState(MEDIA_STARTING);
			return true;
		} catch(Exception e) {
			Log.e(TAG, "Cannot play " + url, e);
			mUrl = null;
			setState(MEDIA_ERROR);
			return false;
		}
	}

	public boolean pausePlaying() {
		if(mState == MEDIA_RUNNING) {
			mMediaPlayer.pause();
		} else if(mState != MEDIA_STARTING) {
			return false;
		}
		setState(MEDIA_PAUSED);
		return true;
	}

	public void stopPlaying() {
		if(mMediaPlayer != null) {
			mMediaPlayer.reset();
		}
		mPrepared = false;
		mUrl = null;
		setState(MEDIA_NONE);
	}

	public boolean seekToPlaying(int positionMs) {
		// Seeking needs a prepared track that is running or paused. A finished, stopped or failed
		// track returns false.
		if(mPrepared && (mState == MEDIA_RUNNING || mState == MEDIA_PAUSED)) {
			mMediaPlayer.seekTo(positionMs);
			return true;
		}
		return false;
	}

	/**
	 * In ms; 0 while nothing is prepared.
	 */
	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * The duration in ms of the url (of the current track for null), or -1 where it is not known.
	 */
	public int getDuration(String url) {
		return mPrepared && (url == null || url.equals(mUrl)) ? mMediaPlayer.getDuration() : -1;
	}

	public int getState() {
		return mState;
	}

	public void destroy() {
		if(mMediaPlayer != null) {
			// Released and dropped, so the next startPlaying creates a new player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
		mUrl = null;
		setState(MEDIA_NONE);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// Checks the state, so a pause made during preparation keeps the track from starting.
		if(mState == MEDIA_STARTING) {
			mp.start();
			setState(MEDIA_RUNNING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setState(MEDIA_STOPPED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Playback error " + what + "/" + extra + " for " + mUrl);
		// After an error the player must be reset before reuse, which startPlaying does.
		mPrepared = false;
		setState(MEDIA_ERROR);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void setState(int state) {
		// The listener hears only real changes; setting the same state twice is silent.
		if(mState != state) {
			mState = state;
			mListener.onPlayerState(state);
		}
	}
}
