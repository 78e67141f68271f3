// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written from its callers; renders no video.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

import java.io.File;

/**
 * Stand-in for GSYVideoPlayer: the playing side of the player. Nothing is decoded: startPlayLogic
 * goes to "preparing" (onStartPrepared) and, on the next turn of the main loop, to "playing"
 * (onPrepared) with an empty picture area; an empty url goes to "error" (onPlayError) instead.
 * onVideoPause/onVideoResume and the start button pause and resume; release() stops. A tap on the
 * player shows or hides its top bar and buttons.
 */
public abstract class GSYVideoPlayer extends GSYBaseVideoPlayer {

    protected boolean mIsTouchWiget = true;

    public GSYVideoPlayer(Context context) {
        super(context);
    }

    public GSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentState == CURRENT_STATE_PLAYING) {
                    onVideoPause();
                } else if (mCurrentState == CURRENT_STATE_PAUSE) {
                    onVideoResume();
                } else if (mCurrentState != CURRENT_STATE_PREPAREING) {
                    startPlayLogic();
                }
            }
        });
        onStateChanged();
    }

    /**
     * Sets the video. A url other than the current one stops what was playing; the same url
     * keeps its state. Answers false for an empty url.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        return setUp(url, cacheWithPlay, null, title);
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (!url.equals(mUrl)) {
            stop();
            mHadPlay = false;
        }
        mUrl = url;
        mCache = cacheWithPlay;
        mCachePath = cachePath;
        mTitle = title;
        mTitleTextView.setText(title);
        return true;
    }

    /** Starts playing the url set up. */
    public void startPlayLogic() {
        if (TextUtils.isEmpty(mUrl)) {
            mCurrentState = CURRENT_STATE_ERROR;
            onStateChanged();
            if (mVideoAllCallBack != null) {
                mVideoAllCallBack.onPlayError(mUrl, mTitle, this);
            }
            return;
        }
        GSYVideoManager.register(this);
        mCurrentState = CURRENT_STATE_PREPAREING;
        onStateChanged();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onStartPrepared(mUrl, mTitle, this);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (mCurrentState != CURRENT_STATE_PREPAREING) {
                    return;
                }
                addTextureView();
                changeTextureViewShowType();
                mHadPlay = true;
                mCurrentState = CURRENT_STATE_PLAYING;
                onStateChanged();
                if (mVideoAllCallBack != null) {
                    mVideoAllCallBack.onPrepared(mUrl, mTitle, GSYVideoPlayer.this);
                }
            }
        });
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PREPAREING) {
            mCurrentState = CURRENT_STATE_PAUSE;
            onStateChanged();
        }
    }

    public void onVideoResume() {
        if (mCurrentState != CURRENT_STATE_PAUSE) {
            return;
        }
        if (mHadPlay) {
            mCurrentState = CURRENT_STATE_PLAYING;
            onStateChanged();
        } else {
            startPlayLogic();
        }
    }

    /** Stops playing for good (GSYVideoManager.releaseAllVideos calls it). */
    public void release() {
        stop();
        GSYVideoManager.unregister(this);
    }

    private void stop() {
        if (mCurrentState != CURRENT_STATE_NORMAL) {
            mCurrentState = CURRENT_STATE_NORMAL;
            removeTextureView();
            onStateChanged();
        }
    }

    /** Whether touches on the player act on it (a tap shows or hides the controls). */
    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsTouchWiget) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int visibility = mStartButton.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
            mStartButton.setVisibility(visibility);
            mFullscreenButton.setVisibility(visibility);
            if (mTopContainer != null) {
                mTopContainer.setVisibility(visibility);
            }
        }
        return true;
    }

    @Override
    protected void onFullscreenEntered(GSYBaseVideoPlayer full) {
        if (full instanceof GSYVideoPlayer) {
            GSYVideoManager.register((GSYVideoPlayer) full);
        }
    }

    @Override
    protected void onFullscreenLeft(GSYBaseVideoPlayer full) {
        if (full instanceof GSYVideoPlayer) {
            GSYVideoManager.unregister((GSYVideoPlayer) full);
        }
    }
}
