/*
 * Shows a swipeable full-screen gallery of smart-album pictures and lets the user act on the
 * picture currently shown. The picture list comes from a sticky EventFileMsg. onCreate binds the
 * views and then registers with EventBus, and the sticky event builds a HackyPagerAdapter over
 * mPicList. The adapter's setPrimaryItem keeps curPosition, curPhotoView, the indicator, the title
 * and the bottom panel in step with the visible page. Panel actions read the file at curPosition
 * and then call a smart-album API with the cid extra, open another screen, or hand a one-file list
 * to OneOSFileManage. A picture whose original is not cached shows its thumbnail and a download
 * button, and download progress arrives through ProgressInterceptor listeners keyed by the part of
 * the URL after "path=".
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.glide.CircleProgressView;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.glide.ProgressInterceptor;
import com.lenovo.smartpan.model.glide.ProgressListener;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartRemoveAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSceneRemoveAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSetCoverAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.preview.HackyViewPager;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen picture viewer for one smart album, identified by the cid intent extra.
 */
public class SmartPictureViewActivity extends BaseActivity {
    private static final String TAG = SmartPictureViewActivity.class.getSimpleName();
    protected Animation mSlideInAnim;
    protected Animation mSlideInFromBottomAnim;
    protected Animation mSlideOutAnim;
    protected Animation mSlideOutFromBottomAnim;
    /**
     * The list shown by the pager. The adapter is built over this same list object, so removing or
     * renaming an entry here changes what the adapter sees once updateFileCount is called.
     */
    private ArrayList<OneOSFile> mPicList = new ArrayList<OneOSFile>();
    private HackyPagerAdapter pagerAdapter;
    private TextView mCurTxt;
    private TextView mTotalTxt;
    private TextView mTitleTxt;
    private TextView mOriginalImageBtn;
    private ViewPager mViewPager;
    private RelativeLayout mTitleLayout;
    private FileManagePanel mFileManagePanel;
    protected LoginSession mLoginSession = null;
    private OneOSFileType mOneOsFileType;
    /**
     * Page to open first. It is taken from the event on first delivery and replaced by curPosition
     * when the event is delivered again.
     */
    private int startIndex = 0;
    private CircleProgressView progressView1;
    /**
     * PhotoView of the current page, found by its position tag in setPrimaryItem. downloadOriginal
     * loads the original into it.
     */
    private PhotoView curPhotoView;
    /**
     * Album id from the launching intent. It is sent with every smart-album request and passed to
     * the screens opened from here.
     */
    private String cid;
    /**
     * Index into mPicList of the page on screen. setPrimaryItem sets it, and every panel action,
     * download and removal reads it.
     */
    private int curPosition;
    private View.OnClickListener onBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    /**
     * 已下载原图的图片位置
     **/
    private ArrayList downloadOverList = new ArrayList();
    /**
     * Every ProgressInterceptor key registered by downloadOriginal, kept so that onDestroy can
     * remove listeners whose loads never finished.
     */
    private ArrayList<String> progressKeys = new ArrayList<String>();
    /**
     * Controls whether the bottom panel is shown at all and whether tap toggling includes it. It
     * starts as true and is not reassigned in this class.
     */
    private boolean showManageView = true;
    /**
     * Handles bottom-panel actions for the single picture at curPosition. MORE and BACK switch the
     * panel between its expanded and normal item sets. The smart-album actions show a toast and
     * stop when the device reports a version number below 5020301. Other actions fall through to
     * OneOSFileManage.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(final View v, ArrayList<?> poolList, final FileManageAction action) {
            // An empty selection stops here with a tip, before any manager or request is created.
            if (EmptyUtils.isEmpty(poolList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // The callback updates local state only; the server work is done inside
            // OneOSFileManage.
            OneOSFileManage manage = new OneOSFileManage(SmartPictureViewActivity.this, mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean successed, String message) {
                    // For RENAME, message carries the new name. Only the last occurrence of the
                    // old name inside the path is swapped, e.g. "/a/x.jpg" with "y.jpg"
                    // gives "/a/y.jpg".
                    if (successed && action.equals(FileManageAction.RENAME)) {
                        String oldFileName = mPicList.get(curPosition).getName();
                        String oldPath = mPicList.get(curPosition).getPath();
                        int nameIndex = oldPath.lastIndexOf(oldFileName);
                        String path = nameIndex < 0 ? oldPath : oldPath.substring(0, nameIndex) + message + oldPath.substring(nameIndex + oldFileName.length());
                        mPicList.get(curPosition).setPath(path);
                        mPicList.get(curPosition).setName(message);
                        pagerAdapter.updateFileCount(curPosition, mPicList);
                    } else if (action.equals(FileManageAction.STAR)) {
                        mPicList.get(curPosition).setStar(1);
                        updateManagePanel(curPosition, mPicList.size(), false);
                    } else if (action.equals(FileManageAction.CANCEL_STAR)) {
                        mPicList.get(curPosition).setStar(0);
                        updateManagePanel(curPosition, mPicList.size(), false);
                    } else if (successed && action.equals(FileManageAction.DELETE)) {
                        removeItem();
                    }
                }
            });
            // Every action works on a one-element list that holds the current picture.
            OneOSFile file = mPicList.get(curPosition);
            ArrayList<OneOSFile> list = new ArrayList<OneOSFile>();
            list.add(file);
            if (action.equals(FileManageAction.MORE)) {
                mFileManagePanel.updatePanelItems(mOneOsFileType, true, list);
            } else if (action.equals(FileManageAction.BACK)) {
                mFileManagePanel.updatePanelItems(mOneOsFileType, false, list);
            } else if (action.equals(FileManageAction.SET_COVER)) {
                //人脸设置封面
                if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                    // The version string is parsed as an integer, so for example a device
                    // reporting "5020300" is asked to upgrade, while "5020301" or higher goes on.
                    if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                        ToastHelper.showToast(R.string.please_upgrade_system);
                        return;
                    }
                    setSmartPerCover(mPicList.get(curPosition));
                }
            } else if (action.equals(FileManageAction.DELETE_PERSON)) {
                //人脸删除
                showRemoveSmartTipsDialog(true);
            } else if (action.equals(FileManageAction.CORRECT)) {
                // The merge screen receives the current file id as a one-item list.
                ArrayList<Integer> list1 = new ArrayList<>();
                if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                    if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                        ToastHelper.showToast(R.string.please_upgrade_system);
                        return;
                    }
                    list1.add(mPicList.get(curPosition).getId());
                    // Request code 5231 is matched in onActivityResult, which closes this viewer
                    // when the merge screen returns RESULT_OK.
                    startActivityForResult(new Intent(SmartPictureViewActivity.this, SmartMergeActivity.class)
                            .putExtra("cid", cid)
                            .putExtra("action", action)
                            .putIntegerArrayListExtra("fidList", list1), 5231);
                }
            } else if (action.equals(FileManageAction.DELETE_SCENE)) {
                //场景删除
                if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                    if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                        ToastHelper.showToast(R.string.please_upgrade_system);
                        return;
                    }
                    showRemoveSmartTipsDialog(false);
                }
            } else if (action.equals(FileManageAction.SETTING_TAG)) {
                //场景打标签
                if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                    if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                        ToastHelper.showToast(R.string.please_upgrade_system);
                        return;
                    }
                    // The tag editor is given the file id, the file's md5 as "mid" and its path,
                    // together with the album cid.
                    int currentFid = mPicList.get(curPosition).getId();
                    String mid = mPicList.get(curPosition).getMd5();
                    String picPath = mPicList.get(curPosition).getPath();
                    startActivity(new Intent(SmartPictureViewActivity.this, SmartEditSceneTagActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("cid", cid)
                            .putExtra("fid", currentFid)
                            .putExtra("mid", mid)
                            .putExtra("filePath", picPath));
                }
            } else {
                // All other actions go through OneOSFileManage with a one-file list. Its
                // onComplete above handles only RENAME, STAR, CANCEL_STAR and DELETE.
                manage.manage(mOneOsFileType, action, list);
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful correction the current picture may no longer belong to this album, so
        // the viewer closes rather than refreshing.
        if (requestCode == 5231 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The views must be bound before register. EventBus delivers a sticky event to a new
     * subscriber during registration, and Event then uses the text views, panel and pager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_viewer_picture);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // Positions recorded by an earlier instance's callbacks must not hide the download button
        // in this one.
        downloadOverList.clear();
        initView();
        EventBus.getDefault().register(this);
    }

    /**
     * Removes the current picture from the smart scene by sending its id as a one-item list with
     * cid. On success it shows a toast and closes the viewer; on failure it shows the device error
     * mapped by HttpErrorNo.
     */
    private void removeSmartScene(OneOSFile oneOSFile) {
        ArrayList<Integer> faceList = new ArrayList<>();
        faceList.add(oneOSFile.getId());
        OneOSSmartSceneRemoveAPI oneOSSmartSceneRemoveAPI = new OneOSSmartSceneRemoveAPI(mLoginSession);
        oneOSSmartSceneRemoveAPI.setOnRemoveListener(new OneOSSmartSceneRemoveAPI.OnRemovePersonalListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.remove_file_success);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorCode, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
            }
        });
        oneOSSmartSceneRemoveAPI.remove(cid, faceList);
    }


    /**
     * Asks for confirmation before a removal. When isSmartPer is true it uses the person-removal
     * text, left-aligned, and confirming calls removeSmartPersonal; when false it uses the scene
     * text, centred, and confirming calls removeSmartScene. Both act on the picture at curPosition
     * at the moment of confirmation.
     */
    private void showRemoveSmartTipsDialog(Boolean isSmartPer) {
        int content = isSmartPer ? R.string.remove_smart_per_tips : R.string.remove_smart_scene_tips;
        DialogGravity gravity = isSmartPer ? DialogGravity.LEFT : DialogGravity.CENTER;
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(content)
                .contentGravity(gravity)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        if (isSmartPer) {
                            removeSmartPersonal(mPicList.get(curPosition));
                        } else {
                            removeSmartScene(mPicList.get(curPosition));
                        }
                    }
                })
                .negative(R.string.cancel)
                .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_red)
                .negativeColorRes(R.color.red)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Person-album counterpart of removeSmartScene. It sends the same one-id list with cid through
     * OneOSSmartRemoveAPI, and on success the viewer closes.
     */
    private void removeSmartPersonal(OneOSFile oneOSFile) {
        ArrayList<Integer> faceList = new ArrayList<>();
        faceList.add(oneOSFile.getId());
        OneOSSmartRemoveAPI oneOSSmartRemoveAPI = new OneOSSmartRemoveAPI(mLoginSession);
        oneOSSmartRemoveAPI.setOnRemoveListener(new OneOSSmartRemoveAPI.OnRemovePersonalListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.remove_file_success);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorCode, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
            }
        });
        oneOSSmartRemoveAPI.remove(cid, faceList);
    }

    /**
     * Makes the current picture's id the album cover for cid. A blocking loading view covers the
     * request from onStart until success or failure.
     */
    private void setSmartPerCover(OneOSFile oneOSFile) {
        int faceID = oneOSFile.getId();
        OneOSSmartSetCoverAPI setCoverAPI = new OneOSSmartSetCoverAPI(mLoginSession);
        setCoverAPI.setOnSetCoverListener(new OneOSSmartSetCoverAPI.OnSetCoverListener() {

            @Override
            public void onStart(String tag) {
                showLoading(R.string.setting, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                ToastHelper.showToast(R.string.set_avatar_success);
            }

            @Override
            public void onFailure(String tag, int errorCode, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, errorMsg));
            }
        });
        setCoverAPI.set(cid, faceID);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Receives the sticky picture list. It is delivered once at registration and again whenever
     * the sender posts a new sticky EventFileMsg while this activity is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void Event(EventFileMsg msg) {
        startIndex = msg.getStartIndex();
        // Only the first delivery takes the event's list; later deliveries keep the current list
        // and reopen at the page already on screen.
        if (EmptyUtils.isEmpty(mPicList)) {
            mPicList = msg.getOneOSFileList();
        } else {
            startIndex = curPosition;
        }
        // The file type is fixed by the first event and decides which panel items OneOSFileManage
        // and the panel use.
        if (mOneOsFileType == null) {
            mOneOsFileType = msg.getFileType();
        }

        // Each delivery builds a new adapter, so the listener and the pager are wired again every
        // time.
        if (mPicList.size() > 0) {
            pagerAdapter = new HackyPagerAdapter(this, mPicList, mLoginSession);
            pagerAdapter.setOnItemChangedListener(new OnItemChangedListener() {
                @Override
                public void onItemChanged(int currentPosition) {
                    setIndicatorTxt(currentPosition + 1, mPicList.size());
                    updateManagePanel(currentPosition, mPicList.size(), false);
                }

            });
            mViewPager = (HackyViewPager) findViewById(R.id.switch_viewer);
            // With a limit of 1, the pager keeps the current page and one page on each side, so at
            // most three PhotoViews exist at once.
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.setPageMargin(100);
            // setCurrentItem triggers setPrimaryItem, which fills curPosition, the indicator, the
            // title and the panel for the start page.
            mViewPager.setCurrentItem(startIndex);
        } else {
            // An empty list leaves nothing to show, so the viewer closes at once.
            finish();
        }
    }

    /**
     * Cleans up on exit: the bus subscription, the sticky events, and any progress listeners that
     * are still registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            // This clears every sticky event on the default bus, not only EventFileMsg, so a later
            // viewer will not receive this list again.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
        for (String progressKey : progressKeys) {
            ProgressInterceptor.removeListener(progressKey);
        }
    }

    /**
     * Binds the title bar, the indicator, the panel and the download button, and prepares the four
     * 200 ms slide animations used by tap toggling.
     */
    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            cid = intent.getStringExtra("cid");
        }
        mSlideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
        mSlideInFromBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        mSlideOutFromBottomAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        mSlideInAnim.setDuration(200);
        mSlideOutAnim.setDuration(200);
        mSlideInFromBottomAnim.setDuration(200);
        mSlideOutFromBottomAnim.setDuration(200);
        progressView1 = (CircleProgressView) findViewById(R.id.progressView1);
        mTitleLayout = (RelativeLayout) findViewById(R.id.layout_title);
        mCurTxt = (TextView) findViewById(R.id.text_index);
        mTotalTxt = (TextView) findViewById(R.id.text_total);
        mTitleLayout.setVisibility(View.VISIBLE);
        mTitleTxt = findViewById(R.id.txt_title);
        // mRootView is inherited from BaseActivity and is also passed to OneOSFileManage as its
        // parent view.
        mRootView = mTitleLayout;
        mFileManagePanel = findViewById(R.id.layout_operate_bottom_panel);
        mFileManagePanel.setVisibility(showManageView ? View.VISIBLE : View.GONE);
        mFileManagePanel.setOnOperateListener(mFileManageListener);
        mOriginalImageBtn = (TextView) findViewById(R.id.download_original_image);
        mOriginalImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOriginal();
            }
        });
        // The download button starts hidden; setPrimaryItem decides whether to show it for each
        // page.
        mOriginalImageBtn.setVisibility(View.GONE);
        ImageButton backBtn = (ImageButton) findViewById(R.id.ibtn_back);
        backBtn.setOnClickListener(onBackListener);
    }

    /**
     * Shows a 1-based index, so page 0 of 5 reads "1" and "5". Values past the total are ignored.
     */
    private void setIndicatorTxt(int current, int total) {
        if (current <= total) {
            mCurTxt.setText(String.valueOf(current));
            mTotalTxt.setText(String.valueOf(total));
        }
    }

    /**
     * Refreshes the panel items and the title from the file at position. isMore selects the
     * expanded item set.
     */
    private void updateManagePanel(int position, int total, boolean isMore) {
        if (position <= total) {
            OneOSFile file = mPicList.get(position);
            ArrayList<OneOSFile> list = new ArrayList<OneOSFile>();
            list.add(file);
            mFileManagePanel.updatePanelItems(mOneOsFileType, isMore, list);
            mTitleTxt.setText(file.getName());
        }
    }

    /**
     * finish after super ends the viewer even when the base class does not finish it on back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Clears Glide's memory cache when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    /**
     * 下载原图
     */
    private void downloadOriginal() {
        // Loads the full image of the current picture into curPhotoView. Its thumbnail is
        // requested as the placeholder, and the download percentage is reported through a
        // ProgressInterceptor listener.
        OneOSFile file = mPicList.get(curPosition);
        String orgUrl = OneOSAPIs.genOpenUrl(mLoginSession, file);
        String thumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
        // The key is the text after the first "path=" in the open URL; a URL ending in
        // "path=/p/a.jpg" gives "/p/a.jpg". The progress callback is matched on the same part of
        // its URL.
        String key = orgUrl.split("path=")[1];
        progressKeys.add(key);
        // The check against the page on screen means that after the user swipes away, progress
        // from an earlier download no longer moves the ring.
        ProgressInterceptor.addListener(key, new ProgressListener() {
            @Override
            public void onProgress(String imageUrl, int percentage) {
                OneOSFile file = mPicList.get(curPosition);
                String curUrl = OneOSAPIs.genOpenUrl(mLoginSession, file);
                if (curUrl.split("path=")[1].equals(imageUrl.split("path=")[1])) {
                    updateUI(percentage);
                }
            }
        });
        //动态默认显示的缩略图
        Glide.with(this)
                .load(new EliCacheGlideUrl(orgUrl))
                .thumbnail(Glide
                        .with(this)
                        .load(new EliCacheGlideUrl(thumbnailUrl))
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                        .error(R.drawable.icon_file_pic_default)
                        .transition(DrawableTransitionOptions.withCrossFade()))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .error(R.drawable.icon_file_pic_default)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The listener is removed on both outcomes so that a finished key stops
                        // receiving progress. Keys from loads that never end are removed in
                        // onDestroy.
                        ProgressInterceptor.removeListener(key);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        ProgressInterceptor.removeListener(key);
                        return false;
                    }
                })
                .into(curPhotoView);
    }

    /**
     * runOnUiThread lets this be called from any thread while the views are touched only on the
     * main thread.
     */
    private void updateUI(int percentage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView1.setVisibility(View.VISIBLE);
                mOriginalImageBtn.setVisibility(View.GONE);
                progressView1.setProgress(percentage);
                // At 99 percent or more the ring hides and curPosition is recorded as downloaded,
                // so setPrimaryItem keeps the button hidden on this page later.
                if (percentage >= 99) {
                    progressView1.setVisibility(View.GONE);
                    downloadOverList.add(curPosition);
                }
            }
        });
    }

    /**
     * Removes the current picture after a successful delete and keeps the pager pointing at a
     * valid page.
     */
    private void removeItem() {
        // When the last remaining picture is deleted, the list is left as it is and the viewer
        // closes after 1600 ms.
        if (mPicList.size() == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1600);
        } else if (curPosition == mPicList.size() - 1) {
            // Deleting the final entry moves to the new final entry; with 3 items and curPosition
            // 2, one is removed and curPosition becomes 1.
            mPicList.remove(curPosition);
            curPosition = mPicList.size() - 1;
            pagerAdapter.updateFileCount(curPosition, mPicList);
        } else if (curPosition < (mPicList.size() - 1)) {
            // Deleting an earlier entry keeps the same index, so the next picture moves into
            // place. With 3 items and curPosition 0, the former item 1 is now shown at 0.
            mPicList.remove(curPosition);
            pagerAdapter.updateFileCount(curPosition, mPicList);
        }
    }

    /**
     * Callback from the adapter whenever a page becomes primary, used to refresh the indicator and
     * the panel.
     */
    public interface OnItemChangedListener {
        public void onItemChanged(int position);

    }

    /**
     * The Class HackyPagerAdapter.
     */
    public class HackyPagerAdapter extends PagerAdapter {
        /**
         * The picture list, typed loosely and cast to OneOSFile wherever it is read.
         */
        private List<?> mList;
        private OnItemChangedListener listener;
        private Context context;
        private LoginSession mLoginSession;

        public HackyPagerAdapter(Context context, List<?> iList, LoginSession mLoginSession) {
            this.context = context;
            this.mList = iList;
            this.mLoginSession = mLoginSession;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page key returned by instantiateItem is the PhotoView itself, so a plain
            // identity check is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Builds one page: a PhotoView tagged with its position and added to the container. The
         * view is also returned as the page key.
         */
        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            RelativeLayout photoViewLayout = new RelativeLayout(container.getContext());
            PhotoView photoView = new PhotoView(photoViewLayout.getContext());
            photoView.setScaleType(ImageView.ScaleType.CENTER);
            // A tap toggles the title bar and the panel. Hiding runs the slide-out animations
            // first and sets GONE only when mSlideOutAnim ends; showing sets VISIBLE at once while
            // sliding in.
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float v, float v1) {
                    // Clearing any running animation first lets a quick second tap reverse a
                    // toggle that is still in progress.
                    mTitleLayout.clearAnimation();
                    mFileManagePanel.clearAnimation();
                    if (mTitleLayout.isShown()) {
                        mTitleLayout.startAnimation(mSlideOutAnim);
                        mFileManagePanel.startAnimation(mSlideOutFromBottomAnim);
                        mSlideOutAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mTitleLayout.setVisibility(View.GONE);
                                if (showManageView) {
                                    mFileManagePanel.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    } else {
                        mTitleLayout.startAnimation(mSlideInAnim);
                        mTitleLayout.setVisibility(View.VISIBLE);
                        if (showManageView) {
                            mFileManagePanel.startAnimation(mSlideInFromBottomAnim);
                            mFileManagePanel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            OneOSFile onFile = (OneOSFile) mList.get(position);
            String orgUrl = OneOSAPIs.genOpenUrl(mLoginSession, onFile);
            String thumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, onFile);
            // GIFs always load the full file as an animation, with no thumbnail request and no
            // download button handling.
            if (onFile.isGif()) {
                Glide.with(context).asGif()
                        .load(orgUrl)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .fitCenter())
                        .error(R.drawable.icon_file_pic_default)
                        .thumbnail(1.0f)
                        .into(photoView);
            } else {
                // A size of 0 shows the button text without a size; otherwise the formatted file
                // size is inserted into the label.
                if (onFile.getSize() == 0) {
                    mOriginalImageBtn.setText(context.getResources().getString(R.string.download_original_image));
                } else {
                    mOriginalImageBtn.setText(String.format(context.getResources().getString(R.string.fmt_download_original_image), FileUtils.fmtFileSize(onFile.getSize())));
                }
                // The original is read only from Glide's cache, so it appears only if it was
                // downloaded before. Otherwise the thumbnail request stays on screen and the user
                // can fetch the original with the button.
                Glide.with(SmartPictureViewActivity.this)
                        .load(new EliCacheGlideUrl(orgUrl))
                        .thumbnail(Glide
                                .with(SmartPictureViewActivity.this)
                                .load(new EliCacheGlideUrl(thumbnailUrl))
                                .apply(new RequestOptions()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .fitCenter())
                                .error(R.drawable.icon_file_pic_default)
                                .transition(DrawableTransitionOptions.withCrossFade()))
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .onlyRetrieveFromCache(true)
                                .fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Reaching this callback means the original came from the cache,
                                // so the position is recorded and the download button stays hidden
                                // for this page.
                                downloadOverList.add(position);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(photoView);
            }
            // setPrimaryItem matches this tag against curPosition to find the page's view among
            // the container's children.
            photoView.setTag(position);
            container.addView(photoView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        /**
         * Called by the pager each time it settles a primary page. It updates curPosition and
         * curPhotoView, then shows the download button unless the position is recorded in
         * downloadOverList.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (listener != null) {
                // Once curPosition is above 1, a report of page 0 is ignored and leaves every
                // piece of state unchanged.
                if (curPosition > 1 && position == 0) {
                    return;
                } else {
                    listener.onItemChanged(position);
                    curPosition = position;
                    mOriginalImageBtn.setVisibility(View.GONE);
                    // Children are cast to PhotoView, which holds because instantiateItem adds
                    // only PhotoViews to this container.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        PhotoView photoView = (PhotoView) container.getChildAt(i);
                        if (String.valueOf(curPosition).equalsIgnoreCase(photoView.getTag().toString())) {
                            curPhotoView = photoView;
                            OneOSFile onFile = (OneOSFile) mList.get(curPosition);
                            if (onFile.getSize() == 0) {
                                mOriginalImageBtn.setText(context.getResources().getString(R.string.download_original_image));
                            } else {
                                mOriginalImageBtn.setText(String.format(context.getResources().getString(R.string.fmt_download_original_image), FileUtils.fmtFileSize(onFile.getSize())));
                            }

                            // Both the empty-list case and the not-found case end with the button
                            // visible; only a recorded position hides it.
                            if (!EmptyUtils.isEmpty(downloadOverList)) {
                                if (downloadOverList.contains(curPosition)) {
                                    mOriginalImageBtn.setVisibility(View.GONE);
                                    return;
                                } else {
                                    mOriginalImageBtn.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }
                            mOriginalImageBtn.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Sets the on item changed listener.
         *
         * @param listener the new on item changed listener
         */
        public void setOnItemChangedListener(OnItemChangedListener listener) {
            this.listener = listener;
        }

        /**
         * Swaps in the changed list, rebuilds all pages, and then moves to currentPosition, which
         * must be valid for the new list.
         */
        private void updateFileCount(int currentPosition, List<?> list) {
            this.mList = list;
            this.notifyDataSetChanged();
            mViewPager.setCurrentItem(currentPosition);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so a deleted
         * or renamed picture is never shown from a stale view.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }


}
