/*
 * Shows a paged list of recent files fetched from the device, and lets the user open one or select
 * several and run file actions on them from a bottom panel. getOneFileList requests one page with
 * the intent's tag. Its listener clears the lists on page 0 or appends to them, then
 * notifyRefreshComplete refreshes the adapter, the pull views and the empty layout. mFileList and
 * mSelectedList are handed to the adapter once and are only changed in place, each change followed
 * by notifyDataSetChanged. Select mode spans the adapter's isSelectMode flag, the title's select
 * view and the manage panel, which setMultiModel and showSelectedView switch together. After any
 * file action other than ATTR, the list is reloaded from page 0.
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
import com.lenovo.smartpan.model.adapter.OneFileListAdapter;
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

public class RecentListViewActivity extends BaseActivity{

    private static final String TAG = "RecentListViewActivity";
    //标题
    private TitleBackLayout mTitleLayout;
    //刷新布局
    private PullRefreshLayout mPullRefreshLayout;
    //刷新视图
    private NormalHeaderView mRefreshHeaderView;
    //加载视图
    private NormalFooterView mRefreshFooterView;
    //空布局
    private EmptyLayout mEmptyLayout;
    //管理面板
    private FileManagePanel mManagePanel;
    //文件列表Adpater
    private OneFileListAdapter mListAdapter;
    /**
     * Read from the launching intent's "tag" extra and sent with every page request. It stays null
     * when there is no intent.
     */
    private String tag;

    //所有文件列表
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    //所有选中文件列表
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    //登录Session
    private LoginSession mLoginSession = null;

    //当前页数
    private int mPage = 0;
    //总页数
    private int mPages = 0;
    //当前OneOSFile界面的文件类型
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Carries only the token-retry posts, so onDestroy can cancel them. The pull views and
     * autoPullToRefresh post their reloads elsewhere.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_info);
        // The session must be read before initView, because initAdapter builds the adapter with
        // it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
        // Page 0 starts with an empty file list and an empty selection.
        getOneFileList(0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen always drops select mode. The position argument is ignored when
        // switching off.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        // Drops pending retries of getOneFileList, so no request starts after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in three steps: first close the title's select view and clear the
        // selection, then leave the adapter's select mode, and only then finish with RESULT_OK.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (mListAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
        }
    }

    private void initView() {
        initTitleLayout();
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView head) { // 下拉刷新动作已完成,更新View即可
                head.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reloading page 0 replaces the whole list rather than adding to it.
                        getOneFileList(0);
                    }
                }, 350);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView foot) {
                foot.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with mPages 3, mPage 1 loads page 2, while mPage 2 reports all
                        // loaded. When nothing has loaded yet, mPages is 0, so the test fails and
                        // "all loaded" is shown.
                        if (mPage < mPages - 1) {
                            // Leaves select mode when nothing is selected before the next page is
                            // appended to the list.
                            setMultiModel(mListAdapter.isSelectMode && !mSelectedList.isEmpty(), 0);
                            getOneFileList(mPage + 1);
                        } else {
                            showTipView(R.string.all_loaded, true);
                            // Only this branch stops the footer directly. The other branch relies
                            // on notifyRefreshComplete.
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 350);
            }
        });
        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);

        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        // mRootView is later passed to OneOSFileManage as its root view.
        mRootView = mTitleLayout;
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            tag = intent.getStringExtra("tag");
            mTitleLayout.setTitle(title);
        }
        // Select-all and select-none come from the title bar. Dismissing clears the selection and
        // leaves select mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selectAll) {
                doAll(selectAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void initAdapter() {
        // The adapter receives the same list objects this activity mutates, so they must never be
        // reassigned.
        mListAdapter = new OneFileListAdapter(this, mLoginSession, mFileList, mSelectedList);
        mListAdapter.setOnItemClickListener(mFileItemClickListener);
        mListAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mListAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        RecyclerView recyclerView = $(R.id.recycler_view);
        // A grid with one span lays the files out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(mListAdapter);
    }

    public OneFileListAdapter getFileAdapter() {
        return mListAdapter;
    }

    /**
     * Select all copies only the files loaded so far, not files on pages that are not yet fetched.
     * The count is then refreshed as loaded versus selected.
     */
    public void doAll(boolean selectAll) {
        mSelectedList.clear();
        if (selectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mListAdapter.notifyDataSetChanged();
    }

    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // The checkbox's current state, not list membership, decides whether the file is added
            // or removed, so the adapter must keep the checkboxes in step with mSelectedList.
            if (mListAdapter.isSelectMode) {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneOSFile oneOSFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneOSFile);
                } else {
                    mSelectedList.add(oneOSFile);
                }

                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Opens the tapped file with the whole loaded list and the picture file type, so
                // the opener can see the neighbouring files.
                FileUtils.openOneOSFile(mLoginSession, RecentListViewActivity.this,
                        position, mFileList, mFileType);
            }
        }

    };

    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            // A long press outside select mode enters it with the pressed file selected. Inside
            // select mode it toggles the file the same way a tap does.
            if (!mListAdapter.isSelectMode) {
                setMultiModel(true, position);
            } else {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneOSFile oneOSFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneOSFile);
                } else {
                    mSelectedList.add(oneOSFile);
                }

                updateSelectPosition();
                mListAdapter.notifyDataSetChanged();
            }

            // Runs in both cases, so the star items and the count follow the new selection.
            updateSelectView();
            updateSelectAndManagePanel(false);
            return true;
        }

    };

    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            // The item's select button only acts outside select mode. It turns select mode on and
            // selects that one file.
            if (view.getId() == R.id.ibtn_select
                    && !mListAdapter.isSelectMode) {
                showSelectedView(true);
                mSelectedList.add(mFileList.get(position));
                updateSelectView();
            }
        }

    };

    /**
     * Refreshes the panel items before the title count, using the selection as it now stands.
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Switches the title, the panel and the adapter's flag together but leaves mSelectedList
     * untouched. Callers clear it themselves.
     */
    public void showSelectedView(boolean isShow) {
        if (isShow) {
            mTitleLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mListAdapter.setSelectMode(isShow);
    }

    private void updateSelectView() {
        // The star items are recomputed from the current selection every time it changes.
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, final ArrayList<?> mArrayList, final FileManageAction action) {
            // An empty or null selection only shows a tip. No manager is created.
            if (EmptyUtils.isEmpty(mArrayList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            final OneOSFileManage oneOSFileManage = new OneOSFileManage(RecentListViewActivity.this,
                    mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean success, String info) {
                    // Attribute views change nothing on the device, so every other action reloads
                    // the list from page 0 when it completes.
                    if (!action.equals(FileManageAction.ATTR)) {
                        // 操作完成后，刷新View
                        autoPullToRefresh();
                    }
                }
            });

            // MORE and BACK only switch the panel between its full and short item sets. All other
            // actions are run on the selected files.
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                oneOSFileManage.manage(mFileType, action, (ArrayList<OneOSFile>) mArrayList);
            }
        }

        @Override
        public void onDismiss() {
        }

    };

    /**
     * Posts on a new Handler tied to the calling thread's looper, not on mHandler, so onDestroy
     * does not cancel this reload.
     */
    protected void autoPullToRefresh() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneFileList(0);
            }
        }, 350);
    }

    /**
     * Called after both successes and failures. It stops the footer and header whichever one
     * started the load, and hides the empty layout only when files exist.
     */
    private void notifyRefreshComplete() {
        dismissLoading();
        mListAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        // A reload of page 0 clears the selection, so select mode ends after it. When later pages
        // load, a non-empty selection is kept.
        if (mSelectedList.isEmpty()) {
            showSelectAndOperatePanel(false);
        }
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Showing the panel also turns on the title select view and the adapter's select mode through
     * showSelectedView.
     */
    private void showSelectAndOperatePanel(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
        showSelectedView(show);
    }

    /**
     * The listener is set again on every call. isAllFile is true only for MORE.
     */
    private void updateSelectAndManagePanel(boolean isAllFile) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isAllFile, mSelectedList);
    }

    private void setMultiModel(boolean isMutiModel, int position) {
        // Asking for the current mode does nothing. Example: setMultiModel(false, 0) while not
        // selecting neither hides the panel nor refreshes the list.
        if (mListAdapter.isSelectMode == isMutiModel){ return; }

        if (isMutiModel) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mListAdapter.setSelectMode(isMutiModel);
            // position must be a valid index into mFileList. The file is added without a duplicate
            // check.
            mSelectedList.add(mFileList.get(position));
            getFileAdapter().notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mListAdapter.setSelectMode(isMutiModel);
            getFileAdapter().notifyDataSetChanged();
        }
    }

    //获取最近文件列表
    private void getOneFileList(final int page) {
        // While the token is being refreshed, the same page is asked again every 2 seconds until
        // it is no longer needed or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneFileList(page);
                }
            }, 2000);
        } else {
            // The session is read again on each attempt, so a retry after a token refresh uses the
            // current session. When it is null, the method returns without a request or any view
            // change.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mLoginSession == null){ return; }
            OneOSOperationFileAPI operationFileAPI = new OneOSOperationFileAPI(mLoginSession, 100);
            operationFileAPI.setOnRecentListListener(new OneOSOperationFileAPI.OnRecentListListener() {

                @Override
                public void onStart(String uri) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String url, int total, int pages, int page,
                                      ArrayList<OneOSFile> fileList) {
                    // Only page 0 resets the data. Later pages append, and the selection survives
                    // them.
                    if (page == 0) {
                        mFileList.clear();
                        mSelectedList.clear();
                    }
                    // An empty or null page leaves mPage and mPages as they were, so the footer's
                    // test keeps the previous counters.
                    if (!EmptyUtils.isEmpty(fileList)) {
                        mFileList.addAll(fileList);
                        mPage = page;
                        mPages = pages;
                    }

                    notifyRefreshComplete();
                }

                @Override
                public void onFailure(String url, final int code, String result) {
                    // When the device cannot be reached, a modal dialog is shown. It can only be
                    // closed with its button.
                    if (code == HttpErrorNo.ERR_CONNECT_REFUSED || code == HttpErrorNo.ERR_UNABLE_HOST) {
                        new LenovoDialog.Builder(RecentListViewActivity.this).title(R.string.tips)
                                .content(R.string.request_connection_refused).neutral(R.string.know).setCancelable(false)
                                .setTouchCancelable(false).onNeutral(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                    } else if (code == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        // Starts a token refresh and retries the same page 2 seconds later. The
                        // retry goes through the isNeedRefreshToken check again.
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneFileList(page);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, result));
                    }
                    // Runs for every failure, so the spinners stop even while a retry is pending.
                    notifyRefreshComplete();
                }

            });
            // The request is sent only after the listener is attached, so onStart and the result
            // reach the handlers above.
            operationFileAPI.list(page, tag);
        }
    }
}
