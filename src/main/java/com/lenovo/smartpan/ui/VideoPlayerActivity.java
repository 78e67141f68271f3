/*
 * Plays a device video in a full-screen-capable player, taking the source from the launching
 * Intent. A serialized "file" extra wins; only without it are the "videoPath", "videoCoverPath"
 * and "videoName" string extras used, and either way the login session turns the source into open
 * and cover URLs. initViews wires the player, cover image, rotation helper and buttons, then
 * starts playback. The lifecycle methods pause and resume the player, and onDestroy releases it.
 * Back presses first leave landscape before the screen closes.
 */
package com.lenovo.smartpan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.widget.VideoPlayer;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;

public class VideoPlayerActivity extends AppCompatActivity {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    private String url;
    private String title;
    private String mCoverUrl;
    private VideoPlayer videoPlayer;
    /**
     * Created in initViews after the player, so onBackPressed and onDestroy depend on initViews
     * having run; onDestroy still checks for null.
     */
    private OrientationUtils orientationUtils;
    private LoginSession mLoginSession;
    private OneOSFile mOneOSFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        videoPlayer = (VideoPlayer) findViewById(R.id.video_player);
        videoPlayer.setShowPauseCover(false);
        Intent intent = getIntent();
        if (intent != null) {
            mOneOSFile = (OneOSFile) intent.getSerializableExtra("file");
            if (mOneOSFile == null && intent.hasExtra("videoPath")) {
                String videoPath = intent.getStringExtra("videoPath");
                url = OneOSAPIs.genOpenUrl(mLoginSession, videoPath);
                mCoverUrl = intent.getStringExtra("videoCoverPath");
                title = intent.getStringExtra("videoName");
            } else {
                // Also reached when the Intent has neither a "file" extra nor a "videoPath" extra,
                // with mOneOSFile then null.
                url = OneOSAPIs.genOpenUrl(mLoginSession, mOneOSFile);
                mCoverUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, mOneOSFile);
                title = mOneOSFile.getName();
            }
        }
        videoPlayer.setUp(url, true, title);
        ImageView imageView = new ImageView(this);
        // Glide loads the cover asynchronously with center crop into a view created here, not in
        // the layout, which then becomes the player's thumbnail.
        Glide.with(this).load(mCoverUrl).apply(new RequestOptions().centerCrop()).into(imageView);
        imageView.setImageResource(R.drawable.icon_launcher);
        videoPlayer.setThumbImageView(imageView);
        videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);

        // Links rotation to this player; the full screen button below calls resolveByClick to
        // switch orientation.
        orientationUtils = new OrientationUtils(this, videoPlayer);

        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientationUtils.resolveByClick();
            }
        });
        //设置触摸显示
        videoPlayer.setIsTouchWiget(true);
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Playback starts as soon as setup finishes, with no user tap.
        videoPlayer.startPlayLogic();
        videoPlayer.setDialogProgressColor(R.color.transparent, R.color.transparent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Static call that stops and frees every video held by the shared GSY manager, not only
        // this player's.
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null) {
            orientationUtils.releaseListener();
        }
    }

    @Override
    public void onBackPressed() {
        // 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so a back press in landscape clicks the
        // full screen button to rotate back, and only a press in portrait leaves the screen.
        if (orientationUtils.getScreenType() == 0) {
            videoPlayer.getFullscreenButton().performClick();
            return;
        }
        // Detaches the player's callbacks before the activity finishes, so later player events do
        // not reach this screen.
        videoPlayer.setVideoAllCallBack(null);
        super.onBackPressed();
    }
}
