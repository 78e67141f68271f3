// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer), written from its callers; renders no video.
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import java.io.File;

/**
 * Stand-in for GSYVideoPlayer: the player view. It decodes nothing; it holds the url and title it
 * was set up with, a picture area (a TextureView sized by GSYVideoType's show type), a thumb area,
 * a top bar (back button, title), a start/pause button and a fullscreen button. Its layout comes
 * from getLayoutId() when that is not 0; views the layout lacks are made in code. The layout's
 * views are found by these id names: surface_container and thumb (ViewGroups), title (TextView),
 * back, fullscreen and start (ImageViews). startWindowFullscreen puts a copy of the player (made
 * with its (Context, Boolean) constructor) over the activity's content; that copy's back or
 * fullscreen button brings the normal player back through resolveNormalVideoShow.
 */
public abstract class GSYBaseVideoPlayer extends FrameLayout {

    /**
     * Only five of the library's playback states are kept here, and no buffering or completed
     * state is ever reached, since nothing is decoded.
     */
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_ERROR = 7;

    protected String mUrl;
    protected String mTitle;
    protected boolean mCache;
    protected File mCachePath;
    protected boolean mHadPlay;
    protected int mCurrentState = CURRENT_STATE_NORMAL;
    protected boolean mIfCurrentIsFullscreen;
    protected View mTextureView;
    protected Surface mSurface;
    protected VideoAllCallBack mVideoAllCallBack;

    protected ViewGroup mTextureViewContainer;
    protected ViewGroup mThumbImageViewLayout;
    protected View mTopContainer;
    protected TextView mTitleTextView;
    protected ImageView mBackButton;
    protected ImageView mFullscreenButton;
    protected ImageView mStartButton;

    /** The normal player a fullscreen copy came from. */
    private GSYBaseVideoPlayer mNormalPlayer;

    public GSYBaseVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** The player's layout, or 0 for the one built in code. */
    public abstract int getLayoutId();

    /** Builds the views; subclasses call it first and then look up their own views. */
    protected void init(Context context) {
        setBackgroundColor(Color.BLACK);
        if (getLayoutId() != 0) {
            LayoutInflater.from(context).inflate(getLayoutId(), this);
        }
        float dp = context.getResources().getDisplayMetrics().density;
        mTextureViewContainer = find("surface_container", ViewGroup.class);
        if (mTextureViewContainer == null) {
            mTextureViewContainer = new FrameLayout(context);
            addView(mTextureViewContainer, 0, matchParent());
        }
        mThumbImageViewLayout = find("thumb", ViewGroup.class);
        if (mThumbImageViewLayout == null) {
            mThumbImageViewLayout = new FrameLayout(context);
            addView(mThumbImageViewLayout, Math.min(1, getChildCount()), matchParent());
        }
        mBackButton = find("back", ImageView.class);
        mTitleTextView = find("title", TextView.class);
        if (mBackButton == null || mTitleTextView == null) {
            LinearLayout top = new LinearLayout(context);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.CENTER_VERTICAL);
            if (mBackButton == null) {
                mBackButton = new ImageView(context);
                mBackButton.setImageResource(android.R.drawable.ic_menu_revert);
                top.addView(mBackButton, new LinearLayout.LayoutParams((int) (48 * dp), (int) (48 * dp)));
            }
            if (mTitleTextView == null) {
                mTitleTextView = new TextView(context);
                mTitleTextView.setTextColor(Color.WHITE);
                mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                mTitleTextView.setSingleLine(true);
                top.addView(mTitleTextView, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            mTopContainer = top;
        } else {
            mTopContainer = (View) mTitleTextView.getParent();
        }
        mStartButton = find("start", ImageView.class);
        if (mStartButton == null) {
            mStartButton = new ImageView(context);
            addView(mStartButton, new LayoutParams((int) (56 * dp), (int) (56 * dp), Gravity.CENTER));
        }
        mFullscreenButton = find("fullscreen", ImageView.class);
        if (mFullscreenButton == null) {
            mFullscreenButton = new ImageView(context);
            mFullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
            addView(mFullscreenButton, new LayoutParams((int) (48 * dp), (int) (48 * dp),
                    Gravity.BOTTOM | Gravity.END));
        }
        mFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIfCurrentIsFullscreen) {
                    clearFullscreen();
                } else {
                    startWindowFullscreen(getContext(), true, true);
                }
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIfCurrentIsFullscreen) {
                    clearFullscreen();
                }
            }
        });
    }

    private <T> T find(String idName, Class<T> type) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        View view = id == 0 ? null : findViewById(id);
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private static LayoutParams matchParent() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    /** Puts a fresh picture area into the surface container. */
    protected void addTextureView() {
        mTextureViewContainer.removeAllViews();
        RenderView renderView = new RenderView(getContext());
        mTextureView = renderView;
        mTextureViewContainer.addView(renderView, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    protected void removeTextureView() {
        mTextureViewContainer.removeAllViews();
        mTextureView = null;
    }

    /** Applies GSYVideoType's current show type to the picture area. */
    protected void changeTextureViewShowType() {
        if (mTextureView != null) {
            mTextureView.requestLayout();
        }
    }

    public void onSurfaceAvailable(Surface surface) {
        mSurface = surface;
    }

    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        mSurface = surface;
    }

    public void onSurfaceDestroyed(Surface surface) {
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }

    /**
     * Shows a copy of this player over the whole activity content, playing on from where this
     * one is. actionBar and statusBar hide the activity's action bar and status bar meanwhile.
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = scanForActivity(context);
        if (activity == null) {
            return null;
        }
        ViewGroup vp = activity.findViewById(android.R.id.content);
        GSYBaseVideoPlayer full;
        try {
            java.lang.reflect.Constructor<? extends GSYBaseVideoPlayer> constructor =
                    getClass().getDeclaredConstructor(Context.class, Boolean.class);
            constructor.setAccessible(true);
            full = constructor.newInstance(activity, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getClass().getName() + " needs a (Context, Boolean) constructor", e);
        }
        full.mNormalPlayer = this;
        full.mUrl = mUrl;
        full.mTitle = mTitle;
        full.mCache = mCache;
        full.mCachePath = mCachePath;
        full.mHadPlay = mHadPlay;
        full.mCurrentState = mCurrentState;
        full.mVideoAllCallBack = mVideoAllCallBack;
        full.mTitleTextView.setText(mTitle);
        if (mTextureView != null) {
            full.addTextureView();
        }
        full.onStateChanged();
        if (statusBar) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (actionBar && activity.getActionBar() != null) {
            activity.getActionBar().hide();
        }
        vp.addView(full, matchParent());
        setVisibility(INVISIBLE);
        onFullscreenEntered(full);
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onEnterFullscreen(mUrl, mTitle, full);
        }
        return full;
    }

    /** Leaves fullscreen: the normal player takes the copy's state back. */
    protected void clearFullscreen() {
        if (!mIfCurrentIsFullscreen || mNormalPlayer == null) {
            return;
        }
        GSYBaseVideoPlayer normal = mNormalPlayer;
        mNormalPlayer = null;
        Activity activity = scanForActivity(getContext());
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (activity.getActionBar() != null) {
                activity.getActionBar().show();
            }
        }
        normal.resolveNormalVideoShow(this, (ViewGroup) getParent(),
                this instanceof GSYVideoPlayer ? (GSYVideoPlayer) this : null);
    }

    /**
     * Removes the fullscreen copy oldF from vp and shows this player again with the copy's
     * playing state.
     */
    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, GSYVideoPlayer gsyVideoPlayer) {
        if (oldF != null && vp != null) {
            vp.removeView(oldF);
        }
        if (gsyVideoPlayer != null) {
            mCurrentState = gsyVideoPlayer.mCurrentState;
            mHadPlay = gsyVideoPlayer.mHadPlay;
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
                if (mTextureView == null) {
                    addTextureView();
                }
            }
            onFullscreenLeft(gsyVideoPlayer);
        }
        setVisibility(VISIBLE);
        onStateChanged();
        if (mVideoAllCallBack != null) {
            mVideoAllCallBack.onQuitFullscreen(mUrl, mTitle, this);
        }
    }

    /** Hooks for the playing side when fullscreen starts or ends. */
    protected void onFullscreenEntered(GSYBaseVideoPlayer full) {
    }

    protected void onFullscreenLeft(GSYBaseVideoPlayer full) {
    }

    /** Brings the views in line with mCurrentState. */
    protected void onStateChanged() {
        boolean showing = mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE;
        mThumbImageViewLayout.setVisibility(showing ? INVISIBLE : VISIBLE);
        mStartButton.setImageResource(mCurrentState == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    protected static Activity scanForActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The picture area: sized to the container by GSYVideoType's show type (16:9 and 4:3 fit
     * inside it, the others fill it), reporting its surface to the player.
     */
    private class RenderView extends TextureView implements TextureView.SurfaceTextureListener {

        RenderView(Context context) {
            super(context);
            setSurfaceTextureListener(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float ratio = 0;
            if (GSYVideoType.getShowType() == GSYVideoType.SCREEN_TYPE_16_9) {
                ratio = 16f / 9f;
            } else if (GSYVideoType.getShowType() == GSYVideoType.SCREEN_TYPE_4_3) {
                ratio = 4f / 3f;
            }
            if (ratio > 0 && width > 0 && height > 0) {
                if (width / (float) height > ratio) {
                    width = (int) (height * ratio);
                } else {
                    height = (int) (width / ratio);
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The surface is only stored; nothing ever draws into it, unlike GSYVideoPlayer, which
            // hands it to its decoder to render frames.
            onSurfaceAvailable(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            onSurfaceSizeChanged(mSurface, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            onSurfaceDestroyed(mSurface);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
