/*
 * Player operations: load a media path, play, pause, seek, reset, release, query playing.
 */
package com.lenovo.smartpan.utils.mediaplayer;

public interface PlayerAdapterListener {

    void medisaPreparedCompled();

    void release();

    void reset();

    void play();

    void loadMedia(String StringFile);

    void pause();

    void seekTo(int progressPosi);

    boolean isPlaying();
}
