/*
 * Shows the files of one recall entry, identified by the "mid" extra, in a three-column grid, with
 * an optional video header whose cover opens the player. onCreate reads the extras, starts the
 * list request and then builds the views. Each result replaces the shared mFileList and leaves
 * select mode. A long press enters select mode, and mSelectedList then drives three things
 * together: the adapter ticks check boxes from it, the title bar shows counts from it, and the
 * bottom manage panel hands it to OneOSFileManage. The list is reloaded after every file action
 * except ATTR.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartRecallDetailListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.VideoPlayerActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

/**
 * 智能管家-》精彩回顾-》详情列表
 */

public class SmartRecallDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the debug log written when a Glide thumbnail load fails.
     */
    private static final String TAG = SmartRecallDetailActivity.class.getSimpleName();

    private RelativeLayout mLayoutVideo;
    private RecyclerView mRecyclerView;
    private EmptyLayout emptyLayout;
    private DetailSmartGridListAdapter mAdapter;

    /**
     * Fixed to PICTURE; the same type is passed when opening a file, when building the manage
     * panel and when running file actions.
     */
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Backing list handed to the adapter's constructor, so it is always changed in place (clear
     * and addAll) followed by notifyDataSetChanged; assigning a new list would leave the adapter
     * showing the old one.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Current selection; emptied by every showSelectedView call, by doAll and by every successful
     * load.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    private LoginSession mLoginSession;
    private TitleBackLayout mTitleLayout;
    private FileManagePanel mManagePanel;
    private NormalHeaderView mRefreshHeaderView;

    //头部
    private View mVideoHeaderView;
    private ImageView mVideoCover;

    //用于视频存在时的加载
    private String mid;
    private String title;
    private String coverPath;
    private String videoPath;
    private String videoName;

    /**
     * Labels for the three rows of showControlTaskDialog, read by index 0 to 2.
     */
    private static final int SMART_CONTROL_TITLE[] = {
            R.string.txt_control_play_video,
            R.string.txt_control_confirm_other,
            R.string.txt_control_delete_album,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //接受传递回来参数
        Intent intent = getIntent();
        // With no intent every extra stays null, and the null mid is then passed to the list
        // request.
        if (intent != null) {
            //外部条目对应的编号
            mid = intent.getStringExtra("mid");
            title = intent.getStringExtra("theme");
            coverPath = intent.getStringExtra("coverPath");
            videoPath = intent.getStringExtra("videoPath");
        }

        // The session may be null; showPicturePreview then shows a static icon instead of loading
        // a thumbnail.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_detail);

        // The request starts before initView; its callbacks use mRefreshHeaderView, mAdapter and
        // emptyLayout, which initView assigns.
        getDetailRecallList();
        initView();

        //判断是否存在视频，能够动态加载视频
        if (!EmptyUtils.isEmpty(videoPath)) {
            // Headers are cleared before adding, so the adapter holds at most one video header;
            // the cover image comes from coverPath through getFileUrl.
            mAdapter.removeAllHeaderView();
            mAdapter.addHeaderView(mVideoHeaderView);
            Glide.with(this).load(OneOSAPIs.getFileUrl(mLoginSession, coverPath)).into(mVideoCover);
        } else {
            mAdapter.removeAllHeaderView();
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In select mode, back leaves select mode and clears the selection instead of closing the
        // screen.
        if(mAdapter.isSelectMode()){
            showSelectedView(false);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * 初始化头部的视图信息
     */
    private void initView() {

        mTitleLayout = $(R.id.layout_title);


        mRootView = mTitleLayout;
        mTitleLayout.setTitle(title);   //设置上面title的显示信息
        mTitleLayout.setOnClickBack(this);
        // The "more" button is hidden here, although onClick still routes ibtn_title_trans to
        // showControlTaskDialog.
        mTitleLayout.setTransBtnVisible(View.GONE);
        mTitleLayout.setTransButtonRes(R.drawable.file_edit_icon_more);
        mTitleLayout.addTransClickListener(this);
        mTitleLayout.addArrButtonClickListener(this);
        mTitleLayout.addTitleClickListener(this);

        // Select-all from the title bar fills or empties mSelectedList; dismissing empties it and
        // then leaves select mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectedAll) {
                doAll(isSelectedAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });

        mManagePanel = $(R.id.layout_operate_bottom_panel);

        mLayoutVideo = $(R.id.layout_smart_video, View.GONE);

        mRecyclerView = $(R.id.recycler_view);
        // Three columns with 5 dp spacing both horizontally and vertically.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        int space = Utils.dipToPx(5);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(space, space));
        mAdapter = new DetailSmartGridListAdapter(R.layout.item_smart_detail_gridview, mFileList);
        mRecyclerView.setAdapter(mAdapter);  //适配器的设置

        //判断是否为空
        emptyLayout = $(R.id.layout_empty, View.GONE);
        emptyLayout.setEmptyContent(R.string.empty_smart_recall);
        //设置下拉刷新
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView header) {
                // Pull-to-refresh waits 300 ms before reloading; the header's spinner stops in the
                // request's success or failure callback.
                header.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDetailRecallList();
                    }
                }, 300);
            }
        });

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // In select mode the check box state decides the action: a checked row is removed
                // and an unchecked one added, then the box is toggled. For example, tapping one
                // unchecked row out of 12 makes the title show 1 of 12.
                if (mAdapter.isSelectMode()) {

                    CheckBox checkBox = $(view, R.id.cb_select);
                    OneOSFile oneOSFile = mFileList.get(position);

                    if (checkBox.isChecked()) {
                        mSelectedList.remove(oneOSFile);
                    } else {
                        mSelectedList.add(oneOSFile);
                    }
                    checkBox.toggle();
                    updateSelectView(); //更新选择视图

                } else {
                    //打开对应文件
                    FileUtils.openOneOSFile(mLoginSession, SmartRecallDetailActivity.this, position, mFileList, mFileType);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {

                // showSelectedView(true) clears mSelectedList first, so a long press starts a
                // selection holding just the pressed file. That file's box shows ticked because
                // setSelectMode's rebind runs on the next layout pass, after the add.
                if (!mAdapter.isSelectMode()) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));

                } else {
                    CheckBox checkBox = $(view, R.id.cb_select);
                    OneOSFile oneOSFile = mFileList.get(position);
                    if (checkBox.isChecked()) {
                        mSelectedList.remove(oneOSFile);
                    } else {
                        mSelectedList.add(oneOSFile);
                    }
                    checkBox.toggle();

                }
                updateSelectView();
                // Returning true consumes the long press so the normal click handler does not also
                // run.
                return true;
            }
        });

        //动态加载视频封面的头部
        mVideoHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_smart_header_video, null);
        // The cover is bound to this activity's onClick, which handles the im_video_cover case.
        mVideoCover = $(mVideoHeaderView, R.id.im_video_cover, this);   //视频封面图片

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_title_trans:
                showControlTaskDialog();
                break;
            case R.id.im_video_cover:
                // The player receives the video path, the cover path and a display name.
                Intent intent = new Intent(this, VideoPlayerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("videoPath", videoPath);
                intent.putExtra("videoCoverPath", coverPath);

                //默认标题时使用无标题提示
                if(title.equals(getResources().getString(R.string.default_detail_title))){
                    // An entry still carrying the default detail title is shown to the player with
                    // the "no title" text instead.
                    videoName = getResources().getString(R.string.tips_no_title);
                }else{
                    videoName = title;
                }

                intent.putExtra("videoName", videoName);
                startActivity(intent);
                break;
        }
    }

    // 显示选择标题
    public void showSelectedView(boolean b) {
        // Cleared both when entering and when leaving select mode.
        mSelectedList.clear();
        mTitleLayout.showSelectedView(b, false);
        mAdapter.setSelectMode(b);
        showManageBar(b);
    }

    // 更新选择的view
    private void updateSelectView() {
        // Rebuilds the panel from the current selection without attribute items, then updates the
        // counts, e.g. 3 of 12.
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());

    }

    //更新管理条
    public void updateManageBar(OneOSFileType type, final ArrayList<OneOSFile> list, boolean showAttribute) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(type, showAttribute, list);
    }

    /**
     * 显示/隐藏管理条
     *
     * @param b true显示,false隐藏
     */
    public void showManageBar(boolean b) {

        if (b) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    // 监听按钮
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, final ArrayList<?> objList, final FileManageAction action) {
            // With an empty selection only a toast is shown and no manager is created.
            if (EmptyUtils.isEmpty(objList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            final OneOSFileManage fileManage = new OneOSFileManage(SmartRecallDetailActivity.this, mLoginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean isSuccess, String tag) {

                    // Every completed action except ATTR triggers a reload after 350 ms, which
                    // also clears the selection.
                    if (!action.equals(FileManageAction.ATTR)) {
                        autoPullToRefresh();
                    }
                }
            });


            // MORE and BACK only rebuild the panel with or without attribute items; any other
            // action is run on the passed list.
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                // objList is the list the panel was given through updatePanelItems, which here is
                // mSelectedList.
                fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) objList);
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * 用已选文件更新底部管理条
     */
    private void updateSelectAndManagePanel(boolean showAttribute) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        // mSelectedList is handed to the panel.
        mManagePanel.updatePanelItems(mFileType, showAttribute, mSelectedList);
    }

    /**
     * Selecting all copies every file into mSelectedList; with 12 files the title reads 12 of 12,
     * and clearing reads 0 of 12.
     */
    public void doAll(boolean selectedAll) {
        mSelectedList.clear();
        if (selectedAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        // Full rebind so convert re-reads isSelectedAll and mSelectedList for every row.
        mAdapter.notifyDataSetChanged();
    }


    public void autoPullToRefresh() {

        // Reloads after 350 ms without starting the pull-to-refresh header animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDetailRecallList();
            }
        }, 350);
    }

    public void updateTitle(String titleName) {
        mTitleLayout.setTitle(titleName);
    }

    /**
     * 获取回顾详情列表
     */
    private void getDetailRecallList() {
        // A new request object is made for each load, each with its own listener.
        OneOSSmartRecallDetailListAPI detailListAPI = new OneOSSmartRecallDetailListAPI(mLoginSession);
        detailListAPI.setOnListListener(new OneOSSmartRecallDetailListAPI.OnDetailListPersonalListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, ArrayList<OneOSFile> result) {
                mRefreshHeaderView.stopRefresh();
                // Success replaces the whole list, drops the selection and leaves select mode, so
                // indexes saved from the old list no longer apply.
                mSelectedList.clear();
                mFileList.clear();
                mFileList.addAll(result);
                mAdapter.notifyDataSetChanged();
                showSelectedView(false);

                // Zero results show the empty layout; any result hides it.
                if(result.size()==0){
                    emptyLayout = $(R.id.layout_empty, View.VISIBLE);
                }else{
                    emptyLayout = $(R.id.layout_empty, View.GONE);
                }

            }

            @Override
            public void onFailure(String tag, int code, String description) {
                // On failure the old list stays on screen, but select mode is still left and a
                // message from HttpErrorNo is shown.
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, description));
                showSelectedView(false);

            }
        });
        // The entry number from the intent selects which recall details are listed.
        detailListAPI.list(mid);
    }

    /**
     * Inner, non-static class so convert can read the activity's mSelectedList.
     */
    public class DetailSmartGridListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {


        //是否处于选择模式
        private boolean isSelectMode = false;

        public DetailSmartGridListAdapter(int mResId, @Nullable ArrayList<OneOSFile> mDatas) {
            super(mResId, mDatas);
        }

        @Override
        protected void convert(BaseViewHolder helper, OneOSFile item) {
            // The box is hidden first because rows are recycled and may still show a box from
            // earlier binding.
            helper.setGone(R.id.cb_select, false);
            ImageView imageView = helper.getView(R.id.smart_pic_avatar);
            // Always called with false, so the gray color serves as both placeholder and error
            // image.
            showPicturePreview(imageView, item, false);
            //判断是否处于选中状态
            if (isSelectMode) {
                helper.setGone(R.id.cb_select, true);
                //依据是否全选判断每个子项
                if (isSelectedAll()) {
                    helper.setChecked(R.id.cb_select, true);
                } else {
                    if (mSelectedList.contains(item)) {
                        helper.setChecked(R.id.cb_select, true);
                    } else {
                        helper.setChecked(R.id.cb_select, false);
                    }
                }
            } else {
                helper.setGone(R.id.cb_select, false);
            }

        }

        public void setSelectMode(boolean selectMode) {
            isSelectMode = selectMode;
            // Rebinds every row so boxes appear or disappear at once.
            notifyDataSetChanged();
        }

        public boolean isSelectMode() {
            return isSelectMode;
        }

        private boolean isSelectedAll() {
            // Compares sizes only, e.g. 12 selected of 12 loaded counts as all selected.
            return mSelectedList.size() == mData.size();
        }
    }

    /**
     * 显示图片缩略图
     */
    public void showPicturePreview(ImageView view, OneOSFile oneOSFile, boolean isSelectedAll) {
        // true would use the picture icon as placeholder and error image; false uses the gray
        // color.
        int resId = isSelectedAll ? R.drawable.file_icon_pic : R.color.bg_title_gray;

        // Without a session no URL can be built, so a static picture icon is set.
        if (mLoginSession == null) {
            view.setImageResource(R.drawable.file_icon_pic);
        } else {
            String thumbnailUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, oneOSFile);

            // Any exception while starting the load is printed and swallowed; the view keeps its
            // previous image.
            try {
                loadView(thumbnailUrl, resId, view);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadView(String thumbnailUrl, int resId, ImageView view) {
        Glide.with(this).load(new EliCacheGlideUrl(thumbnailUrl))
                .apply(new RequestOptions().placeholder(resId).error(resId).centerCrop()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.d(TAG, "onLoadFailed: GlideException e is " + e);
                // Returning false from either callback lets Glide go on to set the error image or
                // the loaded drawable itself.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(view);
    }

    /**
     * list列表中dialog弹出框显示的内容
     */
    private void showControlTaskDialog() {

        // One dialog row per SMART_CONTROL_TITLE entry, all in the main text color.
        ArrayList<ListItemGenerator> items1 = new ArrayList<>();

        String title_1 = getString(SMART_CONTROL_TITLE[0]);
        items1.add(new ListItemGenerator(title_1, R.color.text_main_color, true));

        String title_2 = getString(SMART_CONTROL_TITLE[1]);
        items1.add(new ListItemGenerator(title_2, R.color.text_main_color, true));

        String title_3 = getString(SMART_CONTROL_TITLE[2]);
        items1.add(new ListItemGenerator(title_3, R.color.text_main_color, true));

        new MiDialog.Builder(this)
                .itemsCuston(items1)
                .itemsGravity(DialogGravity.CENTER)//item布局
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {
                        // Choosing any row closes the dialog.
                        dialog.dismiss();
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        // The neutral cancel button only closes the dialog.
                        dialog.dismiss();
                    }
                })
                .show();
    }


}
