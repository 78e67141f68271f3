/*
 * Callbacks a player reports to: errors, position, duration, state, completion and preparation.
 */
package com.lenovo.smartpan.utils.mediaplayer;

public interface PlaybackInfoListener {

    void getOnError(int what, int extra);

    void onPositionChanged(int position);

    void onDurationChanged(int duration);

    void onStateChanged(int state);

    void onPlaybackCompleted();

    void preparedCompled();
}
