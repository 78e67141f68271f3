/*
 * Extends the GSY standard video player with its own layout and a button that cycles through five
 * display ratios. The chosen ratio (mType), the source list and the source index are copied to the
 * fullscreen player on entry and copied back on exit, and resolveTypeUI then reapplies the ratio.
 * The list-taking setUp overloads play the entry at mSourcePosition by its URL.
 */
package com.lenovo.smartpan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.oneos.bean.SwitchVideoModel;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends StandardGSYVideoPlayer {

    //切换比例
    private TextView mMoreScale;
    /**
     * Sources passed to setUp. Only the entry at mSourcePosition is played.
     */
    private List<SwitchVideoModel> mUrlList = new ArrayList<>();

    //比例
    private int mType = 0;

    /**
     * Copied to and from the fullscreen player along with the ratio state. No code here changes
     * it.
     */
    private int mTransformSize = 0;

    /**
     * Index into mUrlList. It stays 0 unless copied from the other player during a fullscreen
     * switch.
     */
    private int mSourcePosition = 0;
    private String mTypeText = "标准";

    public VideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public VideoPlayer(Context context) {
        super(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        initView();
    }

    //这个得重载下，因为继承的StandardGSYVideoPlayer有自己的布局文件
    @Override
    public int getLayoutId() {
        return R.layout.layout_video_player;
    }

    private void initView() {
        mMoreScale = findViewById(R.id.moreScale);
        mMoreScale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until playback has started (mHadPlay). After that, mType steps
                // 0→1→2→3→4 and wraps from 4 back to 0.
                if (!mHadPlay) {
                    return;
                }
                if (mType == 0) {
                    mType = 1;
                } else if (mType == 1) {
                    mType = 2;
                } else if (mType == 2) {
                    mType = 3;
                } else if (mType == 3) {
                    mType = 4;
                } else if (mType == 4) {
                    mType = 0;
                }
                resolveTypeUI();
            }
        });
    }

    @Override
    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        super.onSurfaceSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        super.onSurfaceAvailable(surface);
    }

    public boolean setUp(List<SwitchVideoModel> url, boolean cacheWithPlay, String title) {
        mUrlList = url;
        // get is called directly, so an empty list, or one with no entry at mSourcePosition,
        // throws IndexOutOfBoundsException.
        String nowUrl = url.get(mSourcePosition).getUrl();
        return setUp(nowUrl, cacheWithPlay, title);
    }

    public boolean setUp(List<SwitchVideoModel> url, boolean cacheWithPlay, File cachePath, String title) {
        mUrlList = url;
        String nowUrl = url.get(mSourcePosition).getUrl();
        return setUp(nowUrl, cacheWithPlay, cachePath, title);
    }

    @Override
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // 将当前的状态复制到全屏播放器上
        VideoPlayer switchSampleVideo = (VideoPlayer) super.startWindowFullscreen(context, actionBar, statusBar);
        // The fullscreen player is a separate instance, so the ratio and source fields are copied
        // by hand before resolveTypeUI applies the ratio there.
        switchSampleVideo.mSourcePosition = mSourcePosition;
        switchSampleVideo.mType = mType;
        switchSampleVideo.mTransformSize = mTransformSize;
        switchSampleVideo.mUrlList = mUrlList;
        switchSampleVideo.mTypeText = mTypeText;
        switchSampleVideo.resolveTypeUI();
        return switchSampleVideo;
    }

    /**
     * 退出全屏时从全屏播放器恢复状态
     */
    @Override
    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, GSYVideoPlayer gsyVideoPlayer) {
        super.resolveNormalVideoShow(oldF, vp, gsyVideoPlayer);
        if (gsyVideoPlayer != null) {
            VideoPlayer sampleVideo = (VideoPlayer) gsyVideoPlayer;
            mSourcePosition = sampleVideo.mSourcePosition;
            mType = sampleVideo.mType;
            mTransformSize = sampleVideo.mTransformSize;
            mTypeText = sampleVideo.mTypeText;

            // Re-runs setUp on the restored source with the cache flag, cache path and title held
            // by the base player, then reapplies the ratio.
            setUp(mUrlList, mCache, mCachePath, mTitle);
            resolveTypeUI();
        }
    }

    //处理下显示逻辑
    private void resolveTypeUI() {
        // Does nothing before playback starts, so a ratio carried over earlier is applied only on
        // a later call.
        if (!mHadPlay) {
            return;
        }
        // Maps mType to a label and a GSYVideoType show type: 1→1, 2→2, 3→4, 4→-4, 0→0.
        // setShowType is called on the class, not on this instance.
        if (mType == 1) {
            mMoreScale.setText("16:9");
            GSYVideoType.setShowType(1);
        } else if (mType == 2) {
            mMoreScale.setText("4:3");
            GSYVideoType.setShowType(2);
        } else if (mType == 3) {
            mMoreScale.setText("全屏");
            GSYVideoType.setShowType(4);
        } else if (mType == 4) {
            mMoreScale.setText("拉伸全屏");
            GSYVideoType.setShowType(-4);
        }else if(mType == 0){
            mMoreScale.setText("默认比例");
            GSYVideoType.setShowType(0);
        }
        // changeTextureViewShowType applies the new show type to the render view, and
        // requestLayout makes the view measure again with it.
        changeTextureViewShowType();
        if (mTextureView != null)
            mTextureView.requestLayout();
    }
}
