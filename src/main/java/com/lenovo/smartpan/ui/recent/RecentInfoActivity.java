/*
 * Shows a paged four-column grid of recent files from the device for the "tag" given in the
 * launching intent, with pull-to-refresh, load-more and a multi-select mode that drives a bottom
 * manage panel. Each resume or refresh calls getOneOSFileList, which requests a page through
 * OneOSOperationFileAPI; onSuccess replaces or appends to mFileList, and notifyRefreshComplete
 * then stops the refresh widgets, sets the select panels and swaps in the empty layout. mFileList
 * and mSelectedList are the same instances handed to the adapter, so they are changed in place and
 * followed by notifyDataSetChanged. Selected files go to OneOSFileManage, whose completion
 * callback reloads the first page.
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
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileGridAdapter;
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

public class RecentInfoActivity extends BaseActivity {

    private static final String TAG = RecentInfoActivity.class.getSimpleName();
    /**
     * Built in initAdapter around mFileList and mSelectedList, so those lists must be cleared and
     * filled in place, never reassigned, or the grid would keep showing the old instances.
     */
    private OneOSFileGridAdapter mGridAdapter;

    /**
     * The list of OneOSFiles currently being displayed in the grid.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    /**
     * The list of selected OneOSFiles in Edit mode.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    private LoginSession mLoginSession = null;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private FileManagePanel mManagePanel;
    private TitleBackLayout mTitleLayout;

    /**
     * Read from the "tag" intent extra and passed to every list request; it stays null when the
     * activity starts without an intent.
     */
    private String tag;
    /**
     * mPage is the zero-based index of the last non-empty page loaded and mPages the server's page
     * count; load-more asks for mPage + 1 only while mPage < mPages - 1.
     */
    private int mPage = 0;
    private int mPages = 0;

    /**
     * Fixed type passed to the file opener, the manage panel and OneOSFileManage.
     */
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Holds the token-wait retries so onDestroy can cancel them all with one call.
     */
    private final Handler mHandler = new Handler();

    /**
     * File list OnItemClickListener: toggles selection in select mode, otherwise opens the file
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // The checkbox's current state is read as whether the file is already selected, so a
            // checked item is removed and an unchecked one added.
            if (mGridAdapter.isSelectMode) {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneOSFile oneOSFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneOSFile);
                } else {
                    mSelectedList.add(oneOSFile);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                FileUtils.openOneOSFile(mLoginSession, RecentInfoActivity.this, position, mFileList, mFileType);
            }
        }
    };

    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            // Outside select mode a long press enters it with this item pre-selected; inside it
            // toggles the item like a plain click, and in both cases the star items and count are
            // then refreshed.
            if (!mGridAdapter.isSelectMode) {
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneOSFile oneOSFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(oneOSFile);
                } else {
                    mSelectedList.add(oneOSFile);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            updateSelectView();
            return true;
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view1, int position) {
            if (view1.getId() == R.id.ibtn_select) {
                // The select button only starts a selection when not already in select mode,
                // replacing any earlier selection with this single file; showSelectedView also
                // turns the adapter's select mode on.
                if (!mGridAdapter.isSelectMode) {
                    mSelectedList.clear();
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                    updateSelectView();
                }
            }
        }
    };


    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, final ArrayList<?> selectedList, final FileManageAction action) {
            // With nothing selected only a toast is shown and no OneOSFileManage is created.
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                OneOSFileManage oneOSFileManage = new OneOSFileManage(RecentInfoActivity.this, mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isRefresh, String msg) {
                        // Every action except ATTR reloads page 0 on completion, which also clears
                        // the selection and leaves select mode.
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });

                // MORE and BACK only switch the panel between its extended and basic item sets;
                // every other action is carried out on the selected files.
                if (action.equals(FileManageAction.MORE)) {
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    oneOSFileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
                }
            }
        }


        @Override
        public void onDismiss() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_info);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the first page.
        autoPullToRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves select mode whenever the screen is paused; the index is ignored when exiting.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the title's select view and clears the selection, on a second press
        // leaves select mode, and only then finishes with RESULT_OK.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            super.onBackPressed();
        }
    }

    private void initView() {
        initTitleLayout();
        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // After a 300 ms delay the refresh drops select mode and reloads from page 0.
                baseHeaderView.postDelayed(new Runnable() {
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
            public void onLoad(BaseFooterView baseFooterView) {
                baseFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For example with mPages = 3: after page 1 the check 1 < 2 loads page 2;
                        // after page 2, 2 < 2 fails, so the footer stops and the "all loaded" tip
                        // shows.
                        if (mPage < mPages - 1) {
                            getOneOSFileList(mPage + 1);
                        } else {
                            showTipView(R.string.all_loaded, true);
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 300);
            }
        });

        mManagePanel = $(R.id.layout_operate_bottom_panel);

        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        // The title layout serves as the root view that OneOSFileManage receives in the manage
        // listener.
        mRootView = mTitleLayout;
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            tag = intent.getStringExtra("tag");
            mTitleLayout.setTitle(title);
        }

        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean select) {
                // The title's select-all toggle selects every loaded file or none.
                doAll(select);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void initAdapter() {
        mGridAdapter = new OneOSFileGridAdapter(this, mFileList, mSelectedList, mLoginSession);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView recyclerView = $(R.id.recycler_view);
        // Four items per row.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(mGridAdapter);
    }

    public OneOSFileGridAdapter getFileAdapter() {
        return mGridAdapter;
    }

    /**
     * Rebuilds the selection from scratch: with 12 loaded files, doAll(true) yields
     * updateCount(12, 12) and doAll(false) yields updateCount(12, 0).
     */
    public void doAll(boolean doAll) {
        mSelectedList.clear();
        if (doAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mGridAdapter.notifyDataSetChanged();
    }

    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Switches title, bottom panel and adapter select mode together but leaves mSelectedList
     * untouched; callers clear it when needed.
     */
    public void showSelectedView(boolean multiSelectMode) {
        if (multiSelectMode) {
            mTitleLayout.showSelectedView(multiSelectMode);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mGridAdapter.setSelectMode(multiSelectMode);
    }

    private void updateSelectView() {
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Waits 350 ms, then loads the first page on a separate Handler from mHandler.
     */
    protected void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(0);
            }
        }, 350);
    }

    /**
     * Stops both the header and the footer, since either one may have started the load, then
     * applies the select mode and shows the empty layout in place of the list when no files are
     * loaded.
     */
    private void notifyRefreshComplete(boolean isSelectMode) {
        dismissLoading();
        mGridAdapter.notifyDataSetChanged();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();

        showSelectAndOperatePanel(isSelectMode);
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Display or hide the bottom toolbar
     *
     * @param visible true to show the toolbar and enter select mode
     */
    private void showSelectAndOperatePanel(boolean visible) {
        // The two branches call the panel with different flag pairs; showSelectedView then updates
        // title, panel and adapter as well.
        if (visible) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
        showSelectedView(visible);
    }

    /**
     * Update toolbar parameters
     *
     * @param isSelectMore whether the panel shows the extended item set
     */
    private void updateSelectAndManagePanel(boolean isSelectMore) {
        // The listener is set again on each update, before the panel items are rebuilt from the
        // current selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isSelectMore, mSelectedList);
    }

    /**
     * Set whether to enter or exit multi-select mode
     *
     * @param multiMode true：Enter the multi-select mode and select the item at index
     *                  false：Exit multi-select mode
     */


    private void setMultiModel(boolean multiMode, int index) {

        // Returns at once when already in the requested mode, so the repeated exit calls from
        // onPause, refresh and loading are harmless.
        if (mGridAdapter.isSelectMode == multiMode) {
            return;
        }
        // Enter multiple selection
        if (multiMode) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setSelectMode(true);

            // Set the position of the currently selected file
            mSelectedList.add(mFileList.get(index));
            getFileAdapter().notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setSelectMode(false);
            // Update FileList
            getFileAdapter().notifyDataSetChanged();
        }
    }

    private void getOneOSFileList(int page) {
        // While the token needs refreshing, this retries the same page every 2 s until the screen
        // is destroyed, and sends no request in between.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
            return;
        }
        // The session is read again on each load so a session renewed by the token refresh is
        // used; with no session no request is sent and loading is not shown.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            return;
        }

        OneOSOperationFileAPI oneOSOperationFileAPI = new OneOSOperationFileAPI(mLoginSession, 100);
        oneOSOperationFileAPI.setOnRecentListListener(new OneOSOperationFileAPI.OnRecentListListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url, int count, int pages, int index, ArrayList<OneOSFile> oneOSFileList) {

                // Page 0 replaces the list and clears the selection; later pages append to it.
                if (index == 0) {
                    mFileList.clear();
                    mSelectedList.clear();
                }
                // An empty page changes neither mPage nor mPages, so load-more keeps the previous
                // bounds.
                if (!EmptyUtils.isEmpty(oneOSFileList)) {
                    mFileList.addAll(oneOSFileList);
                    mPage = index;
                    mPages = pages;
                }
                // Appending a later page keeps select mode and its count current; loading page 0
                // always leaves select mode.
                boolean isSelectMode = mGridAdapter.isSelectMode;
                if (index == 0) {
                    isSelectMode = false;
                }
                if (isSelectMode) {
                    mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
                }
                notifyRefreshComplete(isSelectMode);
            }

            @Override
            public void onFailure(String url, int errorNo, String msg) {
                // Connection refused or an unresolvable host shows a dialog whose confirm button
                // goes to the device screen.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    MiDialog.Builder builder = new MiDialog.Builder(RecentInfoActivity.this)
                            .title(R.string.tips)
                            .content(R.string.request_connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    gotoDeviceActivity(false);
                                }
                            });
                    builder.show();
                } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // The retry below goes through the token check at the top of this method, so
                    // it keeps waiting in 2 s steps while the refresh is still pending.
                    TokenManage.getInstance().refreshToken();
                    // Retry once the token has been refreshed
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, msg));
                }
                // Every failure ends loading and leaves select mode, even while a retry is
                // scheduled.
                notifyRefreshComplete(false);
            }
        });
        // The result arrives through the listener set above.
        oneOSOperationFileAPI.list(page, tag);
    }
}
