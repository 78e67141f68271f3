/*
 * Shows the pictures or videos of one year, or of one month, in a four-column grid grouped under
 * day headers, with pull-to-refresh, paged loading, multi-select and a file operation panel. The
 * launching intent gives the period text and the file type, and initTime turns that period into a
 * start and end time that the database list request receives in seconds. getOneOSFileList puts
 * each successful page into mFileList and mAddList. notifyRefreshComplete then splits mAddList
 * into header rows and file rows in the flat section list that the adapter draws. Selection is
 * kept at two levels: mSelectedList, which the adapter and panel get, and each header's
 * mSelectedFileList; item taps and the select-all paths update both before redrawing.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSGridPhotoAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.GridPhotoSection;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.SectionHeader;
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
import java.util.Calendar;

public class YearDetailListActivity extends BaseActivity {
    private TitleBackLayout mTitleLayout;
    private FileManagePanel mManagePanel;
    private EmptyLayout mEmptyLayout;

    private OneOSGridPhotoAdapter mGridAdapter;

    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;

    /**
     * Every loaded file in load order across all pages; its indexes are used when opening a file,
     * and its size is the total shown in the selection count.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<OneOSFile>();
    /**
     * Only the files of the latest successful page, waiting to be grouped into day sections;
     * notifyRefreshComplete empties it after grouping.
     */
    private ArrayList<OneOSFile> mAddList = new ArrayList<OneOSFile>();
    /**
     * Selected files, handed to the adapter at construction and to the panel on each update; this
     * class only changes it in place.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();
    /**
     * Flat adapter rows, header rows and file rows, in the order notifyRefreshComplete appended
     * them; the click handlers use adapter positions as indexes into it. mDaySectionList holds one
     * SectionHeader per day, with the row index of that day's header row.
     */
    private ArrayList<GridPhotoSection> mGridPhotoSectionList = new ArrayList<GridPhotoSection>();

    private LoginSession mLoginSession = null;

    /**
     * Index of the last page that returned files, and the page count reported with it. The footer
     * loads mPage + 1 only while that is below mPages: with mPage 1 and mPages 3 it loads page 2;
     * with mPage 2 it shows the all-loaded toast.
     */
    private int mPage = 0;
    private int mPages = 0;
    /**
     * Period text from the intent, either a year alone or year-month joined by a dash; initTime
     * parses it.
     */
    private String titleTxt;
    /**
     * Period bounds in local-time milliseconds, set by initTime and sent to the list request
     * divided by 1000.
     */
    private long startTime;
    private long endTime;
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Runs the token retries; onDestroy removes its callbacks, so no retry fires after the screen
     * is gone.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_year_pic_detail);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page 0 on every resume; a successful page 0 clears all lists and the selection.
        autoPullToRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves selection mode whenever the screen is hidden; the position argument is ignored
        // when leaving.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in stages: first the title's select bar closes and all selections are
        // cleared, then selection mode is left, and only after that does the screen close.
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
            doAllHeader(false);
        } else if (mGridAdapter.isSelectMode) {
            showSelectAndOperatePanel(false);
        } else {
            finish();
        }
    }

    private void initView() {
        Intent getIntentData = getIntent();
        // Any period text containing 1970 is titled with the unknown-date text; any other gets the
        // 年 suffix.
        String title = Constants.PHOTO_DATE_UNKNOWN;
        if (getIntentData != null) {
            titleTxt = getIntentData.getStringExtra("time");
            title = titleTxt;
            if (titleTxt.contains("1970")) {
                title = Constants.PHOTO_DATE_UNKNOWN;
            } else {
                title = title + "年";
            }
            String type = getIntentData.getStringExtra("ftype");
            // Only pic or video set the type; any other value keeps the PICTURE default.
            if (type.equalsIgnoreCase("pic")) {
                mFileType = OneOSFileType.PICTURE;
            } else if (type.equalsIgnoreCase("video")) {
                mFileType = OneOSFileType.VIDEO;
            }
            initTime();
        }

        mPullRefreshLayout = (PullRefreshLayout) $(R.id.layout_recycler_view, 0);
        mRefreshHeaderView = (NormalHeaderView) $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView v) {
                // After 300 ms, a pull-down refresh leaves selection mode and reloads from page 0.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setMultiModel(false, 0);
                        getOneOSFileList(0);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = (NormalFooterView) $(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // mPage is the last loaded index, so mPage + 1 reaching mPages means every
                        // page has been fetched and the footer just stops.
                        if (mPage + 1 >= mPages) {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        } else {
                            getOneOSFileList(mPage + 1);
                        }
                    }
                }, 300);
            }
        });

        mManagePanel = (FileManagePanel) $(R.id.layout_operate_bottom_panel);
        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);
        mTitleLayout = (TitleBackLayout) $(R.id.layout_title);
        // mRootView is later passed to OneOSFileManage in the manage listener.
        mRootView = mTitleLayout;

        mTitleLayout.setTitle(title);
        mTitleLayout.setOnClickBack(this);
        // The title's select toggle selects or clears every loaded file; dismissing it clears the
        // selection and leaves selection mode.
        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelect) {
                doAll(isSelect);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
        initAdapter();
    }

    private void initAdapter() {
        mGridAdapter = new OneOSGridPhotoAdapter(this, mLoginSession, mGridPhotoSectionList, mSelectedList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);

        RecyclerView recyclerView = (RecyclerView) $(R.id.recycler_view);
        // Four cells per grid row.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(mGridAdapter);
    }

    public OneOSGridPhotoAdapter getFileAdapter() {
        return mGridAdapter;
    }

    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            GridPhotoSection item = (GridPhotoSection) adapter.getItem(position);
            // Header rows do nothing on a plain tap.
            if (item.isHeader) return;

            if (mGridAdapter.isSelectMode) {
                // The cell's checkbox still shows the state from before this tap, so checked means
                // the file is being unselected.
                boolean isChecked = ((CheckBox) $(view, R.id.cb_select)).isChecked();
                OneOSFile file = item.t;
                if (isChecked) {
                    mSelectedList.remove(file);
                    updateHeader(item, false);
                } else {
                    mSelectedList.add(file);
                    updateHeader(item, true);
                }
                // Refreshes the panel actions and the title count from the changed selection
                // before redrawing.
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            } else {
                // Outside selection mode the tap opens the file at its index in mFileList, with
                // the whole list passed along.
                FileUtils.openOneOSFile(mLoginSession, YearDetailListActivity.this, mFileList.indexOf(item.t), mFileList, mFileType);
            }
        }
    };

    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            GridPhotoSection item = (GridPhotoSection) adapter.getItem(position);
            // Returning true consumes the long press on headers, so nothing else reacts to it.
            if (item.isHeader) return true;
            if (!mGridAdapter.isSelectMode) {
                // Entering selection mode adds this file to mSelectedList inside setMultiModel;
                // updateHeader then records it in its day header.
                setMultiModel(true, position);
                updateHeader(item, true);
                updateSelectAndManagePanel(false);
            } else {
                boolean isChecked = ((CheckBox) $(view, R.id.cb_select)).isChecked();
                OneOSFile file = item.t;
                if (isChecked) {
                    mSelectedList.remove(file);
                    updateHeader(item, false);
                } else {
                    mSelectedList.add(file);
                    updateHeader(item, true);
                }
                updateSelectPosition();
                mGridAdapter.notifyDataSetChanged();
            }
            // Runs on both branches, so the starred state and the count follow every long press.
            updateSelectView();
            return true;
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {
        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            GridPhotoSection item = (GridPhotoSection) adapter.getItem(position);

            if (view.getId() == R.id.ibtn_select) {
                if (!mGridAdapter.isSelectMode) {
                    // 更改成多选模式
                    showSelectedView(true);
                    // Only mSelectedList receives the file here; the day header's selected list is
                    // left as it is.
                    mSelectedList.add(mGridPhotoSectionList.get(position).t);
                    updateSelectView();
                }
            } else if (view.getId() == R.id.cb_select){
                // The checkbox acts only on header rows, where it selects or clears the whole day.
                if (! item.isHeader) return;
                boolean isSelect = ((CheckBox) $(view, R.id.cb_select)).isChecked();
                Log.d(TAG, "onItemChildClick: ================================ " + isSelect);
                doHeaderAll(item, isSelect);
            }
        }
    };

    /**
     * Finds the file's day by walking back from its row to the nearest header row above it, then
     * adds or removes the file in that header's selected list. Example: rows [header A, f1, f2,
     * header B, f3]; for f2 at index 2 the walk checks 2, then 1, then stops at 0, header A. A row
     * not in the list gives -1, and nothing changes.
     */
    private void updateHeader(GridPhotoSection sectionItem, boolean b) {
        OneOSFile file = sectionItem.t;
        int position = mGridPhotoSectionList.indexOf(sectionItem);
        Log.d(TAG, "updateHeader: position is " + position);
            while (position >= 0){
                GridPhotoSection photo = mGridPhotoSectionList.get(position);
                if (photo.isHeader){
                    if (b){
                        photo.mSelectedFileList.add(file);
                    }else{
                        photo.mSelectedFileList.remove(file);
                    }
                    break;
                }
                -- position;
            }


    }

    /**
     * removeAll before addAll keeps files that were already selected from appearing twice in
     * mSelectedList. Clearing removes only the files this header had recorded as selected.
     */
    private void doHeaderAll(GridPhotoSection section, boolean selectAll) {
        if (selectAll) {
            section.mSelectedFileList.clear();
            section.mSelectedFileList.addAll(section.mFileList);
            mSelectedList.removeAll(section.mFileList);
            mSelectedList.addAll(section.mFileList);
        } else {
            mSelectedList.removeAll(section.mSelectedFileList);
            section.mSelectedFileList.clear();
        }
        updateSelectPosition();
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Changes only the headers' selected lists; the caller keeps mSelectedList in step itself.
     */
    private void doAllHeader(boolean selectAll) {
        if (selectAll){
            for (GridPhotoSection section : mGridPhotoSectionList) {
                if (!section.isHeader) continue;
                section.mSelectedFileList.clear();
                section.mSelectedFileList.addAll(section.mFileList);
            }
        }else{
            for (GridPhotoSection section : mGridPhotoSectionList) {
                if (!section.isHeader) continue;
                section.mSelectedFileList.clear();
            }
        }
    }

    /**
     * Clears both selection levels first so select-all never duplicates entries, then either
     * refills both with every loaded file or leaves them empty, and refreshes the title count.
     */
    public void doAll(boolean selectAll) {
        mSelectedList.clear();
        for (GridPhotoSection section : mGridPhotoSectionList){
            if (!section.isHeader){ continue;}
            section.mSelectedFileList.clear();
        }
        if (selectAll) {
            mSelectedList.addAll(mFileList);
            for (GridPhotoSection section : mGridPhotoSectionList){
                if (!section.isHeader){ continue;}
                section.mSelectedFileList.addAll(section.mFileList);
            }
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mGridAdapter.notifyDataSetChanged();
    }

    //    下拉刷新(默认调用)
    protected void autoPullToRefresh() {
        // The reload runs 350 ms later on a new Handler, not on mHandler, so onDestroy does not
        // cancel it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reloads from page 0, which clears the lists first.
                getOneOSFileList(0);
            }
        }, 350);
    }


    /**
     * Groups the new files into day sections, then stops the spinners and sets the selection panel
     * and the empty view. refrushUi true keeps selection mode and the panel shown; false leaves
     * selection mode.
     */
    private void notifyRefreshComplete(boolean refrushUi) {

        String format = getResources().getString(R.string.fmt_time_line);
        for (OneOSFile of : mAddList) {

            // File times are in seconds; pictures are grouped by getCttime and other types by
            // getTime.
            String dayText = FileUtils.formatTime(of.getTime() * 1000L, format);
            if (mFileType == OneOSFileType.PICTURE) {
                dayText = FileUtils.formatTime(of.getCttime() * 1000L, format);
            }
            SectionHeader header = new SectionHeader(dayText);
            // indexOf depends on how SectionHeader defines equals to find an existing header for
            // this day text.
            int pos = mDaySectionList.indexOf(header);
            // First file of a new day: a header row is appended and its index is stored. Starting
            // empty, day A gives header 0 and file row 1; another day A file only adds row 2; a
            // day B file gives header 3 and row 4.
            if (pos == -1) {
                GridPhotoSection photoSection = new GridPhotoSection(dayText);
                photoSection.mFileList.add(of);
                mGridPhotoSectionList.add(photoSection);
                header.setStartIndex(mGridPhotoSectionList.size() - 1);
                mDaySectionList.add(header);
            } else {
                // For a known day the file joins that header's file list, but its row is still
                // appended at the end of the flat list.
                int position = mDaySectionList.get(pos).getStartIndex();
                GridPhotoSection photoSection = mGridPhotoSectionList.get(position);
                photoSection.mFileList.add(of);
            }
            mGridPhotoSectionList.add(new GridPhotoSection(of));
        }
        // the new files are now in the sections; don't add them again on the next call
        mAddList.clear();
        mGridAdapter.notifyDataSetChanged();


        mRefreshFooterView.stopLoad();
        dismissLoading();
        mRefreshHeaderView.stopRefresh();
        // With false this also leaves selection mode, through showSelectedView.
        showSelectAndOperatePanel(refrushUi);
        dismissLoading();

        // The empty view replaces the grid whenever no file is loaded, including after a failed
        // first load.
        if (EmptyUtils.isEmpty(mFileList)) {
            mPullRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Switches the title's select view, the adapter's select mode and the panel together, then
     * animates the panel in or out.
     */
    private void showSelectAndOperatePanel(boolean isShow) {
        showSelectedView(isShow);
        if (isShow) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
    }

    /**
     * Changes the title bar, the panel visibility and the adapter's select mode together, so the
     * three stay in step.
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
        mGridAdapter.setSelectMode(isShow);
    }

    /**
     * Sets the listener again on every call, then rebuilds the panel's actions for the file type,
     * the basic or extended set, and the current selection.
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isMore, mSelectedList);
    }

    /**
     * Refreshes the operation panel items and the count; updateSelectView refreshes the starred
     * items instead.
     */
    private void updateSelectPosition() {
        updateSelectAndManagePanel(false);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void updateSelectView() {
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    private void getOneOSFileList(final int page) {
        // Retries every 2 s, with no limit, until the token no longer needs a refresh or the
        // screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
        } else {
            // Reads the session again on every call; with no session nothing is requested, and no
            // loading indicator has been shown yet.
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mLoginSession == null) {
                return;
            }
            OneOSListDBAPI listDBAPI = new OneOSListDBAPI(mLoginSession, mFileType);
            listDBAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
                @Override
                public void onStart(String path) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String path, OneOSFileType fileType, int total, int pages, int page,
                                      ArrayList<OneOSFile> list) {
                    // Page 0 starts over: files, selection, rows and day headers are all dropped,
                    // because stored start indexes would otherwise point into the cleared row
                    // list.
                    if (page == 0) {
                        mFileList.clear();
                        mSelectedList.clear();
                        mGridPhotoSectionList.clear();
                        mDaySectionList.clear();
                    }
                    // An empty page leaves mPage and mPages as they were, and adds no rows.
                    if (!EmptyUtils.isEmpty(list)) {
                        mFileList.addAll(list);
                        mAddList.clear();
                        mAddList.addAll(list);
                        mPage = page;
                        mPages = pages;
                    }
                    // Selection mode survives loading more pages but not a reload of page 0, which
                    // has also cleared the selection.
                    boolean refresh = mGridAdapter.isSelectMode;
                    if (page == 0) {
                        refresh = false;
                    }
                    if (refresh) {
                        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
                    }
                    notifyRefreshComplete(refresh);
                }

                @Override
                public void onFailure(String path, int errorNo, String msg) {
                    // Refused connection or unknown host: after confirming, the user is sent to
                    // the device screen.
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        new MiDialog.Builder(YearDetailListActivity.this)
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
                    } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        // Expired login: ask for a new token and retry the same page after 2 s.
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(page);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, msg));
                    }
                    // Every failure still stops the spinners and leaves selection mode; mAddList
                    // is empty at this point, so no rows are added.
                    notifyRefreshComplete(false);
                }
            });
            // The list API takes the period in seconds.
            listDBAPI.setTime(startTime / 1000, endTime / 1000);
            listDBAPI.list(page);
        }
    }

    private void initTime() {
        String[] s = titleTxt.split("-");
        // Two parts mean year and month. Calendar months count from 0, hence the -1; for 2020-12
        // the month is 11, so the end rolls over to month 0 of 2021.
        if (s.length == 2) {
            int year = Integer.parseInt(s[0]);
            int mouth = Integer.parseInt(s[1]) - 1;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, mouth, 1,
                    0, 0, 0);
            startTime = calendar.getTime().getTime();
            int nextMonth, nextYear;
            if (mouth == 11) {
                nextMonth = 0;
                nextYear = year + 1;
            } else {
                nextMonth = mouth + 1;
                nextYear = year;
            }
            calendar.set(nextYear, nextMonth, 1,
                    0, 0, 0);
            endTime = calendar.getTime().getTime();
        } else if (s.length == 1) {
            // A year alone spans from January 1 of that year to January 1 of the next.
            int year = Integer.parseInt(s[0]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, 0, 1, 0, 0, 0);
            startTime = calendar.getTime().getTime();
            calendar.set(year + 1, 0, 1, 0, 0, 0);
            endTime = calendar.getTime().getTime();
        }
    }

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> selectList, final FileManageAction action) {
            // An empty selection only shows a hint, and nothing is run.
            if (EmptyUtils.isEmpty(selectList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            OneOSFileManage fileManage = new OneOSFileManage(YearDetailListActivity.this, mLoginSession,
                    mRootView, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean success, String msg) {

                    // Any finished operation except viewing attributes reloads the list from page
                    // 0.
                    if (!action.equals(FileManageAction.ATTR)) {
                        autoPullToRefresh();
                    }
                }

            });
            // MORE and BACK only switch the panel between its extended and basic actions; every
            // other action runs on the selected files.
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectList);
            }

        }

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Returns false and does nothing if the adapter is already in the requested mode. Entering
     * adds the row at position to mSelectedList and shows the panel; leaving hides it but keeps
     * mSelectedList.
     */
    private boolean setMultiModel(boolean isMulti, int position) {
        if (mGridAdapter.isSelectMode == isMulti) {
            return false;
        }
        if (isMulti) {
            mSelectedList.add(this.mGridPhotoSectionList.get(position).t);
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

    private static final String TAG = "YearDetailListActivity";

    /**
     * 分组相关
     */
    private ArrayList<SectionHeader> mDaySectionList = new ArrayList<SectionHeader>();
}
