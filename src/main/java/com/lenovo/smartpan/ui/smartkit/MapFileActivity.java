/*
 * Shows the picture files that fall inside a map rectangle passed in the launching Intent, fetched
 * page by page through OneOSListAddrAPI and laid out in a four-column grid under date headers.
 * getAddrList starts a request; its onSuccess resets the shared lists when page 0 arrives and then
 * calls notifyRefreshComplete, which turns each SmartFile into an OneOSFile and appends header and
 * item rows to mDataList for the adapter. Selection is kept in two places that have to stay in
 * step: mSelectedList for the whole screen and each header row's mSelectedFileList, and the click
 * handlers, doAll, doHeaderAll and updateHeader change both. Pulling down reloads page 0, pulling
 * up asks for the next page, and file actions from the bottom panel reload the list after a delay.
 */
package com.lenovo.smartpan.ui.smartkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.OneOSMapFileAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.smartkit.OneOSListAddrAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.MapFileSection;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.SectionHeader;
import com.lenovo.smartpan.model.oneos.bean.SmartFile;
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

public class MapFileActivity extends BaseActivity {

    private static final String TAG = MapFileActivity.class.getSimpleName();

    private TitleBackLayout mTitleBackLayout;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private RecyclerView mRecyclerView;
    private OneOSMapFileAdapter mGridAdapter;
    private FileManagePanel mManagePanel;
    private EmptyLayout mEmptyLayout;

    /**
     * Session used to list, open and manage files on the device.
     */
    private LoginSession mLoginSession;

    /**
     * Zero-based index of the last page loaded, as reported by the server rather than as
     * requested.
     */
    private int mPage = 0;
    /**
     * Total page count from the last successful response; the footer listener compares mPage
     * against it.
     */
    private int mPages = 0;
    /**
     * Set on every item click and used to scroll back after a reload, but only when
     * isSelectionLastPosition has been set by opening a file or running a panel action.
     */
    protected int mLastClickPosition = 0;
    protected int mLastClickItem2Top = 0;
    protected boolean isSelectionLastPosition = false;

    /**
     * Southwest and northeast corners of the map area, read once from the Intent (0.0 when an
     * extra is missing) and sent with every page request.
     */
    private double swLng;
    private double swLat;
    private double neLng;
    private double neLat;

    private OneOSFileType mFileType = OneOSFileType.ADDRESS;
    /**
     * Raw result of the most recent page only; it is replaced on each success so
     * notifyRefreshComplete converts just the new files.
     */
    private ArrayList<SmartFile> mAddrList = new ArrayList<>();
    /**
     * Rows the adapter draws: header sections and single-file rows interleaved. It is handed to
     * the adapter at construction, and every change here is followed by notifyDataSetChanged.
     */
    private ArrayList<MapFileSection> mDataList = new ArrayList<>();
    /**
     * Flat list of every loaded file in load order; it gives the total for the selection count and
     * is the list passed when opening a file.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    /**
     * One entry per date label; its start index is the header row's position in mDataList. Lookups
     * use indexOf, so matching depends on SectionHeader's equals.
     */
    private ArrayList<SectionHeader> sectionHeaders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_file);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
        initEmptyLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loads only when nothing is loaded yet, so coming back from a file viewer keeps the list
        // and scroll state; a zero-file result makes every resume ask again.
        if (EmptyUtils.isEmpty(mFileList)) {
            getAddrList(0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the title bar's select view and drops all selections, then leaves
        // select mode, and only then closes the screen.
        if (mTitleBackLayout.isSelectView()) {
            mTitleBackLayout.showSelectedView(false, true);
            mSelectedList.clear();
            doAllHeader(false);
            return;
        }
        if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
            return;
        }

        finish();
    }

    private void initView() {
        mTitleBackLayout = $(R.id.layout_title);
        // The title bar also serves as the root view later handed to OneOSFileManage.
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setTitle(R.string.text_pic_title_address);
        mTitleBackLayout.setOnClickBack(this);

        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                doAll(isSelectAll);
            }

            @Override
            public void onDismiss() {
                // Dismissing clears every selection before leaving select mode, so no stale ticks
                // remain.
                doAll(false);
                showSelectedView(false);
            }
        });

        Intent intentMap=getIntent();
        if (intentMap!=null) {
            swLng=intentMap.getDoubleExtra("swLng",0.0d);
            swLat=intentMap.getDoubleExtra("swLat",0.0d);
            neLng=intentMap.getDoubleExtra("neLng",0.0d);
            neLat=intentMap.getDoubleExtra("neLat",0.0d);
        }

        mPullRefreshLayout = $(R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(mHeaderRefreshListener);
        mRefreshFooterView = $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(mFooterRefreshListener);
        mManagePanel = $(R.id.layout_operate_bottom_panel);

        initAdapter();
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
    }

    private void getAddrList(int pageIndex) {
        OneOSListAddrAPI listAddrAPI = new OneOSListAddrAPI(mLoginSession);
        listAddrAPI.setOnListListener(new OneOSListAddrAPI.OnListAddrListener() {
            @Override
            public void onStart(String devId) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String devId, int sum, int pageIndex, int pageNum, ArrayList<SmartFile> files) {
                dismissLoading();
                // Paging state follows the server's values, so the footer's end check uses what
                // was actually returned.
                mPage = pageIndex;
                mPages = pageNum;
                // Page 0 replaces everything; later pages only append, and the section headers
                // carry over so new files can join an existing date group.
                if (mPage == 0) {
                    mDataList.clear();
                    mFileList.clear();
                    mSelectedList.clear();
                    sectionHeaders.clear();
                }

                mAddrList.clear();
                mAddrList.addAll(files);

                // Totals grow with each page, so the visible selection count has to be refreshed
                // while selecting.
                if (mGridAdapter.isSelectMode) {
                    mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String devId, int errorNo, String strMsg) {
                dismissLoading();
                // Both indicators are stopped because the failing request may have come from
                // either gesture; the loaded lists stay unchanged.
                mRefreshHeaderView.stopRefresh();
                mRefreshFooterView.stopLoad();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        listAddrAPI.setAddr(swLng, swLat, neLng, neLat);
        listAddrAPI.listFile(pageIndex);
    }

    private void initAdapter() {
        mGridAdapter = new OneOSMapFileAdapter(this, mLoginSession, mDataList, mSelectedList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mRecyclerView = $(R.id.recycler_view);
        // Four columns per row; how header rows span them is left to the adapter.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mRecyclerView.setAdapter(mGridAdapter);
    }

    /**
     * Converts mAddrList into rows, refreshes the grid, restores the scroll position if asked,
     * ends both refresh gestures and toggles the empty view.
     */
    private void notifyRefreshComplete(boolean isSuccess) {
        dismissLoading();
        String timeFormat = getResources().getString(R.string.fmt_time_line);
        String timeLine;

        for (SmartFile map : mAddrList) {
            // Create time is in seconds; multiplying by 1000L turns it into milliseconds and makes
            // the product a long, so it cannot overflow int.
            timeLine = FileUtils.formatTime(map.getCreateTime() * 1000L, timeFormat);
            OneOSFile file = new OneOSFile();
            file.setPath(map.getPath());
            // The display name is the last path segment, e.g. "/photos/trip/a.jpg" gives "a.jpg".
            String[] pathStrs = map.getPath().split("/");
            file.setName(pathStrs[pathStrs.length - 1]);
            file.setFid(map.getFid());
            file.setCttime(map.getCreateTime());
            file.setType("pic");
            // Size is set only when positive, leaving the OneOSFile default otherwise.
            if (map.getSize() > 0) {
                file.setSize(map.getSize());
            }

            mFileList.add(file);
            // A header row is added only for the first file with a given date label, and its
            // location fields come from that file. Later files with the same label join that
            // header's list, but their own rows are still appended at the end. For dates A, B, A
            // the rows are [header A, f1, header B, f2, f3], with f3 counted under header A.
            SectionHeader sectionHeader = new SectionHeader(timeLine);
            int k = sectionHeaders.indexOf(sectionHeader);
            if (k == -1) {
                MapFileSection mapFileSection = new MapFileSection(timeLine,map.getProvince(),map.getCity(),map.getDistrict());
                mapFileSection.mFileList.add(file);
                mDataList.add(mapFileSection);
                // Recorded after the add, so size minus one is the header row's own index.
                sectionHeader.setStartIndex(mDataList.size() - 1);
                sectionHeaders.add(sectionHeader);
            } else {
                int position = sectionHeaders.get(k).getStartIndex();
                mDataList.get(position).mFileList.add(file);
            }

            // Every file also gets its own grid row right after any header created for it.
            mDataList.add(new MapFileSection(file));
        }

        mGridAdapter.notifyDataSetChanged();

        // Scrolls back to the row clicked before opening a file or running an action, then clears
        // the flag so ordinary refreshes keep their position.
        if (isSelectionLastPosition) {
            mRecyclerView.scrollToPosition(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();

        // Uses the total of all pages, not just this page, to decide whether the empty view is
        // shown.
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the title bar and bottom panel together, then tells the adapter so the row check
     * boxes show or hide.
     */
    private void showSelectedView(boolean isShow) {
        if (isShow) {
            mTitleBackLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mTitleBackLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mGridAdapter.setSelectMode(isShow);
    }

    /**
     * Resets the panel to its first set of actions and refreshes the "selected of total" count.
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        // Updates the panel's star-related items for the current selection.
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * @param isShowSelectManage true 显示选择状态，false 显示正常状态
     */
    private void showSelectAndOperatePanel(boolean isShowSelectManage) {
        showSelectedView(isShowSelectManage);
        if (isShowSelectManage) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
    }

    private void updateSelectAndManagePanel(boolean isMore) {
        // The listener is set again before every item update, so the panel always reports back to
        // mFileManageListener.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /**
     * Returns false and does nothing if the adapter is already in the requested mode. Entering
     * selects the file at position, so position has to be a file row; leaving only changes the
     * display and keeps mSelectedList.
     */
    private boolean setMultiModel(boolean isMulti, int position) {
        if (mGridAdapter.isSelectMode == isMulti) {
            return false;
        } else {
            if (isMulti) {
                mSelectedList.add(mDataList.get(position).t);
                updateSelectAndManagePanel(false);
                showSelectAndOperatePanel(true);
                mGridAdapter.setSelectMode(true);
                mGridAdapter.notifyDataSetChanged();
            } else {
                showSelectAndOperatePanel(false);
                mGridAdapter.setSelectMode(false);
                mGridAdapter.notifyDataSetChanged();
            }
            return true;
        }
    }

    /**
     * 选择所有或取消全选
     *
     * @param isSelect true 选择所有，false 全部取消
     */
    private void doAll(boolean isSelect) {
        // Both selection stores are emptied first so that selecting all never adds the same file
        // twice.
        mSelectedList.clear();

        for (MapFileSection section : mDataList) {
            if (section.isHeader) {
                section.mSelectedFileList.clear();
            }
        }

        if (isSelect) {
            // Select all copies every loaded file, and each header copies its own file list,
            // keeping the screen count and the header ticks consistent.
            mSelectedList.addAll(mFileList);
            for (MapFileSection section : mDataList) {
                if (section.isHeader) {
                    section.mSelectedFileList.addAll(section.mFileList);
                }
            }
        }

        mTitleBackLayout.updateCount(mFileList.size(), mSelectedList.size());
        mGridAdapter.notifyDataSetChanged();
    }

    protected void autoPullToRefresh() {
        // Reloads page 0 one second later, after a file action has completed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getAddrList(0);
            }
        }, 1000);
    }

    /**
     * Adds or removes the file in the selected list of the first header whose file list contains
     * it; it relies on OneOSFile equality through contains and remove.
     */
    private void updateHeader(MapFileSection section, boolean isSelected) {
        OneOSFile file = section.t;
        int k = 0;
        // Finds the header row whose file list holds this file and updates that header's
        // selected list. The item's own row is never a header, so it never matches.
        while (k < mDataList.size()) {
            if (mDataList.get(k).isHeader && mDataList.get(k).mFileList.contains(file)) {
                if (isSelected) {
                    mDataList.get(k).mSelectedFileList.add(file);
                } else {
                    mDataList.get(k).mSelectedFileList.remove(file);
                }
                break;
            } else {
                k++;
            }
        }
    }

    private void doHeaderAll(MapFileSection section, boolean isSelect) {
        if (isSelect) {
            section.mSelectedFileList.clear();
            section.mSelectedFileList.addAll(section.mFileList);
            // Removing before adding keeps mSelectedList free of duplicates: with section {a, b}
            // and [a] already selected, the result is [a, b], not [a, a, b].
            mSelectedList.removeAll(section.mFileList);
            mSelectedList.addAll(section.mFileList);
        } else {
            // Deselecting drops only the files this header had marked, leaving other sections'
            // selections in place.
            mSelectedList.removeAll(section.mSelectedFileList);
            section.mSelectedFileList.clear();
        }


        updateSelectPosition();
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Touches only the per-header lists; callers update mSelectedList themselves.
     */
    private void doAllHeader(boolean isSelectAll) {
        if (isSelectAll) {
            for (MapFileSection section : mDataList) {
                if (section.isHeader) {
                    section.mSelectedFileList.clear();
                    section.mSelectedFileList.addAll(section.mFileList);
                }
            }
        } else {
            for (MapFileSection section : mDataList) {
                if (section.isHeader) {
                    section.mSelectedFileList.clear();
                }
            }
        }
    }

    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();

            MapFileSection section = (MapFileSection) adapter.getItem(position);
            // Header rows are not files, so a click on them does nothing here; headers are handled
            // by the child-click listener.
            if (section.isHeader) {
                return;
            }

            if (mGridAdapter.isSelectMode) {
                CheckBox checkBox = $(view, R.id.cb_select);
                OneOSFile file = section.t;
                // The check box state on the clicked row decides the toggle: a checked box means
                // the file is currently selected, so it is removed.
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                    updateHeader(section, false);
                } else {
                    mSelectedList.add(file);
                    updateHeader(section, true);
                }

                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            } else {
                // Marks that the next reload should scroll back to this row.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, MapFileActivity.this,
                        mFileList.indexOf(section.t), mFileList, mFileType);
            }
        }
    };

    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            MapFileSection section = (MapFileSection) adapter.getItem(position);
            // Returning true still consumes the long press on a header, so no click follows it.
            if (section.isHeader) {
                return true;
            }

            if (!mGridAdapter.isSelectMode) {
                // Enters select mode with this file already added to mSelectedList; updateHeader
                // then ticks it in its date group.
                setMultiModel(true, position);
                updateHeader(section, true);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = $(view, R.id.cb_select);

                OneOSFile file = section.t;
                if (checkBox.isChecked()) {
                    mSelectedList.remove(file);
                    updateHeader(section, false);
                } else {
                    mSelectedList.add(file);
                    updateHeader(section, true);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            }
            // Runs in both branches so the star items and the count match the new selection.
            updateSelectView();
            return true;
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

            MapFileSection section = (MapFileSection) adapter.getItem(position);
            // 选择图标
            if (view.getId() == R.id.ibtn_select) {
                if (!mGridAdapter.isSelectMode) {
                    showSelectedView(true);
                    mSelectedList.add(mDataList.get(position).t);
                    updateHeader(section, true);
                    updateSelectAndManagePanel(false);
                    updateSelectView();
                }
            } else if (view.getId() == R.id.cb_select) {
                if (section.isHeader) {
                    // Reads the header check box after the click, so its new state decides whether
                    // the whole section is selected or cleared.
                    boolean isSelect = ((CheckBox) $(view, R.id.cb_select)).isChecked();
                    Log.d(TAG, "onItemChildClick: ================================ " + isSelect);
                    doHeaderAll(section, isSelect);
                }
            }
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectedList, FileManageAction action) {
            // An empty selection only shows a tip; no action runs.
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // Set before the action so the reload after completion scrolls back to the last
                // clicked row.
                isSelectionLastPosition = true;
                OneOSFileManage fileManage = new OneOSFileManage(MapFileActivity.this, mLoginSession, mRootView,
                        new OneOSFileManage.OnManageCallback() {
                            @Override
                            public void onComplete(boolean isSuccess, String msg) {
                                // Showing attributes changes nothing on the device, so only the
                                // other actions trigger a reload.
                                if (!action.equals(FileManageAction.ATTR)) {
                                    autoPullToRefresh();
                                }
                            }
                        });
                // MORE and BACK only swap which set of actions the panel shows; every other action
                // goes to OneOSFileManage with the current selection.
                if (action.equals(FileManageAction.MORE)) {
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
                }
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    private BaseHeaderView.OnRefreshListener mHeaderRefreshListener = new BaseHeaderView.OnRefreshListener() {
        @Override
        public void onRefresh(BaseHeaderView headerView) {
            // After a short delay, leaves select mode and reloads from page 0; a successful
            // response then clears the old lists and the selection.
            headerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMultiModel(false, 0);
                    getAddrList(0);
                }
            }, 300);
        }
    };

    private BaseFooterView.OnLoadListener mFooterRefreshListener = new BaseFooterView.OnLoadListener() {
        @Override
        public void onLoad(BaseFooterView footerView) {
            footerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Pages are counted from 0, so with mPages = 3 the last page is 2 and 2 + 1 ==
                    // 3 stops loading. onSuccess sets mPage to the page the server reports.
                    if (mPage + 1 >= mPages) {
                        ToastHelper.showToast(R.string.all_loaded);
                        mRefreshFooterView.stopLoad();
                    } else {
                        // Asks for the next page; because that page index is not 0, onSuccess
                        // appends to the existing rows instead of clearing them.
                        getAddrList(mPage + 1);
                    }
                }
            }, 300);
        }
    };
}
