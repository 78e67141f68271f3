// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written from its callers; renders no video.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for GSYVideoPlayer: keeps the players that have started so that they can all be
 * released at once.
 */
public class GSYVideoManager {

    private static final List<WeakReference<GSYVideoPlayer>> sPlayers = new ArrayList<>();

    private GSYVideoManager() {
    }

    /** A player started playing. */
    public static synchronized void register(GSYVideoPlayer player) {
        for (WeakReference<GSYVideoPlayer> ref : sPlayers) {
            if (ref.get() == player) {
                return;
            }
        }
        sPlayers.add(new WeakReference<>(player));
    }

    /** A player stopped for good. */
    public static synchronized void unregister(GSYVideoPlayer player) {
        Iterator<WeakReference<GSYVideoPlayer>> it = sPlayers.iterator();
        while (it.hasNext()) {
            GSYVideoPlayer p = it.next().get();
            if (p == null || p == player) {
                it.remove();
            }
        }
    }

    /** Stops and releases every started player. */
    public static void releaseAllVideos() {
        List<GSYVideoPlayer> players = new ArrayList<>();
        synchronized (GSYVideoManager.class) {
            for (WeakReference<GSYVideoPlayer> ref : sPlayers) {
                GSYVideoPlayer p = ref.get();
                if (p != null) {
                    players.add(p);
                }
            }
            sPlayers.clear();
        }
        for (GSYVideoPlayer p : players) {
            p.release();
        }
    }
}
