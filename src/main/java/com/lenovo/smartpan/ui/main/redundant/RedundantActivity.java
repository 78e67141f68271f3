/*
 * Finds groups of files that share an MD5 on the device, shows each group's copies and lets the
 * user pick and delete them. onResume calls getDuplicateList, which fetches the group list (md5
 * plus count), optionally scoped to the paths passed in the "files" extra. initData then resets
 * all state and calls getFileList, which asks for file details ten groups at a time. updateList
 * turns each page into display rows in mDupSections and builds six candidate selections, and
 * updateSelectedType copies the chosen one into mSelectedList. The adapter holds both lists by
 * reference, so every change to them shows after notifyDataSetChanged.
 */
package com.lenovo.smartpan.ui.main.redundant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.DuplicateAdapter;
import com.lenovo.smartpan.model.comp.OneOSFileTimeComparator;
import com.lenovo.smartpan.model.comp.OneOSNameComparator;
import com.lenovo.smartpan.model.comp.OneOSPathComparator;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDupInfoAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSRedundantListAPI;
import com.lenovo.smartpan.model.oneos.bean.DupInfo;
import com.lenovo.smartpan.model.oneos.bean.DupSection;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.RedundantInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.DuplicateStyleDialog;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pull-down refresh reloads the whole group list from the first page; pull-up load fetches the
 * next page of details.
 */
public class RedundantActivity extends BaseActivity implements
        BaseFooterView.OnLoadListener, BaseHeaderView.OnRefreshListener {

    private static final String TAG = "RedundantActivity";

    private TitleBackLayout mTitleBackLayout;
    private EmptyLayout mEmptyLayout;
    private TextView mTotalTv;
    private TextView mDeleteCountTv;
    private RelativeLayout mDeleteLayout;
    private BaseHeaderView mRefreshHeaderView;
    private BaseFooterView mRefreshFooterView;
    private RecyclerView recyclerView;

    private DuplicateAdapter mAdapter;
    private LoginSession mLoginSession;
    /**
     * Groups returned by the list request; replaced on each successful list, and paging slices it
     * by index.
     */
    private ArrayList<RedundantInfo> mDupList = new ArrayList<>(); // data for request
    /**
     * Selected file rows; the same instance is handed to the adapter, so clearing or refilling it
     * changes the check state shown.
     */
    private ArrayList<DupSection> mSelectedList = new ArrayList<>(); // select data from list
    /**
     * When non-empty, its paths scope both the group list request and each detail request; filled
     * only from the intent extra in onCreate.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>(); // file 来源列表，如果部分为空，默认全盘

    /**
     * Values 0 to 5 pick the name-longer, name-shorter, path-longer, path-shorter, time-earlier or
     * time-later list in updateSelectedType; any other value leaves the selection empty.
     */
    private int mSelectedType = 0; // smart select type, default 0
    /**
     * Index of the next page to fetch; set from the requested page only after a successful detail
     * response.
     */
    private int mCurPage = 0; // page loaded
    /**
     * Number of groups in mDupList; shadowed by a local of the same name in getFileList.
     */
    private int total = 0;
    /**
     * Sum of getTotal over all groups, shown with total in the header text.
     */
    private int totalFiles = 0;
    /**
     * True while a reload started by updateSelectedType runs, so that reload cannot trigger
     * another one; a normal reload sets it back to false.
     */
    private boolean needAutoLoad = false;

    /**
     * Flat rows shown by the adapter: for each group, one summary row, one row per file, then one
     * row labelled with the delete string.
     */
    private ArrayList<DupSection> mDupSections = new ArrayList<>();
    // lists for each smart select type
    private ArrayList<DupSection> mNameLongerList = new ArrayList<>();
    /**
     * Each candidate list gets, per group, every file except the one at one end of that list's
     * sort order, so a group of n files adds n - 1 sections.
     */
    private ArrayList<DupSection> mNameShorterList = new ArrayList<>();
    private ArrayList<DupSection> mPathLongerList = new ArrayList<>();
    private ArrayList<DupSection> mPathShorterList = new ArrayList<>();
    private ArrayList<DupSection> mTimeEarlierList = new ArrayList<>();
    private ArrayList<DupSection> mTimeLaterList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redundant);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        initAdapter();

        // The extra is read here while the first request waits for onResume, so the path scope is
        // already set when the first list request goes out.
        Intent intent = getIntent();
        if (null != intent) {
            @SuppressWarnings("unchecked")
            ArrayList<OneOSFile> files = (ArrayList<OneOSFile>) intent.getSerializableExtra("files");
            if(!EmptyUtils.isEmpty(files)){
                mFileList.clear();
                mFileList.addAll(files);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads from scratch and drops the current selection; when
        // isNeedRefreshToken is true the load is delayed by 2000 ms.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getDuplicateList(false);
                }
            }, 2000);
        } else {
            getDuplicateList(false);
        }
    }

    private void initViews() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.item_tool_duplicate);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setRightTxt(R.string.redundant_smart_select);
        mTitleBackLayout.setRightTxtColor(R.color.main_color);
        mTitleBackLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuplicateStyleDialog dialog = new DuplicateStyleDialog(RedundantActivity.this, mSelectedType);
                dialog.onItemOnClickListener(new DuplicateStyleDialog.onItemOnClickListener() {
                    @Override
                    public void onSelected(int type) {
                        mSelectedType = type;
                        updateSelectedType();
                    }
                });
                dialog.show();
            }
        });
        // mRootView is later passed to OneOSFileManage in getFileInfo.
        mRootView = mTitleBackLayout;

        // The total text and the empty layout start hidden; the first list response decides which
        // of them to show.
        mTotalTv = $(R.id.tv_total, View.GONE);
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_redun);
        mDeleteCountTv = $(R.id.tv_delete);
        mDeleteLayout = $(R.id.layout_delete);
        mDeleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty md5 makes deleteFiles take every selected file regardless of group.
                deleteFiles("");
            }
        });

        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(this);
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(this);

        // A null list shows the fixed "0MB" label before anything is selected.
        updateBottomView(null);
    }

    private void initAdapter() {
        // The adapter gets the same list instances that later code clears and refills, so it never
        // has to be handed new data.
        mAdapter = new DuplicateAdapter(this, mLoginSession, mDupSections, mSelectedList);
        recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                DupSection section = mAdapter.getItem(position);
                // Only rows whose isHeader is false toggle selection; other rows ignore taps.
                if (section != null && !section.isHeader) {
                    // header no on click item;
                    DupSection item = mAdapter.getItem(position);
                    CheckBox checkBox = view.findViewById(R.id.cb_select);
                    // The checkbox's state before the toggle decides between remove and add; it is
                    // then toggled to match, and the title count and delete size are recomputed
                    // from mSelectedList.
                    if(checkBox.isChecked()){
                        mSelectedList.remove(item);
                    }else{
                        mSelectedList.add(item);
                    }
                    checkBox.toggle();
                    mAdapter.notifyDataSetChanged();
                    updateTopView(mSelectedList.size());
                    updateBottomView(mSelectedList);
                }
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                DupSection item = mAdapter.getItem(position);
                if (item != null) {
                    if (item.isHeader) {
                        // On isHeader rows only the delete view acts, and it deletes just the
                        // selected files of that row's md5 group.
                        if (view.getId() == R.id.layout_delete) {
                            String md5 = item.md5;
                            deleteFiles(md5);
                        }
                    } else {
                        // On file rows only the into button acts, opening that file's attributes.
                        if (view.getId() == R.id.ibtn_into) {
                            getFileInfo(item.t);
                        }
                    }
                }
            }
        });
    }

    /**
     * Wraps one file in a list and runs the ATTR action as a PRIVATE file type; the completion
     * callback ignores its result.
     */
    private void getFileInfo(OneOSFile file) {
        OneOSFileManage fileManage = new OneOSFileManage(this, mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean success, String result) {

            }
        });
        ArrayList<OneOSFile> list = new ArrayList<>();
        list.add(file);
        fileManage.manage(OneOSFileType.PRIVATE, FileManageAction.ATTR, list);
    }

    @Override
    public void onRefresh(BaseHeaderView headerView) {
        // Both pull handlers wait 300 ms before they request; refresh always restarts from page 0
        // through getDuplicateList.
        headerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDuplicateList(false);
            }
        }, 300);
    }

    @Override
    public void onLoad(BaseFooterView footerView) {
        footerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fetches mCurPage, which the last successful detail response has already moved
                // past the page it loaded.
                getFileList(mCurPage);
            }
        }, 300);
    }

    /**
     * Stores the flag in the field before the request so updateSelectedType can read it once pages
     * arrive; the session is read again on each call, and with no session the activity finishes.
     */
    private void getDuplicateList(final boolean needAutoLoad) {
        this.needAutoLoad = needAutoLoad;

        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (null == mLoginSession) {
            finish();
            return;
        }

        OneOSRedundantListAPI mRedundantListAPI = new OneOSRedundantListAPI(mLoginSession);
        mRedundantListAPI.setOnListener(new OneOSRedundantListAPI.OnListListener() {
            @Override
            public void onStart(String path) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String path, ArrayList<RedundantInfo> list) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mRefreshFooterView.stopLoad();

                // The new group list replaces the old one; when empty, rows and selection are
                // cleared and the empty layout is shown, otherwise initData rebuilds everything.
                mDupList.clear();
                mDupList.addAll(list);
                if (EmptyUtils.isEmpty(mDupList)) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mTotalTv.setVisibility(View.GONE);
                    mDeleteLayout.setVisibility(View.GONE);
                    mDupSections.clear();
                    mSelectedList.clear();
                    mAdapter.notifyDataSetChanged();
                    updateTopView(0);
                    updateBottomView(null);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                    mTotalTv.setVisibility(View.VISIBLE);
                    mDeleteLayout.setVisibility(View.VISIBLE);
                    initData();
                }
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                mRefreshFooterView.stopLoad();
            }
        });

        // The path scope is only set when source files were passed in; otherwise the request
        // carries no paths.
        if (!EmptyUtils.isEmpty(mFileList)) {
            ArrayList<String> pathList = new ArrayList<>();
            for (int i = 0; i < mFileList.size(); i++) {
                pathList.add(mFileList.get(i).getPath());
            }
            mRedundantListAPI.setPath(pathList);
        }

        mRedundantListAPI.list();

    }

    /**
     * Resets paging, counts and all seven section lists before the first page is requested; groups
     * with counts 2 and 3 give total 2 and totalFiles 5.
     */
    private void initData() {
        mCurPage = 0;
        total = mDupList.size();
        totalFiles = 0;

        mDupSections.clear();
        mSelectedList.clear();
        mTimeEarlierList.clear();
        mTimeLaterList.clear();
        mNameLongerList.clear();
        mNameShorterList.clear();
        mPathLongerList.clear();
        mPathShorterList.clear();

        updateBottomView(null);

        // totalFiles = sum of every group's file count
        for (RedundantInfo info : mDupList) {
            totalFiles += info.getTotal();
        }
        mTotalTv.setText(String.format(getString(R.string.redundant_format_title), total, totalFiles));

        // get Duplicate file infos;
        getFileList(mCurPage);
    }

    /**
     * Slices mDupList by page: with 25 groups, page 1 covers 10 to 20, page 2 covers 20 to 30
     * clamped to 25, and page 3 starts at 30, which is not below 25, so it only shows the
     * all-loaded toast.
     */
    private void getFileList(final int page) {
        int fromIndex = page * 10;
        int toIndex = (page + 1) * 10;
        int total = this.total;
        if (fromIndex >= total) {
            ToastHelper.showToast(R.string.all_loaded);
            mRefreshFooterView.stopLoad();
        } else {
            if (toIndex > total) {
                toIndex = total;
            }
            ArrayList<String> list = new ArrayList<>();
            List<RedundantInfo> subList = mDupList.subList(fromIndex, toIndex);
            for (RedundantInfo file : subList) {
                list.add(file.getMd5());
            }
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            OneOSDupInfoAPI mDupInfoAPI = new OneOSDupInfoAPI(loginSession);
            mDupInfoAPI.setListener(new OneOSDupInfoAPI.OnListListener() {
                @Override
                public void onStart(String path) {

                }

                @Override
                public void onSuccess(String url, ArrayList<DupInfo> dupInfoList) {
                    mRefreshHeaderView.stopRefresh();
                    mRefreshFooterView.stopLoad();

                    // An empty reply still advances mCurPage, so the next load does not ask for
                    // the same page again.
                    if (!EmptyUtils.isEmpty(dupInfoList)) {
                        updateList(dupInfoList);
                    }
                    mCurPage = page + 1;
                }

                @Override
                public void onFailure(String path, int errorNo, String strMsg) {
                    mRefreshHeaderView.stopRefresh();
                    mRefreshFooterView.stopLoad();
                }
            });

            // The same path scope is resent with the md5s of this page.
            ArrayList<String> strings = new ArrayList<>();
            if (!EmptyUtils.isEmpty(mFileList)) {
                for (OneOSFile file : mFileList) {
                    strings.add(file.getPath());
                }
            }

            mDupInfoAPI.list(list, strings);
        }
    }

    /**
     * Appends to mDupSections and the candidate lists without clearing them, so pages accumulate;
     * a group with fewer than two files adds nothing.
     */
    private void updateList(ArrayList<DupInfo> dupInfoList) {

        for (DupInfo dupInfo : dupInfoList) {
            // every 'DupSection' is dup's info lists.
            ArrayList<OneOSFile> files = dupInfo.getFiles();
            if (EmptyUtils.isEmpty(files) || files.size() <=1) {
                continue;
            }

            // The summary row uses the first file of the group as its sample and the group's file
            // count.
            DupSection dupSection = new DupSection(false, "", dupInfo.getMd5());
            OneOSFile dupFile = files.get(0);
            dupSection.setFile(dupFile);
            dupSection.setFileCount(files.size());
            mDupSections.add(dupSection);
            for (OneOSFile file : files) {
                DupSection section = new DupSection(file, dupInfo.getMd5());
                mDupSections.add(section);
            }
            // footer
            String delete = getString(R.string.delete);
            mDupSections.add(new DupSection(true, delete, dupInfo.getMd5()));

            // 最早
            Collections.sort(files, new OneOSFileTimeComparator());
            // For three files a, b, c in comparator order, the earlier list gets b and c (index 0
            // kept) and the later list gets a and b (last index kept).
            for (int i = 0; i < files.size(); i++) {
                OneOSFile file = files.get(i);
                DupSection section = new DupSection(file, dupInfo.getMd5());
                if(i > 0){
                    mTimeEarlierList.add(section);
                }
                //最新
                if(i <files.size()-1){
                    mTimeLaterList.add(section);
                }
            }

            // name length -- 重复文件列表内的其他文件以名称长短而定，选中列表的子集
            Collections.sort(files, new OneOSNameComparator());
            for (int i = 0; i < files.size(); i++) {
                OneOSFile file = files.get(i);
                DupSection section = new DupSection(file, dupInfo.getMd5());
                // longer name, select files shortest name
                if(i > 0){
                    mNameShorterList.add(section);
                }
                // shorter name, select files longest name
                if(i <files.size()-1){
                    mNameLongerList.add(section);
                }
            }

            // path length -- 路径最长的话则替换成路径最短的
            Collections.sort(files, new OneOSPathComparator());
            for (int i = 0; i < files.size(); i++) {
                OneOSFile file = files.get(i);
                DupSection section = new DupSection(file, dupInfo.getMd5());
                // shorter path, select files shorter files path list
                if(i > 0){
                    mPathShorterList.add(section);
                }
                // longer path, select files longer files path list
                if(i <files.size()-1){
                    mPathLongerList.add(section);
                }
            }
        }
        // After each page, the selection is rebuilt from the chosen candidate list, so rows picked
        // by hand are lost.
        updateSelectedType();
    }

    /**
     * Returns early with no groups, leaving the title and the delete size untouched.
     */
    private void updateSelectedType() {
        mSelectedList.clear();

        if (EmptyUtils.isEmpty(mDupList)) {
            return;
        }
        if (mSelectedType == 0) {
            mSelectedList.addAll(mNameLongerList);
        } else if (mSelectedType == 1) {
            mSelectedList.addAll(mNameShorterList);
        } else if (mSelectedType == 2) {
            mSelectedList.addAll(mPathLongerList);
        } else if (mSelectedType == 3) {
            mSelectedList.addAll(mPathShorterList);
        } else if (mSelectedType == 4) {
            mSelectedList.addAll(mTimeEarlierList);
        } else if (mSelectedType == 5) {
            mSelectedList.addAll(mTimeLaterList);
        }
        updateTopView(mSelectedList.size());
        updateBottomView(mSelectedList);

        mAdapter.notifyDataSetChanged();

        // reload once automatically when nothing could be selected
        if (mLoginSession != null && mLoginSession.getDeviceInfo() != null) {
            int verno = Integer.parseInt(mLoginSession.getDeviceInfo().getVerno());
            if (verno < 5020106) {// 不支持该功能的返回
                return;
            }

            if (!EmptyUtils.isEmpty(mDupList) && EmptyUtils.isEmpty(mSelectedList) && !needAutoLoad) {
                getDuplicateList(true);
            }
        }
    }

    private void updateTopView(int curSize) {
        // Replaces the title text with the selected count.
        mTitleBackLayout.setTitle(String.format(getString(R.string.panel_selected_item), String.valueOf(curSize)));
    }

    /**
     * Sums the sizes of the given sections whose isEnableHeaderControl is false and shows them
     * through Utils.formatSize; null skips the sum.
     */
    private void updateBottomView(ArrayList<DupSection> mSelectedList) {
        if (mSelectedList == null) {
            mDeleteCountTv.setText(String.format(getString(R.string.delete_format_selected), "0MB"));
        } else {
            long selectedSize = 0;
            for (DupSection section : mSelectedList) {
                // 去掉header的空文件
                if (!section.isEnableHeaderControl) {
                    selectedSize += section.getFile().getSize();
                }
            }

            String size = Utils.formatSize(selectedSize);
            mDeleteCountTv.setText(String.format(getString(R.string.delete_format_selected), size));
        }

    }

    // md5 delete current item by md5
    private void deleteFiles(String md5) {
        // Without a selection only a toast appears; with an md5, only selected files carrying that
        // md5 are kept, and if none remain the same toast appears.
        if (EmptyUtils.isEmpty(mSelectedList)) {
            ToastHelper.showToast(R.string.tip_select_delete_file);
        } else {
            ArrayList<OneOSFile> list = new ArrayList<>();
            // 先分组设置列表
            for (DupSection section : mSelectedList) {
                OneOSFile file = section.t;
                // The filter compares with the file's own md5, not the section's.
                if (!EmptyUtils.isEmpty(md5) && !(md5.equals(file.getMd5()))) {
                    // not equals md5 current
                    continue;
                }
                list.add(file);
            }
            if (EmptyUtils.isEmpty(list)) {
                ToastHelper.showToast(R.string.tip_select_delete_file);
                return;
            }

            OneOSFileManageAPI mFileManageAPI = new OneOSFileManageAPI(mLoginSession);
            mFileManageAPI.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
                @Override
                public void onStart(String fromPath, FileManageAction action) {
                    showLoading(R.string.deleting_file, true);
                }

                @Override
                public void onSuccess(String fromPath, FileManageAction action, String result) {
                    // After success it waits 2000 ms, reloads the whole list (which also clears
                    // the selection), and only then hides the loading view and shows the toast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getDuplicateList(false);

                            dismissLoading();
                            ToastHelper.showToast(R.string.delete_file_success);
                        }
                    }, 2000);
                }

                @Override
                public void onFailure(String fromPath, FileManageAction action, int errorNo, String strMsg) {
                    dismissLoading();
                    // The failure toast text comes from HttpErrorNo.getDeviceMsg, built from the
                    // error number and message.
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            });

            mFileManageAPI.delete(list, false);
        }
    }

}
