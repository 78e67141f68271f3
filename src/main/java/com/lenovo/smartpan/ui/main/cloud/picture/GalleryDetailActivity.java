/*
 * Displays the files of one type under one path (pictures by default, or videos, audio or
 * documents) in a four-column grid, loaded page by page through OneOSListDBAPI. Resume, pull-down
 * and most completed file actions call getOneOSFileList with page 0, which replaces the list;
 * pull-up requests the next page and appends it. Every reply ends in notifyRefreshComplete, which
 * stops the indicators, empties the selection and switches between the grid and the empty view. A
 * long press or the select button starts selection mode, which keeps picked files in mSelectedList
 * and shows them in the title count and the bottom FileManagePanel, whose actions run through
 * OneOSFileManage.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileGridAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.util.ArrayList;

public class GalleryDetailActivity extends BaseActivity {
    private static final String TAG = "GalleryDetailActivity";
    //文件列表
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    //选中的文件列表
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    //文件列表Adapter
    private OneOSFileGridAdapter mGridAdapter;
    //登录对象
    private LoginSession mLoginSession = null;
    //下拉刷新，上拉加载更多
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private RecyclerView mRecyclerView;
    private FileManagePanel mManagePanel;

    //文件类型
    private OneOSFileType mFileType = OneOSFileType.PRIVATE;
    //当前文件
    private String mCurPath = "/";
    private EmptyLayout mEmptyLayout;
    public boolean isSelectMode = false;
    private TitleBackLayout mTitleLayout;
    private String titleTxt;
    /**
     * Held as a field only for the 2-second token retries, so onDestroy can cancel them; the 350
     * ms delays elsewhere post to new handlers instead.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads from page 0 after 350 ms, so pages appended earlier
        // are dropped once the reply arrives.
        autoPullToRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves selection mode when the screen goes to the background; setMultiModel returns at
        // once if it is already off, so the position argument is unused here.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        // Removes pending token retries so a retry loop doesn't call back into the destroyed
        // screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish() so the closing screen slides out to the right while the
        // previous one slides in from the left.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    /**
     * BACK KEY监听事件
     */
    @Override
    public void onBackPressed() {
        // Checks go from the innermost state outward: an open selection title is closed and the
        // selection emptied; otherwise an active adapter selection mode is left; only when neither
        // applies does the screen close.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
            return;
        }
        if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);

            return;
        }
        super.onBackPressed();
    }

    /**
     * 初始化View
     */
    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            titleTxt = intent.getStringExtra("titleTxt");
            // If the extra is absent, getStringExtra gives null and the default "/" is lost; a
            // path judged empty makes getOneOSFileList only complete the refresh without a
            // request.
            mCurPath = intent.getStringExtra("mCurPath");
            String ftype = intent.getStringExtra("ftype");
            // "video", "audio" and "doc" pick their types; any other value, including a missing
            // extra, falls back to PICTURE.
            mFileType = "video".equals(ftype) ? OneOSFileType.VIDEO : "audio".equals(ftype) ? OneOSFileType.AUDIO
                    : "doc".equals(ftype) ? OneOSFileType.DOC : OneOSFileType.PICTURE;
        }
        mPullRefreshLayout = $(R.id.layout_recycler_view, 0);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView layout) {
                // After 300 ms, selection mode is dropped and page 0 is requested, which replaces
                // the whole list on success.
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getOneOSFileList(0);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footer) {
                footer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        // Pages count from 0, so with mPages = 3 and mCurPage = 2 the test 3 >= 3
                        // reports all loaded and stops the footer, while mCurPage = 1 requests
                        // page 2.
                        if (mCurPage + 1 >= mPages) {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        } else {
                            getOneOSFileList(mCurPage + 1);
                        }
                    }
                }, 300);
            }
        });
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_prefre_dir);
        initTitleLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        // The title bar becomes mRootView, the view later handed to each OneOSFileManage.
        mRootView = mTitleLayout;
        mTitleLayout.setTitle(titleTxt);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);

            }

            @Override
            public void onDismiss() {
                // Dismissing the selection title empties the selection before hiding the title,
                // panel and adapter selection mode.
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void initAdapter() {
        // The adapter gets these same list objects; this class only changes them in place (clear,
        // add, remove) and then calls notifyDataSetChanged, so neither list is reassigned.
        mGridAdapter = new OneOSFileGridAdapter(this, mFileList, mSelectedList, mLoginSession);

        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.setAdapter(mGridAdapter);

    }



    public OneOSFileGridAdapter getFileAdapter() {
        return mGridAdapter;
    }

    /**
     * 下拉自动刷新
     */
    protected void autoPullToRefresh() {
        // A new Handler is used here, so onDestroy does not cancel this delayed load.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(0);
            }
        }, 350);
    }


    /**
     * 通知刷新完毕
     */
    private void notifyRefreshComplete() {
        dismissLoading();
        mGridAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        // Every completed load, including an appended page, ends with the selection emptied and
        // selection mode hidden.
        mSelectedList.clear();
        showSelectAndOperatePanel(false);
        // An empty list shows the empty-folder view and hides the pull layout, which also removes
        // pull-to-refresh until the next load fills the list.
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 更新长按视图
     */
    private void updateSelectView() {
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        // The title is told the total file count and how many are selected.
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 全选亦或全不选
     *
     * @param isSelectAll
     */
    public void doAll(boolean isSelectAll) {
        // Clearing first keeps select-all from duplicating files: with 2 of 10 selected,
        // select-all leaves 10 entries, not 12.
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新选中位置
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    public void showSelectedView(boolean show) {
        if (show) {
            mTitleLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        // Title view, panel visibility and adapter mode are switched together here, whichever path
        // called in.
        mGridAdapter.setSelectMode(show);
    }

    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            // Shows or hides the panel first, then showSelectedView sets the title, panel
            // visibility and adapter mode.
            mManagePanel.hidePanel(false, true);
        }
        showSelectedView(show);
    }

    /**
     * 更新选择和文件管理的面板
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        // The listener is reattached on each update; isMore is true only after the panel's MORE
        // action.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /**
     * 批量模式
     */
    private void setMultiModel(boolean isMultiModel, int position) {
        // Returns when the requested mode is already set, which makes the repeated exits from
        // onPause, pull-down and pull-up harmless.
        if (mGridAdapter.isSelectMode == isMultiModel) return;
        if (isMultiModel) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setSelectMode(true);
            // The pressed file becomes the first selected item; position must be a valid index
            // into mFileList.
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();

        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }
    }




    /**
     * ------------------------------------------------------------------------
     * 针对OneOSDB的方法，用于获取文件列表
     * ------------------------------------------------------------------------
     */
    private int mCurPage = 0;
    /**
     * mCurPage holds the last page that came back with files and mPages the page total from that
     * reply; both stay unchanged when a page comes back empty, and both start at 0, so pull-up
     * reports all loaded until a first page arrives.
     */
    private int mPages = 0; // 总页面数

    private void getOneOSFileList(final int page) {

        // While the token needs refreshing, no request is sent; the same page is retried every 2 s
        // until the check passes or the screen is destroyed, with no limit on retries.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
            return;
        }
        // With an empty path no request is sent; the refresh is only completed after 350 ms.
        if (EmptyUtils.isEmpty(mCurPath)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyRefreshComplete();
                }
            }, 350);
            return;
        }
        // The session is read again for each request. A null session ends the call here: nothing
        // is sent and the refresh is completed so the indicators stop.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            notifyRefreshComplete();
            return;
        }
        // The request is scoped by session, file type and mCurPath; the page is given later to
        // list().
        OneOSListDBAPI dbapi = new OneOSListDBAPI(mLoginSession, mFileType);
        dbapi.setPath(mCurPath);
        dbapi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String s) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String s, OneOSFileType oneOSFileType, int total, int pages, int pageNum, ArrayList<OneOSFile> list) {
                // Page 0 replaces the list and drops any selection, while later pages are
                // appended.
                if (pageNum == 0) { //如为第0页加载，则清空列表
                    mFileList.clear();
                    mSelectedList.clear();
                }
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                    mCurPage = pageNum;
                    mPages = pages;
                }
                notifyRefreshComplete();
            }

            @Override
            public void onFailure(String s, int errorCode, String message) {
                // Errors meaning the device can't be reached show a dialog whose confirm button
                // moves on to the device screen through gotoDeviceActivity(false).
                if (errorCode == HttpErrorNo.ERR_CONNECT_REFUSED || errorCode == HttpErrorNo.ERR_UNABLE_HOST) {
                    new MiDialog.Builder(GalleryDetailActivity.this)
                            .title(R.string.tips)
                            .content(R.string.request_connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else if (errorCode == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // A not-logged-in reply asks TokenManage for a new token and retries the same
                    // page once after 2 s on mHandler.
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorCode, message));
                }
                // Runs after every error branch, so loading is dismissed and the indicators stop
                // even while a dialog or retry is still pending.
                notifyRefreshComplete();
            }
        });
        dbapi.list(page);
    }
    /**
     * 文件的List Item单击事件
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            if (mGridAdapter.isSelectMode) {
                // The checkbox state decides the direction: checked means the file was selected,
                // so it is removed; unchecked adds it.
                CheckBox check = $(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (check.isChecked()) {
                    mSelectedList.remove(file); //那么从列表中删除
                } else {
                    mSelectedList.add(file); //否则添加到列表
                }
                // Each change is followed by the title count, a full grid redraw and the panel
                // items for the new selection.
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);

            } else {
                // Outside selection mode a tap hands the whole list and the tapped index to
                // FileUtils.openOneOSFile.
                FileUtils.openOneOSFile(mLoginSession, GalleryDetailActivity.this, position, mFileList, mFileType);
            }
        }
    };

    /**
     * 文件的List Item长按事件
     */
    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            if (!mGridAdapter.isSelectMode) { //不是选择模式
                // The first long press enters selection mode with the pressed file selected; later
                // long presses toggle a file like a tap.
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox check = $(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (check.isChecked()) {
                    mSelectedList.remove(file); //那么从列表中删除
                } else {
                    mSelectedList.add(file); //否则添加到列表
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            updateSelectView();
            // Returning true marks the long press as handled.
            return true;
        }
    };




    /**
     * 设置item子控件事件
     */
    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

            switch (view.getId()) {
                case R.id.ibtn_select:
                    // The select button only starts selection mode with its file; once selection
                    // mode is on, it does nothing here.
                    if (!mGridAdapter.isSelectMode) {
                        showSelectedView(true);
                        mSelectedList.add(mFileList.get(position));
                        updateSelectAndManagePanel(false);
                        updateSelectView();
                    }
                    break;

            }
        }
    };

    /**
     * 文件管理相关接口，包含点击callback
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, final ArrayList<?> fileList, final FileManageAction action) {
            // An empty panel list shows a hint to pick files and stops before any action runs.
            if (EmptyUtils.isEmpty(fileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            OneOSFileManage manage = new OneOSFileManage(GalleryDetailActivity.this, mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean success, String message) {
                    // Download, share and attribute actions only close selection mode when done;
                    // every other completed action reloads from page 0.
                    if (action.equals(FileManageAction.DOWNLOAD) || action.equals(FileManageAction.SHARE) || action.equals(FileManageAction.ATTR)) {
                        showSelectAndOperatePanel(false);
                    } else {
                        autoPullToRefresh();
                    }
                }
            });
            // MORE and BACK only swap the panel's item set; all other actions go to
            // OneOSFileManage with the list cast to OneOSFile.
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                manage.manage(mFileType, action, (ArrayList<OneOSFile>) fileList);
            }
        }

        @Override
        public void onDismiss() {

        }
    };
}
