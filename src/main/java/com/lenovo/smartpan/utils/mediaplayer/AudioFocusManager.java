/*
 * Wraps the platform AudioManager focus calls for media playback and turns focus changes into
 * start and pause calls on one AudioListener. requestTheAudioFocus registers this object as the
 * focus listener, through a cached AudioFocusRequest on API 26 and later or through the older
 * stream call below that. releaseTheAudioFocus gives the focus up by the same path. The listener
 * should be set before requesting; until then onAudioFocusChange drops every change.
 */
package com.lenovo.smartpan.utils.mediaplayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.lenovo.smartpan.MyApplication;

/**
 * Asks for and gives up the audio focus for music playback, and tells its listener to pause when
 * another app takes the focus and to start again when it comes back.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;
    private AudioFocusRequest mFocusRequest;
    private AudioListener mAudioFocusChangeListener;

    public AudioFocusManager() {
        Context context = MyApplication.getAppContext();
        // Null when the application context is not available yet; every method then does nothing,
        // and a request reports AUDIOFOCUS_REQUEST_FAILED.
        mAudioManager = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setmAudioFocusChangeListener(AudioListener listener) {
        mAudioFocusChangeListener = listener;
    }

    /**
     * @return AudioManager.AUDIOFOCUS_REQUEST_GRANTED when playback may start
     */
    public int requestTheAudioFocus() {
        if (mAudioManager == null) {
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and reused, so abandonAudioFocusRequest later receives the same request
            // object that was granted.
            if (mFocusRequest == null) {
                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(this)
                        .build();
            }
            return mAudioManager.requestAudioFocus(mFocusRequest);
        }
        return mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void releaseTheAudioFocus() {
        if (mAudioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing to abandon if no request was ever built.
            if (mFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            }
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mAudioFocusChangeListener == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocusChangeListener.start();
                break;
            // A permanent loss and a short loss both pause. Only AUDIOFOCUS_GAIN starts playback
            // again, so after either loss playback resumes only when a gain is reported here.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocusChangeListener.pause();
                break;
            default:
                // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: the system lowers the volume itself.
                break;
        }
    }

    public interface AudioListener {
        void start();

        void pause();
    }
}
