/*
 * Drives one lazily created MediaPlayer through load, prepare, play, pause, seek and reset, and
 * mirrors each step to a single PlaybackInfoListener. isPrepared gates every call that needs a
 * prepared player: loadMedia clears it, onPrepared sets it, and reset, release and onError clear
 * it again. A main-looper Handler reposts mPositionTask every POSITION_INTERVAL_MS while playing.
 * play starts that loop, and pause, completion, errors, reset, release and a new load stop it.
 * Nothing here starts playback after STATE_PREPARED, so the listener has to call play.
 */
package com.lenovo.smartpan.utils.mediaplayer;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays one audio URL at a time with android.media.MediaPlayer and reports to its
 * PlaybackInfoListener: the duration once prepared, the position every half second while playing,
 * and the state through onStateChanged (STATE_PLAYING 0, STATE_PAUSED 1, STATE_COMPLETED 3,
 * STATE_PREPARED 4, STATE_RESET 5 while a new track loads or after an error).
 */
public class MediaPlayerHelper implements PlayerAdapterListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = MediaPlayerHelper.class.getSimpleName();

    public static final int STATE_PLAYING = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_PREPARED = 4;
    public static final int STATE_RESET = 5;

    private static final int POSITION_INTERVAL_MS = 500;

    private MediaPlayer mMediaPlayer;
    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * True only between onPrepared and the next load, reset, release or error. play, pause, seekTo
     * and the position task all check it, because MediaPlayer rejects these calls with an
     * IllegalStateException when it is not prepared.
     */
    private boolean isPrepared = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mPositionTask = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && isPrepared && mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onPositionChanged(mMediaPlayer.getCurrentPosition());
            }
            // Reposts itself even on a tick that reported nothing, so the loop runs until
            // stopUpdatingPosition removes it.
            mHandler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    public MediaPlayerHelper() {
    }

    public void setmPlaybackInfoListener(PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    /**
     * Stops what is playing and prepares the URL asynchronously; STATE_PREPARED follows.
     */
    @Override
    public void loadMedia(String url) {
        // Stops the position loop first, so no update for the old track arrives while the new one
        // loads.
        stopUpdatingPosition();
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } else {
            // Returns an existing player to the idle state, where setDataSource is allowed again.
            mMediaPlayer.reset();
        }
        isPrepared = false;
        notifyState(STATE_RESET);
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "loadMedia failed: " + url, e);
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.getOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        medisaPreparedCompled();
    }

    /**
     * The track is ready: reports its duration and STATE_PREPARED (the listener then starts it).
     */
    @Override
    public void medisaPreparedCompled() {
        // Also reachable as a direct call through PlayerAdapterListener, so this check ensures the
        // duration is read only from a prepared player.
        if (mMediaPlayer == null || !isPrepared) {
            return;
        }
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onDurationChanged(mMediaPlayer.getDuration());
            mPlaybackInfoListener.onPositionChanged(0);
        }
        notifyState(STATE_PREPARED);
    }

    @Override
    public void play() {
        // Skipped when already playing, so a repeated play neither restarts the position loop nor
        // sends a second STATE_PLAYING.
        if (mMediaPlayer != null && isPrepared && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            startUpdatingPosition();
            notifyState(STATE_PLAYING);
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && isPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            stopUpdatingPosition();
            notifyState(STATE_PAUSED);
        }
    }

    /**
     * @param position milliseconds from the start
     */
    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null && isPrepared) {
            // The new position is reported right away instead of at the next tick. For example,
            // seekTo(30000) while paused gives the listener 30000 at once.
            mMediaPlayer.seekTo(position);
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onPositionChanged(position);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        // isPlaying can throw IllegalStateException when the player is in an error state; that
        // counts as not playing.
        try {
            return mMediaPlayer != null && isPrepared && mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void reset() {
        stopUpdatingPosition();
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            isPrepared = false;
            notifyState(STATE_RESET);
        }
    }

    @Override
    public void release() {
        stopUpdatingPosition();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulled so that the next loadMedia builds a fresh player, because a released
            // MediaPlayer cannot be used again.
            mMediaPlayer = null;
        }
        isPrepared = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopUpdatingPosition();
        // Reports the full duration as the position, so a progress bar ends at its end. isPrepared
        // stays true, so play can start the same track again.
        if (mPlaybackInfoListener != null && isPrepared) {
            mPlaybackInfoListener.onPositionChanged(mp.getDuration());
        }
        notifyState(STATE_COMPLETED);
    }

    /**
     * Reports the error and leaves the player reset; returns true so no completion follows.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopUpdatingPosition();
        isPrepared = false;
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.getOnError(what, extra);
        }
        // Puts the failed player back to idle, so the next loadMedia can call setDataSource on it.
        mp.reset();
        notifyState(STATE_RESET);
        return true;
    }

    private void notifyState(int state) {
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onStateChanged(state);
        }
    }

    private void startUpdatingPosition() {
        // Removing the task before posting it keeps a single copy queued, so two play calls never
        // run two loops.
        mHandler.removeCallbacks(mPositionTask);
        mHandler.post(mPositionTask);
    }

    private void stopUpdatingPosition() {
        mHandler.removeCallbacks(mPositionTask);
    }
}
