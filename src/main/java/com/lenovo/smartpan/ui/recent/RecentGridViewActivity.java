/*
 * Shows a four-column grid of recently viewed files for the signed-in session, loaded page by page
 * from the device and filtered by the "tag" extra from the launching intent. Pull-to-refresh
 * reloads page 0, while load-more requests the next page until the page count the server reported
 * is reached. mFileList and mSelectedList are handed to the grid adapter, so every change to them
 * reaches the screen only after notifyDataSetChanged. Selection mode keeps the title bar counter,
 * the bottom FileManagePanel and the adapter's isSelectMode in step, and panel actions run through
 * OneOSFileManage followed by a reload.
 */
package com.lenovo.smartpan.ui.recent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneFileGridAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSOperationFileAPI;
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

/**
 * 最近查看文件：图片视频类
 */
public class RecentGridViewActivity extends BaseActivity {
    private static final String TAG = "RecentGridViewActivity";
    private TitleBackLayout mTitleLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalFooterView mRefreshFooterView;
    private NormalHeaderView mRefreshHeaderView;
    private FileManagePanel mManagePanel;
    private EmptyLayout mEmptyLayout;

    private OneFileGridAdapter mGridAdapter;

    /**
     * Loaded files in server order; page 0 replaces the contents and later pages are appended, so
     * positions from the grid index straight into it.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Files picked in selection mode, shared by reference with the adapter and with the manage
     * panel.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    private LoginSession mLoginSession = null;
    /**
     * Index of the last page that returned files; with mPages it decides whether load-more may
     * request another page.
     */
    private int mPage = 0;
    private int mPages = 0;
    private String tag;
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Carries the token-wait and re-login retries so onDestroy can cancel them.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_recent_info);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
        // Page 0 starts a fresh list and clears any selection.
        getOneFileList(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always drops selection mode; position 0 is ignored when switching
        // off.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancels pending getOneFileList retries so they cannot fire after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the title's select view, then selection mode, and only then finishes
        // with RESULT_OK.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            Intent intent=new Intent();
            setResult(RESULT_OK,intent);
            super.onBackPressed();
        }
    }

    /**
     * 初始化页面视图
     */
    private void initView() {
        initTitleLayout();
        mPullRefreshLayout = (PullRefreshLayout) $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView view) {
                // The 350 ms delay lets the pull animation settle before the request starts.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOneFileList(0);
                    }
                }, 350);
            }
        });
        mRefreshFooterView = (NormalFooterView) $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pages are zero-based, e.g. with mPages = 3 pages 1 and 2 are still
                        // fetched after page 0, and at mPage = 2 the footer shows the all-loaded
                        // tip.
                        if (mPage < mPages - 1) {
                            // When selection mode is on and something is selected, the requested
                            // mode equals the current one and nothing changes; when nothing is
                            // selected, selection mode is left before more files are appended.
                            setMultiModel(mGridAdapter.isSelectMode && !mSelectedList.isEmpty(), 0);
                            // onSuccess sets mPage to the page the server reports.
                            getOneFileList(mPage + 1);
                        } else {
                            showTipView(R.string.all_loaded, true);
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 350);
            }
        });

        mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);

        // Hidden until a load finishes with no files.
        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);

        initAdapter();
    }

    /**
     * 标题title布局
     */
    private void initTitleLayout() {
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        // mRootView is the view later passed to OneOSFileManage for its dialogs.
        mRootView = mTitleLayout;
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            // Sent with every list request as the filter for which recent files the server
            // returns.
            tag = intent.getStringExtra("tag");
            mTitleLayout.setTitle(title);
        }
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean all) {
                doAll(all);
            }

            @Override
            public void onDismiss() {
                // Dismissing the select bar clears every selection before switching the grid back
                // to normal mode.
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        // The adapter reads the same list objects, so it draws the selection state straight from
        // mSelectedList.
        mGridAdapter = new OneFileGridAdapter(this, mFileList, mSelectedList, mLoginSession);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        RecyclerView recyclerView = (RecyclerView) $(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setAdapter(mGridAdapter);
    }

    public OneFileGridAdapter getFileAdapter() {
        return mGridAdapter;
    }

    /**
     * 点击事件
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            // In selection mode a tap toggles the file, using the cell's checkbox as the current
            // state: checked means it is removed, unchecked means it is added.
            if (mGridAdapter.isSelectMode) {
                CheckBox cb_select = (CheckBox) $(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (cb_select.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Outside selection mode the file opens with the whole list and its position, so
                // the viewer can page through the neighbouring files.
                FileUtils.openOneOSFile(mLoginSession, RecentGridViewActivity.this, position, mFileList, mFileType);
            }
        }
    };

    /**
     * 长按事件
     */
    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            if (!mGridAdapter.isSelectMode) {
                // A long press outside selection mode enters it with the pressed file already
                // selected.
                setMultiModel(true, position);
            } else {
                // Inside selection mode a long press toggles the file just like a tap.
                CheckBox cb_select = (CheckBox) $(view, R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (cb_select.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            }
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    /**
     * 子条目点击事件
     */
    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            // Only the select button reacts, and only while selection mode is off; it opens the
            // select bar with this file as the first pick.
            if (view.getId() == R.id.ibtn_select) {
                if (!mGridAdapter.isSelectMode) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                    updateSelectView();
                }
            }
        }
    };

    /**
     * 全选按钮事件
     *
     * @param selectAll
     */
    public void doAll(boolean selectAll) {
        // Clearing first keeps duplicates out when select-all is pressed twice.
        mSelectedList.clear();
        if (selectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mGridAdapter.notifyDataSetChanged();
    }


    /**
     * 选中位置
     */
    private void updateSelectPosition() {
        // Rebuilds the panel buttons for the new selection and refreshes the "selected of total"
        // counter.
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 填充多选模式
     */
    public void showSelectedView(boolean show) {
        if (show) {
            mTitleLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            // The panel is hidden as well as set to GONE so it is not left half-animated.
            mManagePanel.hidePanel(true, false);
        }
        // Switching the adapter's mode last makes the grid draw checkboxes to match the bars
        // above.
        mGridAdapter.setSelectMode(show);
    }

    /**
     * 选择布局更新
     */
    private void updateSelectView() {
        // Refreshes the panel's star items for the current picks, then the counter.
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 自动刷新
     */
    protected void autoPullToRefresh() {
        // Uses its own Handler, so this delayed reload is not among the callbacks onDestroy
        // cancels.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneFileList(0);
            }
        }, 350);
    }


    /**
     * 刷新完成，更新列表和空页面
     */
    private void notifyRefreshComplete() {
        // Runs after both success and failure, so loading dialogs and pull indicators never stay
        // stuck.
        dismissLoading();
        mGridAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        // An empty selection, e.g. after page 0 clears it, takes the screen out of selection mode.
        if (mSelectedList.isEmpty()) {
            showSelectAndOperatePanel(false);
        }
        // Swaps the grid for the empty layout when no files are loaded.
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示操作底部面板
     *
     * @param isSlideInUp
     */
    private void showSelectAndOperatePanel(boolean isSlideInUp) {
        // false hides the panel before showSelectedView also turns off the title bar and the
        // adapter's mode.
        if (isSlideInUp) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
        showSelectedView(isSlideInUp);
    }

    /**
     * 管理面板
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, final ArrayList<?> list, final FileManageAction action) {
            // Actions with nothing selected only show a toast.
            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                final OneOSFileManage manage = new OneOSFileManage(RecentGridViewActivity.this, mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isSelectLocalFolder, String folder) {
                        // Every completed action except ATTR reloads from page 0, since it may
                        // have changed the list.
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });
                // MORE and BACK only switch the panel between its extended and normal button sets;
                // other actions go to OneOSFileManage.
                if (action.equals(FileManageAction.MORE)) {
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    manage.manage(mFileType, action, (ArrayList<OneOSFile>) list);
                }
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * 更新筛选面板按钮栏
     *
     * @param isMoreMode
     */
    private void updateSelectAndManagePanel(boolean isMoreMode) {
        // Attaches the listener again each time before the items are rebuilt for mSelectedList.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMoreMode, mSelectedList);
    }

    /**
     * 设定多选模式
     *
     * @param isMultiMode
     */
    private void setMultiModel(boolean isMultiMode, int position) {
        // Returns early when the mode already matches, so a second entry cannot add the same file
        // twice.
        if (mGridAdapter.isSelectMode == isMultiMode) {
            return;
        }
        if (isMultiMode) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setSelectMode(true);
            // position must be a valid index into mFileList when entering the mode.
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        } else {
            // The selection is left as it is; page 0 loads and select-all clear it separately.
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }
    }


    /**
     * 获取文件列表
     *
     * @param page
     */
    private void getOneFileList(final int page) {
        // While the token needs refreshing, no request is sent. The same page is asked for again
        // every 2000 ms until the token is usable or the screen is destroyed.
        if (isNeedRefreshToken()) {//判断令牌是否过期
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneFileList(page);//重新请求
                }
            }, 2000);
        } else {
            // The session is read again so the request uses the session as it is after any token
            // refresh; with no session nothing is loaded.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mLoginSession == null) return;
            OneOSOperationFileAPI fileAPI = new OneOSOperationFileAPI(mLoginSession, 100);
            fileAPI.setOnRecentListListener(new OneOSOperationFileAPI.OnRecentListListener() {
                @Override
                public void onStart(String path) {
                    // A loading dialog is shown for every page request, including load-more.
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String path, int count, int pages, int currentPage, ArrayList<OneOSFile> fileList) {
                    // Page 0 means a full refresh, so old files and selections are dropped before
                    // the new batch.
                    if (currentPage == 0) {
                        mFileList.clear();
                        mSelectedList.clear();
                    }
                    // An empty batch leaves mPage and mPages unchanged, so load-more compares
                    // against the last page that returned files.
                    if (!EmptyUtils.isEmpty(fileList)) {
                        mFileList.addAll(fileList);
                        RecentGridViewActivity.this.mPage = currentPage;

                        RecentGridViewActivity.this.mPages = pages;
                    }
                    notifyRefreshComplete();
                }

                @Override
                public void onFailure(String path, int errorNo, String strMsg) {
                    // Connection refused or unknown host shows a blocking dialog that can only be
                    // closed with its button.
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {//请求被拒绝，弹窗提示
                        new LenovoDialog.Builder(RecentGridViewActivity.this)
                                .title(R.string.tips)
                                .content(R.string.request_connection_refused)
                                .neutral(R.string.know)
                                .setCancelable(false)
                                .setTouchCancelable(false)
                                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(LenovoDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {// 令牌过期
                        // After a token refresh the same page is requested again 2000 ms later,
                        // through mHandler so onDestroy can cancel it.
                        TokenManage.getInstance().refreshToken();//刷新令牌
                        //重新请求
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneFileList(page);
                            }
                        }, 2000);
                    } else {
                        // Other errors become a toast built from the error number and the server
                        // message.
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                    }
                    // Loading is ended even while a retry is pending.
                    notifyRefreshComplete();
                }
            });
            // The result comes back through the listener above, and the request carries the tag
            // from the launching intent.
            fileAPI.list(page, tag);
        }


    }
}
