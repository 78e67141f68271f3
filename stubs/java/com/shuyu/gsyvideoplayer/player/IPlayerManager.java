// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written from its callers; renders no video.
package com.shuyu.gsyvideoplayer.player;

/**
 * Stand-in for GSYVideoPlayer: the kind of decoder a player uses. The stand-in players decode
 * nothing, so a manager is only a name chosen through PlayerFactory.
 */
public interface IPlayerManager {
}
