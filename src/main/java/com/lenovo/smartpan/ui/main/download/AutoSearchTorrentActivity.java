/*
 * Lists torrent files for the user to pick from. It first scans the phone for .torrent files. When
 * the isSearchServer extra is true (the default), it then fetches the device's BT file list page
 * by page and appends it below the local entries. Both sources become TorrentSection rows in the
 * shared mTorrentList behind the adapter, with one header row per source only in server mode.
 * Every load, including pull-to-refresh and load-more, restarts from the local scan, and tapping a
 * file row hands its path and local flag to TorrentUtils.showAddDialog.
 */
package com.lenovo.smartpan.ui.main.download;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.TorrentListAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.qbt.TorrentFile;
import com.lenovo.smartpan.model.oneos.qbt.TorrentSection;
import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.phone.LocalSortTask;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.TorrentUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 自动搜寻种子文件界面
 */
public class AutoSearchTorrentActivity extends BaseActivity {
    private static String TAG = AutoSearchTorrentActivity.class.getSimpleName();

    /**
     * 刷新Layout
     */
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    /**
     * 空布局
     */
    private EmptyLayout mEmptyLayout;
    /**
     * RecyclerAdapter
     */
    private TorrentListAdapter mTorrentAdapter;

    /**
     * Collects server results across pages; it is cleared only when page 0 arrives, so later pages
     * are appended to it.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    /**
     * Holds the latest local scan result, replaced whenever a scan returns a non-null list.
     */
    private ArrayList<LocalFile> mLocalList = new ArrayList<LocalFile>();
    /**
     * Rows shown by the adapter, with the local section first and then the server section; the
     * adapter is built on this same list, so it is changed in place and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<TorrentSection> mTorrentList = new ArrayList<TorrentSection>();

    /**
     * Read from the intent in onCreate; besides deciding whether the server is queried, it picks
     * the title and whether section headers are added.
     */
    private boolean isSearchServer = true;//是否搜寻网盘，默认话搜寻网盘

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_search_torrent);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (getIntent() != null) {
            isSearchServer = getIntent().getBooleanExtra("isSearchServer", true);
        }
        initViews();
        // The server fetch is started from the local scan's completion callback, not here, which
        // keeps local rows ahead of server rows.
        getLocalTorrents();//先查找本地的，再去获取服务端的
    }

    private void initViews() {
        initTitle();
        initEmptyLayout();
        initRefreshLayout();
        initDataView();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TitleBackLayout layout = $(R.id.layout_title);
        if (isSearchServer) {
            layout.setTitle(R.string.tv_auto_add_task);
        } else {
            layout.setTitle(R.string.tv_local_device);
        }
        layout.setOnClickBack(this);
    }

    /**
     * 初始化空布局
     */
    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty);
        mEmptyLayout.setEmptyImage(R.drawable.empty_doc);
        mEmptyLayout.setEmptyContent(R.string.txt_no_torrent);
    }

    /**
     * 初始化刷新layout
     */
    private void initRefreshLayout() {
        mPullRefreshLayout = $(R.id.layout_recycler_view, 0);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        // Both pull-down and pull-up rerun the whole search after 300 ms instead of loading a next
        // page; the indicators are stopped later in refreshLoadingState.
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLocalTorrents();
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLocalTorrents();
                    }
                }, 300);
            }
        });
    }

    /**
     * 初始化数据展示区域
     */
    private void initDataView() {
        mPullRefreshLayout = $(R.id.layout_recycler_view);
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        //分隔线
        RecyclerView.ItemDecoration divider = new HorizontalDividerItemDecoration
                .Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.divider_height)
                .showLastDivider()
                .build();
        recyclerView.addItemDecoration(divider);
        //布局管理器
        RecyclerView.LayoutManager layoutManager = new RecyclerLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //Adapter
        mTorrentAdapter = new TorrentListAdapter(this, mTorrentList);
        recyclerView.setAdapter(mTorrentAdapter);
        mTorrentAdapter.notifyDataSetChanged();

        mTorrentAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                TorrentSection section = mTorrentAdapter.getItem(position);
                // Header rows carry a title rather than a file, so section.t is read only for file
                // rows.
                if (section == null || section.isHeader) {
                    return;
                }
                TorrentUtils.showAddDialog(AutoSearchTorrentActivity.this, mLoginSession, section.t.getFilePath(), section.t.isLocal(),false);
            }
        });

    }

    /**
     * 从服务器获取种子文件列表
     */
    private void getTorrentsFromServer(final int page) {
        // Fetches one page of BT files; onSuccess chains the next page itself, so a single call
        // with page 0 pulls the whole list before anything is shown.
        OneOSListDBAPI dbapi = new OneOSListDBAPI(mLoginSession, OneOSFileType.BT);
        dbapi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String task) {

            }

            @Override
            public void onSuccess(String task, OneOSFileType type, int fileCount,
                                  int pageCount, int curPage, ArrayList<OneOSFile> fileList) {
                Log.e(TAG, "page === " + curPage);
                Log.e(TAG, "pages === " + pageCount);
                if (fileList != null) {
                    if (curPage == 0) {
                        mFileList.clear();
                    }
                    mFileList.addAll(fileList);
                }
                // Pages are zero-based: with pageCount 3, pages 0, 1 and 2 are requested, and on
                // page 2 the test 2 < 2 fails and the list is shown; a pageCount of 0 shows
                // whatever has been collected right after page 0.
                if (curPage < pageCount - 1) {
                    getTorrentsFromServer(curPage + 1);
                } else {
                    setServerData();
                }
            }

            @Override
            public void onFailure(String task, int errorNo, String strMsg) {
                // A failure on any page ends the loading state and leaves earlier pages unshown.
                refreshLoadingState(-1);
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        // Area codes 0, 1 and 3 are passed as they stand to the list request.
        ArrayList<Integer> areaList = new ArrayList<Integer>();
        areaList.add(0);
        areaList.add(1);
        areaList.add(3);
        dbapi.setAreaList(areaList);
        dbapi.list(page);
    }

    /**
     * 从本地搜寻种子文件列表
     */
    private void getLocalTorrents() {
        new LocalSortTask(this, LocalFileType.TORRENT, ".torrent", new LocalSortTask.onLocalSortListener() {
            @Override
            public void onStart(LocalFileType type) {
                // Shows the search dialog before scanning; it stays up until
                // refreshLoadingState(1) or (-1) is called.
                refreshLoadingState(0);
            }

            @Override
            public void onComplete(LocalFileType type, List<LocalFile> localFileList, List<String> hiddenList) {
                // A null result leaves both lists as they were; only a non-null scan resets the
                // displayed rows.
                if (localFileList != null) {
                    mLocalList.clear();
                    mTorrentList.clear();
                    mLocalList.addAll(localFileList);
                    setLocalData();
                }
                if (isSearchServer) {//只有在搜寻网盘任务的时候才先搜本地种子后搜网盘种子
                    getTorrentsFromServer(0);
                } else {
                    // In local-only mode the loading state ends here, since no server callback
                    // will follow.
                    refreshLoadingState(1);
                }
            }
        }).execute(0);
    }

    /**
     * 设置本地种子文件
     */
    private void setLocalData() {
        // With no local files, no header is added; the adapter is still notified so the cleared
        // list and the empty layout are shown.
        if (mLocalList.isEmpty()) {
            mTorrentAdapter.notifyDataSetChanged();
            checkIsEmpty();
            return;
        }
        if (isSearchServer) { //只有搜服务端才需要添加此标题，否则直接就是本地列表
            TorrentSection header = new TorrentSection(1, true, getString(R.string.txt_local_bt_file));
            mTorrentList.add(header);
        }
        // Each local file becomes a row marked local (true); its size comes from file.length() and
        // its date is divided by 1000 before formatting.
        for (LocalFile bean : mLocalList) {
            File file = bean.getFile();
            String name = file.getName();
            String path = file.getPath();
            String size = Utils.formatSize(file.length());
            String last = FileUtils.fmtTimeByZone(bean.getDate() / 1000);
            TorrentFile bean2 = new TorrentFile(name, path, size, last, true);
            mTorrentList.add(new TorrentSection(bean2));
        }
        mTorrentAdapter.notifyDataSetChanged();
        checkIsEmpty();
    }

    /**
     * 设置服务端种子文件
     */
    private void setServerData() {
        // An empty server result still ends the loading as a success and leaves the local rows on
        // screen.
        if (mFileList.isEmpty()) {
            mTorrentAdapter.notifyDataSetChanged();
            checkIsEmpty();
            refreshLoadingState(1);
            return;
        }
        // Server rows are appended after the local rows already in mTorrentList, so local files
        // stay on top.
        TorrentSection header = new TorrentSection(1, true, getString(R.string.txt_device_bt_file));
        mTorrentList.add(header);
        for (OneOSFile bean : mFileList) {
            String name = bean.getName();
            String path = bean.getPath();
            String size = bean.getFmtSize();
            String last = bean.getFmtTime();
            TorrentFile bean2 = new TorrentFile(name, path, size, last, false);
            mTorrentList.add(new TorrentSection(bean2));
        }

        mTorrentAdapter.notifyDataSetChanged();
        checkIsEmpty();
        refreshLoadingState(1);
    }

    /**
     * Shows either the empty layout or the list. Header rows count as entries, so a list holding
     * only a header is not treated as empty.
     */
    private void checkIsEmpty() {
        if (mTorrentList.isEmpty()) {
            Log.e(TAG, "未搜索到种子文件");
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread so it can be called from the scan and network callbacks. State 0 shows
     * the search dialog; 1 and -1 both dismiss it and stop both refresh indicators, differing only
     * in the toast; any other value does nothing.
     */
    private void refreshLoadingState(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0://刷新中
                        showLoading(R.string.tips_search_bt, false);
                        break;
                    case 1://刷新成功
                        dismissLoading();
                        mRefreshHeaderView.stopRefresh();
                        mRefreshFooterView.stopLoad();
                        ToastHelper.showToast(R.string.tips_search_bt_success);
                        break;
                    case -1://刷新失败
                        dismissLoading();
                        mRefreshHeaderView.stopRefresh();
                        mRefreshFooterView.stopLoad();
                        ToastHelper.showToast(R.string.tips_search_bt_fail);
                        break;
                }
            }
        });
    }
}
