/*
 * Shows the files of one smart personal album, identified by the "cid" extra, in a three-column
 * grid, and lets the user act on selected files or on the album as a whole. getDetailPersonalList
 * fetches the files and refills mFileList in place; that list backs the adapter, so every refresh
 * ends with the grid redrawn and selection mode switched off. Selection mode is toggled only
 * through showSelectedView, which clears mSelectedList; the adapter reads mSelectedList to tick
 * its check boxes, and the bottom FileManagePanel hands the same list back to mFileManageListener.
 * Each action dispatches there to a device API call, a confirmation dialog or another activity,
 * and the operations that change the album end by refetching the list.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.app.Activity;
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
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartDeleteAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartDetailListAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartDetailVideoAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartRemoveAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSetCoverAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.VideoPlayerActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.SpacesItemDecoration;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SmartDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SmartDetailActivity.class.getSimpleName();
    /**
     * Dialog labels in item order: showControlTaskDialog maps position 0 to the merge screen and
     * position 1 to the delete confirmation, so reordering this array changes which action each
     * label triggers.
     */
    private static final int[] SMART_CONTROL_TITLE = {R.string.txt_control_confirm_other,  R.string.txt_control_delete_album};
    /**
     * cid is the album id that every list, cover, remove and delete request sends; title is the
     * shown name, replaced after a rename, and avatar is only forwarded to the rename screen.
     */
    private String cid, title, avatar;

    private TitleBackLayout mTitleLayout;
    private FileManagePanel mManagePanel;
    private RecyclerView mRecyclerView;
    private DetailSmartGridListAdapter mAdapter;
    private EmptyLayout emptyLayout;
    private NormalHeaderView mRefreshHeaderView;
    private View mVideoHeaderView;

    private String videoCoverPath;
    /**
     * Starts empty rather than null, so a play intent built before any video URL arrives still
     * carries a string.
     */
    private String videoPlayPath = "";
    private String videoName;
    private RelativeLayout mLayoutVideo;

    private LoginSession mLoginSession;
    private OneOSFileType mFileType = OneOSFileType.SMARTPER;
    /**
     * The adapter's backing list; the adapter is built with this instance, so refreshes must
     * mutate it with clear/addAll rather than assign a new list.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Files currently ticked; shared by the click handlers, the adapter's convert, the title
     * counter and the manage panel.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * Ids sent to SmartMergeActivity by the CORRECT action; cleared and rebuilt on each use.
     */
    private ArrayList<Integer> fidList = new ArrayList<>();
    private ImageView mVideoCover;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
             cid = intent.getStringExtra("cid");
             title = intent.getStringExtra("name");
             avatar = intent.getStringExtra("avatar");
        }

        // Read before any request is built, since every OneOS API here is constructed with this
        // session.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_detail);
        // The list callbacks use mRefreshHeaderView, mAdapter and emptyLayout, which initView
        // assigns, so they rely on being delivered after initView below has run.
        getDetailPersonalList();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also refetches whenever the activity returns to the foreground, for example after the
        // picture viewer, merge or rename screen closes, so changes made there appear in the grid.
        getDetailPersonalList();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        /* 选择模式下先退出选择 */
        if (mAdapter.isSelectMode()) {
            showSelectedView(false);
            return;
        }
        super.onBackPressed();
    }

    private void initView() {
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        // Points the inherited root-view field at the title bar.
        mRootView = mTitleLayout;
        mTitleLayout.setTitle(title);
        mTitleLayout.setOnClickBack(this);
        // The right-hand button opens the album actions dialog; its clicks arrive in onClick as
        // R.id.ibtn_title_trans.
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.file_edit_icon_more);
        mTitleLayout.addTransClickListener(this);
        mTitleLayout.setArrowVisible(View.VISIBLE);
        mTitleLayout.setArrowButtonRes(R.drawable.icon_edit_smart_name);
        mTitleLayout.addArrButtonClickListener(this);

        // Tapping the title opens the rename screen; see the R.id.nav_title branch of onClick.
        mTitleLayout.addTitleClickListener(this);

        /* 全选 及 取消全选 的回调 */
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isAll) {
                doAll(isAll);
            }
            @Override
            public void onDismiss() {
                // Clears the selection and the check marks first, then leaves selection mode.
                doAll(false);
                showSelectedView(false);
            }
        });
        mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);

        mLayoutVideo = (RelativeLayout) $(R.id.layout_smart_video, View.GONE);

        mRecyclerView = (RecyclerView) $(R.id.recycler_view);
        // Three columns with 5 dp of spacing on both axes.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dipToPx(5), Utils.dipToPx(5)));

            mAdapter = new DetailSmartGridListAdapter(R.layout.item_smart_detail_gridview, mFileList);
            mRecyclerView.setAdapter(mAdapter);

        emptyLayout = (EmptyLayout) $(R.id.layout_empty);
        emptyLayout.setEmptyImage(R.drawable.empty_custom);
        emptyLayout.setEmptyContent(R.string.empty_smart_personal);
        emptyLayout.setVisibility(View.GONE);

        /* 下拉刷新 */
        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // The short delay gives the pull-down header a moment before the request starts;
                // stopRefresh in either list callback ends the animation.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDetailPersonalList();
                    }
                }, 300);
            }
        });

        /* 点击事件 */
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // In selection mode a tap toggles the item's check box and keeps mSelectedList in
                // step; the check box's current state decides whether the file is removed or
                // added.
                if (mAdapter.isSelectMode()) {
                    CheckBox cbFile = (CheckBox) $(view, R.id.cb_select);
                    OneOSFile file = mFileList.get(position);
                    if (cbFile.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    cbFile.toggle();
                    updateSelectView();
                } else {
                    Intent intent = new Intent(SmartDetailActivity.this, SmartPictureViewActivity.class);
                    intent.putExtra("cid", cid);
                    // The sticky event carries the tapped position, the full list and the file
                    // type; EventBus keeps sticky events for subscribers that register later, so
                    // the viewer can read it after it starts.
                    EventBus.getDefault().postSticky(new EventFileMsg(position, mFileList, mFileType));

                    startActivity(intent);
                }
            }
        });

        /* 长按事件 */
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press outside selection mode enters it and selects the pressed item;
                // showSelectedView clears mSelectedList first, so this item is the only one
                // selected. Inside selection mode it toggles like a tap.
                if (!mAdapter.isSelectMode()) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                } else {
                    CheckBox cbFile = (CheckBox) $(view, R.id.cb_select);
                    OneOSFile file = mFileList.get(position);
                    if (cbFile.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    cbFile.toggle();
                }
                updateSelectView();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // Inflated once with no parent so it can serve as the adapter's header view; clicks on its
        // cover image come to onClick as R.id.im_video_cover.
        mVideoHeaderView = LayoutInflater.from(SmartDetailActivity.this).inflate(R.layout.layout_smart_header_video, null);
        mVideoCover = (ImageView) $(mVideoHeaderView, R.id.im_video_cover, this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ibtn_title_trans) {
            showControlTaskDialog();
        } else if (id == R.id.nav_title) {
            Intent intent = new Intent(SmartDetailActivity.this, SmartRenameActivity.class);
            intent.putExtra("cid", cid);
            intent.putExtra("name", title);
            intent.putExtra("avatar", avatar);
            // 5566 is the request code that onActivityResult checks to pick up the new album name.
            startActivityForResult(intent, 5566);
        } else if (id == R.id.im_video_cover) {
            Intent intent = new Intent(SmartDetailActivity.this, VideoPlayerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("videoPath", videoPlayPath);
            intent.putExtra("videoCoverPath", videoCoverPath);
            // When the album still has the default title, the player gets a fixed placeholder name
            // instead of that title.
            if (title.equals(getResources().getString(R.string.default_detail_title))) {
                videoName = "暂无标题";
            } else {
                videoName = title;
            }
            intent.putExtra("videoName", videoName);
            startActivity(intent);
        }
    }

    /* 切换选择模式 */
    public void showSelectedView(boolean showSelected) {
        // Clearing here means both entering and leaving selection mode start from an empty
        // selection.
        mSelectedList.clear();
        mTitleLayout.showSelectedView(showSelected, false);
        // setSelectMode calls notifyDataSetChanged, so every cell is rebound and its check box is
        // shown or hidden.
        mAdapter.setSelectMode(showSelected);
        showManageBar(showSelected);
    }

    /* 更新选中信息 */
    private void updateSelectView() {
        // Refreshes the panel's items for the current selection in basic (not "more") mode, then
        // the title bar's selected/total counter, e.g. 2 of 9.
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5566 && resultCode == Activity.RESULT_OK) {
            // The rename screen returns the new name in the "result" extra; other request codes
            // and cancelled results leave the title unchanged.
            title = data.getStringExtra("result");
            mTitleLayout.setTitle(title);
        }
    }

    /* 更新操作栏选项 */
    public void updateManageBar(OneOSFileType fileType,ArrayList<OneOSFile> fileList, boolean isMoreOperate) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType,isMoreOperate, fileList);
    }

    /* 显示底部操作条 */
    public void showManageBar(boolean shownShow) {
        if (shownShow) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    /* 更新管理面板 */
    private void updateSelectAndManagePanel(boolean isMore) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        // Hands mSelectedList to the panel, so panel callbacks receive the current selection;
        // isMore switches between the basic and the extended set of items.
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /* 文件 更多、全选 管理事情回调 */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectFiles, FileManageAction action) {
            // Every action, including MORE and BACK, needs at least one selected file; with none,
            // only a hint is shown.
            if (EmptyUtils.isEmpty(selectFiles)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            // Built for every action but used only by the generic branch at the end; its
            // completion callback refetches the list after each action except ATTR.
            OneOSFileManage oneOSFileManage = new OneOSFileManage(SmartDetailActivity.this, mLoginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean isSuccess, String msg) {
                    if (!action.equals(FileManageAction.ATTR)) {
                        autoPullToRefresh();
                    }
                }
            });
            // MORE and BACK only switch the panel between its extended and basic item sets; no
            // request is made.
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else {
                if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else if (action.equals(FileManageAction.DELETE_PERSON)) {
                    showRemoveSmartTipsDialog();
                } else if (action.equals(FileManageAction.SET_COVER)) {
                    if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                        // The device version string is parsed as an integer; any version below
                        // 5020301 gets an upgrade hint instead of the cover request.
                        if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                            ToastHelper.showToast(R.string.please_upgrade_system);
                            return;
                        }
                        // Exactly one file must be selected: with 0 or with 2 or more, a different
                        // hint is shown and no request is sent.
                        if (mSelectedList.size() == 0) {
                            ToastHelper.showToast(getResources().getString(R.string.tips_smart_per_set_avatar1));
                        } else if (mSelectedList.size() > 1) {
                            ToastHelper.showToast(getResources().getString(R.string.tips_smart_per_set_avatar2));
                        } else {
                            setSmartPerCover();
                        }
                    }
                } else if (action.equals(FileManageAction.CORRECT)) {
                    if (LoginManage.getInstance().isLogin() && mLoginSession.getDeviceInfo() != null) {
                        if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                            ToastHelper.showToast(R.string.please_upgrade_system);
                            return;
                        }
                        // Ids are taken from the panel's selectFiles, not mSelectedList; e.g.
                        // files with ids 12 and 40 produce fidList [12, 40] for SmartMergeActivity
                        // together with the CORRECT action.
                        fidList.clear();
                        for (int i = 0; i < selectFiles.size(); i++) {
                            fidList.add(((OneOSFile) selectFiles.get(i)).getId());
                        }
                        Intent intent = new Intent(SmartDetailActivity.this, SmartMergeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("cid", cid);
                        intent.putExtra("action", action);
                        intent.putIntegerArrayListExtra("fidList", fidList);
                        startActivity(intent);
                    }

                } else {
                    // Any other action goes to OneOSFileManage, whose completion callback above
                    // triggers autoPullToRefresh.
                    oneOSFileManage.manage(mFileType, action, (ArrayList) selectFiles);
                }
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /* 全选、取消全选 */
    public void doAll(boolean isAll) {

        // Select all copies every loaded file into the selection; deselect all leaves it empty.
        // notifyDataSetChanged then redraws every check box.
        mSelectedList.clear();
        if (isAll) {
            mSelectedList.addAll(mFileList);
        }
        updateSelectView();
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
    }

    /* 自动刷新 */
    public void autoPullToRefresh() {
        // Refetches the list after a 350 ms delay; the Handler binds to the calling thread's
        // looper, so the fetch starts on the thread that called this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDetailPersonalList();
            }
        }, 350);
    }

    /* 适配器 */
    public class DetailSmartGridListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {
        /**
         * Controls whether convert shows the per-item check boxes; changed only through
         * setSelectMode, which also rebinds the grid.
         */
        private boolean isSelectMode = false;

        public DetailSmartGridListAdapter(int layoutResId, @Nullable ArrayList<OneOSFile> fileList) {
            super(layoutResId, fileList);
        }

        @Override
        protected void convert(BaseViewHolder helper, OneOSFile file) {
            // Each cell starts with its check box hidden; recycled views keep their old state, so
            // it is reset before the mode is applied.
            helper.setGone(R.id.cb_select, false);
            final ImageView smartAvatar = (ImageView) helper.getView(R.id.smart_pic_avatar);
            // false selects the small-thumbnail placeholder, a plain grey colour, in
            // showPicturePreview.
            showPicturePreview(smartAvatar, file, false);

            if (isSelectMode) {
                helper.setGone(R.id.cb_select, true);
                // With every file selected, each cell is ticked without searching the list;
                // otherwise a cell is ticked only if mSelectedList contains its file.
                if (isSelectedAll()) {
                    helper.setChecked(R.id.cb_select, true);
                } else {
                    if (mSelectedList.contains(file)) {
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
            this.isSelectMode = selectMode;
            notifyDataSetChanged();
        }

        public boolean isSelectMode() {
            return isSelectMode;
        }

        private boolean isSelectedAll() {
            // Compares counts only: for example, 9 selected of 9 loaded counts as all selected,
            // and with an empty list 0 equals 0, so it is true.
            return mSelectedList.size() == mData.size();
        }
    }

    /* 设置个人相册封面 */
    private void setSmartPerCover() {
        // Callers check first that exactly one file is selected, so index 0 is the chosen cover.
        int selectedId = mSelectedList.get(0).getId();
        OneOSSmartSetCoverAPI oneOSSmartSetCoverAPI = new OneOSSmartSetCoverAPI(mLoginSession);
        oneOSSmartSetCoverAPI.setOnSetCoverListener(new OneOSSmartSetCoverAPI.OnSetCoverListener() {
            @Override
            public void onStart(String taskId) {
                showLoading(R.string.setting, true);
            }

            @Override
            public void onSuccess(String taskId) {
                dismissLoading();
                ToastHelper.showToast(R.string.set_avatar_success);
                // Selection mode is left whether the cover was set or not; the list is not
                // refetched.
                showSelectedView(false);
            }

            @Override
            public void onFailure(String taskId, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                showSelectedView(false);
            }
        });
        oneOSSmartSetCoverAPI.set(cid,selectedId);
    }

    /* 从个人相册移除选中文件 */
    private void removeSmartPersonal() {
        // A local list, separate from the fidList field, holding the id of every selected file.
        ArrayList<Integer> fidList = new ArrayList<>();
        for (int i = 0;i < mSelectedList.size();i++) {
            fidList.add(mSelectedList.get(i).getId());
        }
        OneOSSmartRemoveAPI oneOSSmartRemoveAPI = new OneOSSmartRemoveAPI(mLoginSession);
        oneOSSmartRemoveAPI.setOnRemoveListener(new OneOSSmartRemoveAPI.OnRemovePersonalListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId) {
                ToastHelper.showToast(R.string.remove_file_success);
                // Success refetches the list, and the list callback leaves selection mode.
                getDetailPersonalList();
            }

            @Override
            public void onFailure(String taskId, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // On failure the selection is dropped and the grid keeps its current files.
                showSelectedView(false);
            }
        });
        oneOSSmartRemoveAPI.remove(cid, fidList);
    }

    /* 获取个人相册具体事项 */
    private void getDetailPersonalList() {
        OneOSSmartDetailListAPI oneOSSmartDetailListAPI = new OneOSSmartDetailListAPI(mLoginSession);
        oneOSSmartDetailListAPI.setOnListListener(new OneOSSmartDetailListAPI.OnDetailListPersonalListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, ArrayList<OneOSFile> response) {
                mRefreshHeaderView.stopRefresh();
                // The selection is cleared before the list is replaced, so it never refers to
                // files that are gone.
                mSelectedList.clear();
                       // Refilled in place because the adapter holds this same list instance.
                       mFileList.clear();
                    mFileList.addAll(response);
                    mAdapter.notifyDataSetChanged();
                showSelectedView(false);
                // An empty response shows the empty-state layout over the grid; any files hide it
                // again.
                if (response.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String taskId, int errorNo, String strMsg) {
                mRefreshHeaderView.stopRefresh();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                // On failure the previously loaded files stay on screen, but selection mode is
                // still left.
                showSelectedView(false);
            }
        });
        oneOSSmartDetailListAPI.list(cid);
    }

    private void getVideo() {
        OneOSSmartDetailVideoAPI oneOSSmartDetailVideoAPI = new OneOSSmartDetailVideoAPI(mLoginSession);
        oneOSSmartDetailVideoAPI.setOnGetVideoListener(new OneOSSmartDetailVideoAPI.OnGetVideoPersonalListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onSuccess(String taskId, String url, OneOSFile videoFile) {
                // The cover path is stored even when empty; the header is shown only for a
                // non-empty path, and the play URL is replaced only by a non-empty one.
                videoCoverPath = videoFile.getPath();

                if (!EmptyUtils.isEmpty(url)) {
                    videoPlayPath = url;
                }
                if (!EmptyUtils.isEmpty(videoFile.getPath())) {
                    // Any existing header is removed before the video header is added, so the grid
                    // never shows more than one header.
                    mAdapter.removeAllHeaderView();
                    mAdapter.addHeaderView(mVideoHeaderView);
                    Glide.with(SmartDetailActivity.this)
                            .load(OneOSAPIs.getFileUrl(mLoginSession, videoFile.getPath()))
                            .into(mVideoCover);
                } else {
                    mAdapter.removeAllHeaderView();
                }
            }

            @Override
            public void onFailure(String taskId, int errorNo, String strMsg) {
                mAdapter.removeAllHeaderView();

            }
        });
        oneOSSmartDetailVideoAPI.video(cid);
    }

    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * Picks the fallback image by size: large previews use the picture icon, grid thumbnails a
     * grey colour. Without a login session no URL can be built, so the icon is set directly.
     */
    public void showPicturePreview(ImageView imageView, OneOSFile file, boolean isLarge) {
        String url;
        int errorImg;
        if (isLarge) {
            errorImg = R.drawable.file_icon_pic;
        } else {
            errorImg = R.color.bg_title_gray;
        }
        if (mLoginSession == null) {
            imageView.setImageResource(R.drawable.file_icon_pic);
        } else {
            url = OneOSAPIs.genThumbnailUrl(mLoginSession, file);
            // Load errors are caught and logged, so one failing thumbnail does not break binding
            // of the remaining cells.
            try {
                loadView(url, errorImg, imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadView(String url, int errorImg, ImageView imgView) {
        Glide
                .with(this)
                .load(new EliCacheGlideUrl(url))
                .apply(new RequestOptions().placeholder(errorImg).error(errorImg).centerCrop()) //错误默认提示
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.d(TAG, "onLoadFailed: GlideException e is " + e);
                        // Returning false in both callbacks lets Glide go on to apply the error
                        // drawable or the loaded image to the target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imgView);
    }

    /* 显示相册操作框 */
    private void showControlTaskDialog() {
        ArrayList<ListItemGenerator> itemList = new ArrayList<ListItemGenerator>();
        itemList.add(new ListItemGenerator(getString(SMART_CONTROL_TITLE[0]), R.color.text_main_color, true));
        itemList.add(new ListItemGenerator(getString(SMART_CONTROL_TITLE[1]), R.color.text_main_color, true));
        new MiDialog.Builder(SmartDetailActivity.this)
                .itemsCuston(itemList)
                .itemsGravity(DialogGravity.CENTER)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {
                        // The dialog is dismissed before acting, so the delete confirmation does
                        // not open on top of it.
                        dialog.dismiss();
                        if (position == 0) {
                            Intent intent = new Intent(SmartDetailActivity.this, SmartMergeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("cid", cid);
                            // MERGE tells SmartMergeActivity to merge the whole album; the panel's
                            // CORRECT action passes file ids as well.
                            intent.putExtra("action", FileManageAction.MERGE);
                            startActivity(intent);
                        } else if (position == 1) {
                            showDeleteDialog();
                        }
                    }
                })
                .neutral(R.string.cancel)
                .neutralColorRes( R.color.selector_orange_to_white)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /* 删除相册提示框 */
    private void showDeleteDialog() {
        new LenovoDialog.Builder(SmartDetailActivity.this)
                .title(R.string.tips)
                .content(R.string.tips_delete_smart_per)
                .positive(R.string.confirm)
                .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_red)
                .negativeColorRes(R.color.red)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Deletion runs only after the user confirms in this dialog.
                        deleteSmartPersonal();
                    }
                })

                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /* 删除相册 */
    private void deleteSmartPersonal() {
        OneOSSmartDeleteAPI oneOSSmartDeleteAPI = new OneOSSmartDeleteAPI(mLoginSession);
        oneOSSmartDeleteAPI.setOnDeleteListener(new OneOSSmartDeleteAPI.OnDeletePersonalListener() {
            @Override
            public void onStart(String taskId) {
                showLoading(R.string.deleting_file,true);
            }

            @Override
            public void onSuccess(String taskId) {
                dismissLoading();
                ToastHelper.showToast(R.string.delete_file_success);
                // After the whole album is deleted there is nothing left to show, so the activity
                // closes.
                finish();
            }

            @Override
            public void onFailure(String taskId, int errorNo, String strMsg) {
                dismissLoading();
                // Album deletion turns the error into a message with getServerMsg, while the other
                // requests here use getDeviceMsg.
                ToastHelper.showToast(HttpErrorNo.getServerMsg(errorNo,strMsg));
            }
        });
        oneOSSmartDeleteAPI.delete(cid);
    }

    /* 移除个人相册文件提示框 */
    private void showRemoveSmartTipsDialog() {
        new LenovoDialog.Builder(SmartDetailActivity.this)
                .title(R.string.tips)
                .content(R.string.remove_smart_per_tips)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Removal of the selected files runs only after confirmation; cancelling
                        // keeps both the selection and selection mode.
                        removeSmartPersonal();
                    }
                })
                .negativeBgRes(R.drawable.selector_bg_lenovo_dialog_button_left_red)
                .negativeColorRes(R.color.red)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
