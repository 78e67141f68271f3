// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written from its callers; renders no video.
package com.shuyu.gsyvideoplayer.player;

/**
 * Stand-in for GSYVideoPlayer: remembers which decoder (IPlayerManager class) the players are to
 * use. The stand-in players render no video, so the choice changes nothing they do.
 */
public class PlayerFactory {

    private static Class<? extends IPlayerManager> sPlayManager;

    private PlayerFactory() {
    }

    public static void setPlayManager(Class<? extends IPlayerManager> playManager) {
        sPlayManager = playManager;
    }
}
