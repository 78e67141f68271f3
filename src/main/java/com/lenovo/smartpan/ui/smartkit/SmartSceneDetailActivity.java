/*
 * Shows the pictures of one smart scene, identified by the "cid" intent extra, in a three-column
 * grid with pull-to-refresh, a multi-select mode and a bottom manage panel. getDetailSceneList
 * fetches the scene's files, refills mFileList and resets the selection. The adapter draws each
 * checkbox from mFileList and the shared mSelectedList. A long press enters select mode, after
 * which taps toggle membership in mSelectedList. The panel's listener then acts on that selection:
 * it removes items after a confirm dialog, opens the tag editor for one picture, or hands other
 * actions to OneOSFileManage, which reloads after a delay when done. Outside select mode a tap
 * posts a sticky event with the list and opens the picture viewer.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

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
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.eventbus.EventFileMsg;
import com.lenovo.smartpan.model.glide.EliCacheGlideUrl;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSceneDetailListAPI;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSSmartSceneRemoveAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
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

public class SmartSceneDetailActivity extends BaseActivity {

    private static final String TAG = SmartSceneDetailActivity.class.getSimpleName();

    public TitleBackLayout mTitleLayout;
    private NormalHeaderView mRefreshHeaderView;
    private RecyclerView mRecyclerView;
    private EmptyLayout emptyLayout;

    private FileManagePanel mManagePanel;

    private LoginSession mLoginSession;
    /**
     * Fixed scene type handed to the manage panel, OneOSFileManage and the viewer event, so every
     * consumer here sees the same type.
     */
    private OneOSFileType mFileType = OneOSFileType.SMARTSCENE;
    /**
     * Scene id from the intent; sent to both list and remove APIs and passed on to the viewer and
     * tag editor.
     */
    private String cid;
    private String title;
    private String avatar;

    /**
     * Given to the adapter at construction and later refilled in place with clear and addAll
     * instead of being reassigned.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Files picked in select mode; read by the adapter's convert and isSelectedAll, the title
     * count, the manage panel and removeSmartScene. Cleared by showSelectedView, doAll and each
     * successful list load.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    private DetailSmartGridListAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent task = getIntent();
        if (task != null) {
            cid = task.getStringExtra("cid");
            title = task.getStringExtra("name");
            avatar = task.getStringExtra("avatar");
        }
        mLoginSession = LoginManage.getInstance().getLoginSession();
        setContentView(R.layout.activity_smart_scene_detail);

        // onResume also loads the list, so on first launch two loads are issued; each successful
        // one replaces the list and clears the selection.
        getDetailSceneList();
        initView();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the activity returns to the foreground, for example after the viewer
        // or tag editor started from here closes.
        getDetailSceneList();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode, clearing the selection and hiding the panel; only when
        // not selecting does it finish the activity.
        if (mAdapter.isSelectMode()) {
            showSelectedView(false);
        } else {
            super.onBackPressed();
        }

    }

    private void initView() {
        mTitleLayout = $(R.id.layout_title);
        mRootView = mTitleLayout;
        mTitleLayout.setTitle(title);
        mTitleLayout.setOnClickBack(this);
        // Select-all from the title bar goes through doAll; dismissing clears the selection and
        // then leaves select mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
        mManagePanel = $(R.id.layout_operate_bottom_panel);

        mRecyclerView = $(R.id.recycler_view);

        mRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dipToPx(5), Utils.dipToPx(5)));
        // Three columns with 5dp spacing both ways between cells.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new DetailSmartGridListAdapter(R.layout.item_smart_detail_gridview, mFileList);
        mRecyclerView.setAdapter(mAdapter);

        emptyLayout = $(R.id.layout_empty, View.GONE);
        emptyLayout.setEmptyContent(R.string.empty_smart_scene);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // The load starts 300 ms after the pull; the header's spinner is stopped in both onSuccess
        // and onFailure of getDetailSceneList.
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDetailSceneList();
                    }
                }, 300);
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // The checkbox's state before the toggle decides add or remove, keeping box and
                // list in step: an unchecked box adds the file, becomes checked, and the title
                // count rises by one.
                if (mAdapter.isSelectMode()) {
                    final CheckBox cbSelect = $(view, R.id.cb_select);
                    OneOSFile file = mFileList.get(position);
                    if (cbSelect.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    cbSelect.toggle();
                    updateSelectView();
                } else {
                    final Intent intent = new Intent(SmartSceneDetailActivity.this, SmartPictureViewActivity.class);
                    intent.putExtra("cid", cid);
                    // The event is posted sticky before startActivity so the viewer can read the
                    // position, list and type after it is created.
                    EventBus.getDefault().postSticky(new EventFileMsg(position, mFileList, mFileType));
                    startActivity(intent);
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // showSelectedView clears mSelectedList, so the pressed item must be added after
                // it; adding first would be wiped. In select mode a long press toggles like a tap,
                // and both paths then refresh the panel and count.
                if (!mAdapter.isSelectMode()) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                } else {
                    final CheckBox cbSelect = $(view, R.id.cb_select);
                    OneOSFile file = mFileList.get(position);
                    if (cbSelect.isChecked()) {
                        mSelectedList.remove(file);
                    } else {
                        mSelectedList.add(file);
                    }
                    cbSelect.toggle();
                }
                updateSelectView();
                return true;
            }
        });

    }

    /**
     * Clears the selection whether entering or leaving select mode; setSelectMode then redraws
     * every cell so checkboxes appear or vanish.
     */
    public void showSelectedView(boolean isShow) {
        mSelectedList.clear();
        mTitleLayout.showSelectedView(isShow, false);
        mAdapter.setSelectMode(isShow);
        showManageBar(isShow);
    }

    /**
     * Refreshes the panel from the current selection with the non-"more" item set, then shows
     * total and selected counts in the title.
     */
    private void updateSelectView() {
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes a new title from the "result" extra only when the returning request used code 5566
        // and finished with RESULT_OK.
        if (requestCode == 5566 && resultCode == Activity.RESULT_OK) {
            title = data.getStringExtra("result");
            mTitleLayout.setTitle(title);
        }
    }

    /**
     * Same as updateSelectAndManagePanel but with a caller-supplied type and list instead of
     * mFileType and mSelectedList.
     */
    public void updateManageBar(OneOSFileType fileType, ArrayList<OneOSFile> fileList, boolean isMore) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, isMore, fileList);
    }

    public void showManageBar(boolean isShow) {
        if (isShow) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    /**
     * isMore is true after the panel's MORE action and false after BACK or on any selection
     * change.
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /**
     * With 12 files and select-all, the selection becomes all 12 and the title shows 12 of 12;
     * convert then sees isSelectedAll true and checks every box. With false, the selection
     * empties.
     */
    public void doAll(boolean isSelectAll) {
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
    }


    /**
     * 请求自动刷新列表
     */
    public void autoPullToRefresh() {
        // new Handler() binds to the looper of the calling thread; the reload runs 350 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDetailSceneList();
            }
        }, 350);
    }


    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * Any empty selection only shows a toast. A OneOSFileManage is built for every action but used
     * only in the last branch; its completion reloads the list unless the action was ATTR.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> selectedFileList, final FileManageAction action) {
            if (EmptyUtils.isEmpty(selectedFileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {

                OneOSFileManage oneOSFileManage = new OneOSFileManage(
                        SmartSceneDetailActivity.this, mLoginSession, mTitleLayout,
                        new OneOSFileManage.OnManageCallback() {
                            @Override
                            public void onComplete(boolean isSuccess, String msg) {
                                if (!action.equals(FileManageAction.ATTR)) {
                                    autoPullToRefresh();
                                }
                            }
                        });

                if (action.equals(FileManageAction.MORE)) {
                    // 更多按钮
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    // 返回按钮
                    updateSelectAndManagePanel(false);
                } else if (action.equals(FileManageAction.DELETE_SCENE)) {
                    // Removing needs a login, device info, and a device version, parsed with
                    // Integer.parseInt from getVerno, of at least 5020301; below that a toast asks
                    // for a system upgrade.
                    if (LoginManage.getInstance().isLogin()
                            && mLoginSession.getDeviceInfo() != null) {
                        if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                            ToastHelper.showToast(R.string.please_upgrade_system);
                        } else {
                            showRemoveSmartTipsDialog();
                        }
                    }
                } else if (action.equals(FileManageAction.SETTING_TAG)) {
                    // Tag editing has the same login and version gate as removal.
                    if (LoginManage.getInstance().isLogin()
                            && mLoginSession.getDeviceInfo() != null) {
                        if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020301) {
                            ToastHelper.showToast(R.string.please_upgrade_system);
                        } else {
                            // Exactly one picture must be selected; more than one shows a toast
                            // instead of opening the editor.
                            if (selectedFileList.size() > 1) {
                                ToastHelper.showToast(getResources().getString(R.string.tips_select_one_pic));
                            } else if (selectedFileList.size() == 0) {
                                ToastHelper.showToast(R.string.panel_select_file);
                            } else {
                                final int fileId = ((ArrayList<OneOSFile>) selectedFileList).get(0).getId();
                                final String md5 = ((ArrayList<OneOSFile>) selectedFileList).get(0).getMd5();
                                final String filePath = ((ArrayList<OneOSFile>) selectedFileList).get(0).getPath();
                                // The single file's id, md5 and path go to the tag editor as
                                // "fid", "mid" and "filePath" along with the scene id.
                                Intent intent = new Intent(SmartSceneDetailActivity.this, SmartEditSceneTagActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("cid", cid);
                                intent.putExtra("fid", fileId);
                                intent.putExtra("mid", md5);
                                intent.putExtra("filePath", filePath);
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    // 正常模式，各种操作按钮
                    oneOSFileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedFileList);
                }
            }
        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Builds a list request for cid; on success the list, selection and empty view are reset from
     * the result, and on failure the old list stays shown.
     */
    private void getDetailSceneList() {
        OneOSSmartSceneDetailListAPI api = new OneOSSmartSceneDetailListAPI(mLoginSession);
        api.setOnListListener(new OneOSSmartSceneDetailListAPI.OnDetailListPersonalListener() {
            @Override
            public void onStart(String msg) {

            }

            @Override
            public void onSuccess(String msg, ArrayList<OneOSFile> list) {

                mRefreshHeaderView.stopRefresh();
                // The selection is cleared before the list is replaced so no selected entry can
                // point at a file no longer shown.
                mSelectedList.clear();
                mFileList.clear();
                mFileList.addAll(list);
                mAdapter.notifyDataSetChanged();
                // Leaving select mode here means any reload, including one from pull-to-refresh,
                // drops a selection in progress.
                showSelectedView(false);

                // Shows the empty layout when the scene has no files and hides it otherwise.
                if (list.size() == 0) {
                    emptyLayout = $(R.id.layout_empty, View.VISIBLE);
                } else {
                    emptyLayout = $(R.id.layout_empty, View.GONE);
                }

            }

            @Override
            public void onFailure(String message, int errorNo, String strMsg) {
                mRefreshHeaderView.stopRefresh();
                // HttpErrorNo maps the error number and server text to the message shown.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                showSelectedView(false);
            }
        });
        api.list(cid);
    }

    /**
     * Confirm dismisses the dialog and then removes the selected items; cancel only dismisses.
     */
    private void showRemoveSmartTipsDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.remove_smart_scene_tips)
                .contentGravity(DialogGravity.CENTER)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        removeSmartScene();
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
                }).show();
    }

    /**
     * 删除智慧场景
     */
    private void removeSmartScene() {
        // Ids are taken from the selection as it stands when the dialog is confirmed; it is
        // cleared later by the reload on success or by showSelectedView on failure.
        ArrayList<Integer> idList = new ArrayList<>();
        for (int i = 0; i < mSelectedList.size(); i++) {
            idList.add(mSelectedList.get(i).getId());
        }

        OneOSSmartSceneRemoveAPI api = new OneOSSmartSceneRemoveAPI(mLoginSession);
        api.setOnRemoveListener(new OneOSSmartSceneRemoveAPI.OnRemovePersonalListener() {
            @Override
            public void onStart(String msg) {

            }

            @Override
            public void onSuccess(String msg) {
                ToastHelper.showToast(R.string.remove_file_success);
                // The reload refreshes the grid and, through showSelectedView, leaves select mode.
                getDetailSceneList();
            }

            @Override
            public void onFailure(String message, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                showSelectedView(false);
            }
        });
        api.remove(cid, idList);
    }

    /**
     * Grid adapter whose checkbox state comes from its own isSelectMode flag and the activity's
     * mSelectedList.
     */
    public class DetailSmartGridListAdapter extends BaseQuickAdapter<OneOSFile, BaseViewHolder> {

        private boolean isSelectMode = false;

        public DetailSmartGridListAdapter(int layoutResId, @Nullable ArrayList<OneOSFile> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, OneOSFile item) {
            // The checkbox is hidden before the thumbnail load so reused cells never show a stale
            // box outside select mode.
            helper.setGone(R.id.cb_select, false);
            ImageView avatar = helper.getView(R.id.smart_pic_avatar);
            showPicturePreview(avatar,item,false);
            if (isSelectMode) {
                helper.setGone(R.id.cb_select, true);
                // When the selection size equals the data size every box is checked without a
                // lookup; otherwise membership is tested with contains, which relies on OneOSFile
                // equality.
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
            notifyDataSetChanged();
        }

        public boolean isSelectMode() {
            return isSelectMode;
        }

        private boolean isSelectedAll() {
            // mData is the adapter's data list, here mFileList; only sizes are compared, so 5
            // selected of 5 files counts as all selected.
            return mSelectedList.size() == mData.size();
        }

    }


    public void showPicturePreview(ImageView avatar, OneOSFile fileItem, boolean isVideo) {
        // 加载缩略图，失败或加载中时显示默认图
        int default_drawable_id = isVideo ? R.drawable.file_icon_pic : R.color.bg_title_gray;

        // Without a session no URL can be built, so the file icon is set directly.
        if (mLoginSession == null) {
            avatar.setImageResource(R.drawable.file_icon_pic);
        } else {
            String avatarUrl = OneOSAPIs.genThumbnailUrl(mLoginSession, fileItem);
            // Exceptions thrown while building the request are printed and leave the view
            // unchanged.
            try {
                loadView(avatarUrl, default_drawable_id, avatar);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }




    private void loadView(String avatarUrl, int default_drawable_id, ImageView avatar) {
        // Glide.with(this) ties the request to the activity's lifecycle; the same drawable serves
        // as placeholder and error image and the picture is center-cropped.
        Glide.with(this)
                .load(new EliCacheGlideUrl(avatarUrl))
                .apply(new RequestOptions()
                        .placeholder(default_drawable_id)
                        .error(default_drawable_id)
                        .centerCrop()
                )
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.d(TAG, "onLoadFailed: GlideException e is " + e);
                        // Returning false from both callbacks lets Glide apply the error drawable
                        // or the loaded image itself; failures are only logged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(avatar);
    }

}
