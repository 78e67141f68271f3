/*
 * Shows one folder of the device's file listing as a scrollable list, starting at the path passed
 * in the launching intent. onCreate builds the views and then calls getOneOsFileList, whose API
 * callbacks refill the shared mFileList, refresh the adapter and drive the loading, refresh and
 * empty-page state through refreshLoadingState and checkIsEmpty. Tapping a folder opens a new
 * instance of this screen for that folder, while tapping a ".torrent" file opens the torrent add
 * dialog. Pull-down refresh and pull-up load both reload the current path.
 */
package com.lenovo.smartpan.ui.main.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.adapter.OneOSFileListNormalAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDirAPI;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.TorrentUtils;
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

import java.util.ArrayList;

/**
 * 文件列表
 */
public class OneOSFileNormalListActivity extends BaseActivity {
    private static final String TAG = OneOSFileNormalListActivity.class.getSimpleName();

    private String mRootPath; // 当前路径列表的根路径
    /**
     * This same list instance is handed to the adapter in initDataView, so it is only cleared and
     * refilled in place, never reassigned, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();

    // 相关View
    private TitleBackLayout mTitleLayout; // 标题栏
    private EmptyLayout mEmptyLayout; // 空布局
    private PullRefreshLayout mPullRefreshLayout;
    private NormalFooterView mRefreshFooterView;
    private NormalHeaderView mRefreshHeaderView;
    private OneOSFileListNormalAdapter mListAdapter;
    /**
     * Path last listed; it starts as mRootPath and is replaced by the path reported in each
     * successful listing, and both refresh gestures reload it.
     */
    private String curPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_normal_list);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (getIntent() != null) {
            // The "path" extra is set when a folder row is tapped, so each nested folder gets its
            // own activity on the back stack.
            mRootPath = getIntent().getStringExtra("path");
        }
        if (mRootPath == null) {
            mRootPath = "public/";
        }
        curPath = mRootPath;
        Log.e(TAG, "mRootPath === " + mRootPath);
        // The views must exist before the first listing, because its callbacks use mListAdapter,
        // the refresh header and footer, and the empty layout.
        initViews();
        getOneOsFileList(curPath);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initRefreshLayout();
        initDataView();
    }

    private void initTitleLayout() {
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleLayout.addBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title is picked by exact string match on the root path, so "/sata/usbdisk/" gets the
        // USB title, while any other path, such as a subfolder opened from this screen, falls to
        // the public title.
        if ("/".equals(mRootPath)) {
            mTitleLayout.setTitle(R.string.item_type_private);
        } else if ("public/".equals(mRootPath)) {
            mTitleLayout.setTitle(R.string.item_type_public);
        } else if ("/sata/usbdisk/".equals(mRootPath)) {
            mTitleLayout.setTitle(R.string.item_tool_usb);
        } else {
            mTitleLayout.setTitle(R.string.item_type_public);
        }
    }

    private void initRefreshLayout() {
        mPullRefreshLayout = $(R.id.layout_recycler_view, 0);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
                // Each reload is posted 300 ms later on the header view, so the pull animation
                // shows before the request starts.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOneOsFileList(curPath);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        // Load-more does not ask for a further page: like pull-down refresh it reloads curPath,
        // and the result replaces the whole list.
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView footerView) {
                footerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getOneOsFileList(curPath);
                    }
                }, 300);
            }
        });
    }

    private void initEmptyLayout() {
        // The empty page starts hidden; only checkIsEmpty shows it, after a successful listing.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_no_torrent);
    }

    public void updateTitle(String title) {
        mTitleLayout.setTitle(title);
    }

    /**
     * 获取目录列表
     */
    private void getOneOsFileList(String path) {
        // Each call builds a new API object with its own listener, so a refresh does not reuse the
        // state of an earlier request.
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {

            @Override
            public void onStart(String rawGuid) {
                refreshLoadingState(0);
            }

            @Override
            public void onSuccess(String rawGuid, String path, int page, int pageSize, int count, ArrayList<OneOSFile> fileList) {
                // When fileList is null, curPath still moves to the reported path, but the old
                // entries and the empty-page state stay as they were.
                curPath = path;
                if (fileList != null) {
                    mFileList.clear();
                    mFileList.addAll(fileList);
                    mListAdapter.notifyDataSetChanged();
                    checkIsEmpty();
                }
                refreshLoadingState(1);
            }

            @Override
            public void onFailure(String rawGuid, int errorNo, String strMsg) {
                refreshLoadingState(-1);
                // A failure shows two toasts in a row: the generic load-fail text from
                // refreshLoadingState, then the message mapped from errorNo.
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        // The request asks for entries sorted by name in ascending order.
        api.setOrder(FileOrderType.NAME_ASC.toString());
        api.setDirType(false);
        api.list("bt");
    }

    private void initDataView() {
        RecyclerView recyclerView = $(R.id.recycler_view);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).colorResId(R.color.line_gray)
                .sizeResId(R.dimen.divider_height)
                .showLastDivider().build());
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));

        mListAdapter = new OneOSFileListNormalAdapter(this, mLoginSession, mFileList);
        recyclerView.setAdapter(mListAdapter);
        mListAdapter.notifyDataSetChanged();
        mListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null item shows the file-not-found toast. A regular file that does not end in
                // ".torrent" gets no reaction at all.
                OneOSFile oneOSFile = mListAdapter.getItem(position);
                if (oneOSFile != null) {
                    if (oneOSFile.isDirectory()) {
                        Intent intent = new Intent(OneOSFileNormalListActivity.this, OneOSFileNormalListActivity.class);
                        intent.putExtra("path", oneOSFile.getPath());
                        intent.putExtra("title", oneOSFile.getName());
                        startActivity(intent);
                    }else {
                        if (oneOSFile.getName().endsWith(".torrent")){
                            TorrentUtils.showAddDialog(OneOSFileNormalListActivity.this, mLoginSession, oneOSFile.getPath(), false, false);
                        }
                    }
                } else {
                    ToastHelper.showToast(R.string.file_not_found);
                }
            }
        });
    }

    private void refreshLoadingState(final int state) {
        // runOnUiThread lets the API callbacks call this from any thread; the view updates then
        // run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // State 0 shows a non-cancellable loading dialog; -1 (failure) and 1 (success)
                // both hide it and stop the header and the footer, since either gesture may have
                // started the reload. Any other value does nothing.
                switch (state) {
                    case -1:
                        dismissLoading();
                        mRefreshHeaderView.stopRefresh();
                        mRefreshFooterView.stopLoad();
                        ToastHelper.showToast(R.string.tips_load_fail);
                        break;
                    case 0:
                        showLoading(R.string.loading, false);
                        break;
                    case 1:
                        dismissLoading();
                        mRefreshHeaderView.stopRefresh();
                        mRefreshFooterView.stopLoad();
                        ToastHelper.showToast(R.string.tips_load_success);
                        break;
                }
            }
        });
    }

    /**
     * 目录列表为空， 出现空白页， 刷新布局不可用
     */
    private void checkIsEmpty() {
        // This runs only after a successful listing with a non-null list. When the list is empty,
        // hiding the pull-refresh layout also removes its pull gestures until the screen is opened
        // again.
        if (mFileList.isEmpty()) {
            Log.d(TAG, "=== 当前路径没有文件 ===" + curPath);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mPullRefreshLayout.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mPullRefreshLayout.setVisibility(View.VISIBLE);
        }
    }
}
