// Stand-in for GSYVideoPlayer's ExoPlayer2 module (tv.danmaku.ijk.media.exo2), written from its callers.
package tv.danmaku.ijk.media.exo2;

import com.shuyu.gsyvideoplayer.player.IPlayerManager;

/**
 * Stand-in for GSYVideoPlayer's ExoPlayer2 module: names the ExoPlayer decoder for
 * PlayerFactory.setPlayManager. The stand-in players decode nothing, so it has no members.
 */
public class Exo2PlayerManager implements IPlayerManager {
}
