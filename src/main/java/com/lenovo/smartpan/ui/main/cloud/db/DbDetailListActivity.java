/*
 * Shows the pictures or videos of one month or one year as a grid with sticky section headers,
 * loading them page by page from the device's database listing API through pull-to-refresh. The
 * launching intent supplies a "time" label and a type name; initTime turns the label into a start
 * and end instant, which are sent to the API in seconds. Every response, success or failure, ends
 * in notifyRefreshComplete, which regroups mFileList into sections and ends whichever refresh
 * gesture started the request. mFileList and mSelectedList are shared with the grid adapter, so
 * they are changed in place and the adapter is then notified. A long press or the item's
 * multi-choose control switches into selection mode, which drives the top select panel and the
 * bottom manage panel.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSStickyGridPhotoAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersView;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 文件列表界面
 */
public class DbDetailListActivity extends BaseActivity {
    private static final String TAG = DbDetailListActivity.class.getSimpleName();
    /**
     * Decides whether notifyRefreshComplete ends the header or the footer refresh; each refresh
     * listener sets it before sending its request.
     */
    private boolean isPullDownRefresh = true;

    private TitleBackLayout mTitleLayout;
    private String titleTxt;
    /**
     * Epoch milliseconds filled by initTime; they stay 0 when the label has neither one nor two
     * '-' separated parts.
     */
    private long startTime;
    private long endTime;

    private FileSelectPanel mSelectPanel;
    private FileManagePanel mManagePanel;

    private PullToRefreshView mGridPullToRefreshView;
    private RelativeLayout mGridLayout;
    private StickyGridHeadersView mGridView;
    /**
     * Holds mFileList and mSelectedList by reference, so these lists must be changed in place and
     * never reassigned.
     */
    private OneOSStickyGridPhotoAdapter mGridAdapter;
    private EmptyLayout mEmptyLayout;

    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();

    /**
     * 列表或单击item 中的折叠按钮项
     */
    private int mLastClickPosition = 0;
    /**
     * 文件列表ListView或GridView中的项顶部距离父布局顶部的距离
     */
    private int mLastClickItem2Top = 0;
    /**
     * Set before opening a file or running a manage action, so the next list refresh scrolls back
     * to mLastClickPosition once.
     */
    private boolean isSelectionLastPosition = false;

    private LoginSession mLoginSession = null;
    /**
     * Index of the last page that returned rows and the page count it reported; both change only
     * when a page is non-empty.
     */
    private int mPage = 0;
    private int mPages = 0;
    private OneOSFileType mFileType = OneOSFileType.PICTURE;
    /**
     * Used for the delayed request retries so that onDestroy can cancel them.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");
        setContentView(R.layout.activity_nav_db_detail);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        // Each resume, including the first, starts a header refresh, which reloads from page 0.
        autoPullToRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen exits selection mode; the position argument is ignored when hiding.
        setMultiModel(false, 0);
    }

    @Override
    protected void onDestroy() {
        // Drops pending retries so getOneOSFileList does not run after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public OneOSFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }

    /**
     * 请求文件列表
     *
     * @param page 当前请求页数
     */
    private void getOneOSFileList(final int page) {
        // While a token refresh is due, the request is retried every 2 s with the same page until
        // it can be sent or the screen is destroyed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2 * 1000);
            return;
        }
        Log.d(TAG, "---------File type: " + mFileType);
        // The session is read again on every request instead of reusing the one from onCreate;
        // with no session nothing is sent.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null) {
            return;
        }
        OneOSListDBAPI dbapi = new OneOSListDBAPI(mLoginSession, mFileType);
        dbapi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, OneOSFileType fileType,
                                  int total, int pages, int page, ArrayList<OneOSFile> fileDBList) {
                // Page 0 is a fresh load, so old rows are dropped; any later page is appended.
                if (page == 0) {
                    mFileList.clear();
                }

                // An empty page leaves mPage and mPages as they were, so the next footer pull asks
                // for the same following page again.
                if (!EmptyUtils.isEmpty(fileDBList)) {
                    mFileList.addAll(fileDBList);
                    mPage = page;
                    mPages = pages;
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String tag, int errorNo, String msg) {
                // Refused connection or unknown host shows a dialog whose only button leads to the
                // device screen.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    MiDialog.Builder builder = new MiDialog.Builder(DbDetailListActivity.this);
                    builder.title(R.string.tips)
                            .content(R.string.request_connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    gotoDeviceActivity(false);
                                }
                            }).show();
                } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                    // Token过期，重新刷新Token
                    TokenManage.getInstance().refreshToken();

                    // Asks for the same page again after 2 s; if the token refresh is still
                    // pending, the isNeedRefreshToken check at the top keeps postponing it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2 * 1000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, msg));
                }
                // Every failure branch still ends the refresh indicator and redraws the list with
                // what it already holds.
                notifyRefreshComplete(true);
            }
        });
        // The API takes seconds, so the millisecond bounds are divided by 1000, which also drops
        // the leftover milliseconds that Calendar.set keeps.
        dbapi.setTime(startTime / 1000, endTime / 1000);
        dbapi.list(page);
    }

    /**
     * 通过时间转换为对应请求时间的start time end time
     */
    private void initTime() {
        // A "year-month" label gives a one-month range and a bare "year" gives a one-year range;
        // any other shape returns early and leaves startTime and endTime unchanged.
        String[] time = titleTxt.split("-");
        Date startDate = new Date();
        Date endDate = new Date();
        Calendar calendar;
        if (time.length == 2) {
            int year = Integer.parseInt(time[0]);
            // Calendar months are zero-based, so a label month of "03" becomes 2.
            int month = Integer.parseInt(time[1]) - 1;

            calendar = Calendar.getInstance();
            // Calendar.set leaves the millisecond field from getInstance untouched; the later
            // division by 1000 removes it.
            calendar.set(year, month, 1, 0, 0, 0);
            startDate = calendar.getTime();
            // The end is the first instant of the next month; for December (index 11) that is
            // January (index 0) of the following year.
            if (month == 11) {
                year++;
                month = 0;
            } else {
                month++;
            }
            calendar.set(year, month, 1, 0, 0, 0);
            endDate = calendar.getTime();
        } else if (time.length == 1) {
            int year = Integer.parseInt(time[0]);
            calendar = Calendar.getInstance();

            // A year label spans January 1 of that year up to January 1 of the next.
            calendar.set(year, 0, 1, 0, 0, 0);
            startDate = calendar.getTime();

            calendar.set(year + 1, 0, 1, 0, 0, 0);
            endDate = calendar.getTime();
        } else {
            return;
        }

        startTime = startDate.getTime();
        endTime = endDate.getTime();
    }

    private void initView() {
        Intent intent = getIntent();
        String timeLine = Constants.PHOTO_DATE_UNKNOWN;
        if (intent != null) {
            timeLine = intent.getStringExtra("time");
            titleTxt = timeLine;
            // The title shows PHOTO_DATE_UNKNOWN for any label containing "1970", while titleTxt
            // keeps the raw label for initTime.
            timeLine = timeLine.contains("1970") ? Constants.PHOTO_DATE_UNKNOWN : timeLine;
            Log.d(TAG, "initView: time is " + timeLine);

            String ftype = intent.getStringExtra("ftype");
            // Any ftype other than "pic" or "video" keeps the default PICTURE type.
            if (ftype.equalsIgnoreCase("pic")) {
                mFileType = OneOSFileType.PICTURE;
            } else if (ftype.equalsIgnoreCase("video")) {
                mFileType = OneOSFileType.VIDEO;
            }

            initTime();
        }

        mTitleLayout = (TitleBackLayout) findViewById(R.id.layout_title);
        // mRootView is later handed to OneOSFileManage when a manage action runs.
        mRootView = mTitleLayout;
        mTitleLayout.setTitle(timeLine);
        mTitleLayout.setOnClickBack(this);
        // 顶部文件选择布局
        mSelectPanel = (FileSelectPanel) findViewById(R.id.layout_select_top_panel);
        // 底部文件管理布局
        mManagePanel = (FileManagePanel) findViewById(R.id.layout_operate_bottom_panel);

        mGridLayout = (RelativeLayout) findViewById(R.id.include_file_grid);
        mGridPullToRefreshView = (PullToRefreshView) findViewById(R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);

        mGridView = (StickyGridHeadersView) findViewById(R.id.gridview_timeline);
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        // The multi-choose callback reads the item position from the view tag, which must
        // therefore be an Integer.
        mGridAdapter = new OneOSStickyGridPhotoAdapter(this, mFileList,
                mSelectedList, new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View view) {
                AnimUtils.shortVibrator(); // 震动
                setMultiModel(true, (int) view.getTag());
                updateSelectAndManagePanel(false);
            }
        }, mLoginSession);
        mGridView.setAdapter(mGridAdapter);

        mEmptyLayout = (EmptyLayout) $(R.id.layout_empty, View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation runs on every finish, including the back button.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    /**
     * 获取到文件列表时，通知刷新文件列表
     */
    private void notifyRefreshComplete(boolean smooth) {
        // Each file gets the index of its formatted time string among the distinct strings in the
        // order they first appear. Example: strings A, A, B, A give sections 0, 0, 1, 0 and
        // headers [A, B], so the server's list order decides the header order.
        ArrayList<String> timeline = new ArrayList<>();
        String time = getResources().getString(R.string.fmt_time_line);
        String section;
        int sectionIndex = 0;
        for (OneOSFile file : mFileList) {
            long ftime = file.getTime() * 1000L;
            section = FileUtils.formatTime(ftime, time);
            // Pictures are grouped by getCttime, which replaces the getTime result computed just
            // above; videos keep getTime.
            if (mFileType == OneOSFileType.PICTURE) {
                ftime = file.getCttime() * 1000L;
                section = FileUtils.formatTime(ftime, time);
            }
            if (!timeline.contains(section)) {
                timeline.add(section);
                file.setSection(sectionIndex);
                sectionIndex++;
            } else {
                file.setSection(timeline.indexOf(section));
            }
        }

        String[] leftSectionHeaders = new String[timeline.size()];
        for (int j = 0; j < leftSectionHeaders.length; ++j) {
            leftSectionHeaders[j] = timeline.get(j);
        }

        mGridAdapter.updateSections(leftSectionHeaders);

        mGridLayout.setVisibility(View.VISIBLE);
        mGridAdapter.notifyDataSetChanged(smooth);

        // The saved scroll position is applied on only one refresh after it is set.
        if (isSelectionLastPosition) {
            mGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        // Only the gesture that started this request is ended.
        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
        dismissLoading();

        // The empty view follows the loaded list, so a failed first load with no rows also shows
        // it.
        if (EmptyUtils.isEmpty(mFileList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false and changes nothing when the adapter is already in the requested mode; on
     * entering, the file at position is selected, so position must be a valid index in mFileList.
     */
    private boolean setMultiModel(boolean isShow, int position) {
        if (getFileAdapter().isMultiChooseModel() == isShow) {
            return false;
        }

        if (isShow) {
            // The panel is filled before the first file is added; both callers refresh the panel
            // again afterwards, so the shown count ends up including it.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setIsMultiModel(true);

            mSelectedList.add(mFileList.get(position));
        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setIsMultiModel(false); // 隐藏多选框
        }
        getFileAdapter().notifyDataSetChanged();
        return true;
    }

    /**
     * 显示或隐藏顶部和底部的文件管理布局
     *
     * @param isShow 是否显示
     */
    private void showSelectAndOperatePanel(final boolean isShow) {
        Log.d(TAG, "showSelectAndOperatePanel: isShow = " + isShow);
        if (isShow) {
            mSelectPanel.showPanel(true);
            mManagePanel.showPanel(true);
        } else {
            mSelectPanel.hidePanel(true);
            mManagePanel.hidePanel(false, true);

        }
    }

    /**
     * 更新文件选择和管理布局项信息
     *
     * @param isFolder 是否进入到文件列表中选中文件夹的更多项
     */
    private void updateSelectAndManagePanel(boolean isFolder) {
        // 更新文件选择布局项
        mSelectPanel.setOnSelectListener(mFileSelectListener);
        // The total is the number of loaded rows, not the count reported by the server.
        mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());

        // 更新文件管理项
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(mFileType, isFolder, mSelectedList);
    }

    /**
     * 自动下拉刷新
     */
    protected void autoPullToRefresh() {
        // Starts the header refresh after 350 ms; this uses its own Handler, so onDestroy does not
        // cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
            }
        }, 350);
    }

    /**
     * 普通文件夹选择项点击事件处理
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position and item top are recorded on every click, whichever branch follows.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();

            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (adapter.isMultiChooseModel()) { // 文件多选状态
                CheckBox cb = (CheckBox) view.findViewById(R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                // The checkbox state decides whether the file is removed or added, and toggle
                // keeps the checkbox in step with mSelectedList.
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // The viewer gets the whole list and the position, and the flag restores the
                // scroll position on the next refresh.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, DbDetailListActivity.this, position, mFileList, mFileType);
            }
        }
    };

    /**
     * 普通文件夹选择项长按事件处理
     */
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            OneOSFileBaseAdapter adapter = getFileAdapter();
            // Outside selection mode a long press enters it with this item; inside it the press
            // toggles the item like a click. Returning true consumes the event so no item click
            // follows.
            if (!adapter.isMultiChooseModel()) {
                setMultiModel(true, position);
            } else {
                CheckBox cb = (CheckBox) view.findViewById(R.id.cb_select);
                OneOSFile file = mFileList.get(position);
                if (cb.isChecked()) {
                    mSelectedList.remove(file);
                } else {
                    mSelectedList.add(file);
                }
                cb.toggle();
                adapter.notifyDataSetChanged();
            }
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    /**
     * 文件选择事件监听
     */
    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean isSelected) {
            // After selecting or clearing all items, the panel is rebuilt so the counts match.
            getFileAdapter().selectAllItem(isSelected);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            // Closing the select panel leaves selection mode.
            setMultiModel(false, 0);
        }
    };

    /**
     * 文件管理操作事件监听
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v, final ArrayList<?> selectList, final FileManageAction action) {
            if (EmptyUtils.isEmpty(selectList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            isSelectionLastPosition = true;
            OneOSFileManage manage = new OneOSFileManage(DbDetailListActivity.this,
                    mLoginSession, mRootView, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean isSuccess, String failMsg) {
                    // Any action except ATTR reloads the list afterwards, whether or not it
                    // succeeded.
                    if (!action.equals(FileManageAction.ATTR)) {
                        autoPullToRefresh();
                    }
                }
            });
            // BACK and MORE only rebuild the manage panel, with MORE passing isFolder = true;
            // every other action goes to OneOSFileManage, which assumes selectList holds OneOSFile
            // items.
            if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else if (action.equals(FileManageAction.MORE)) {
                Log.d(TAG, "Manage More======");
                updateSelectAndManagePanel(true);
            } else {
                manage.manage(mFileType, action, (ArrayList<OneOSFile>) selectList);
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * 文件列表下拉刷新
     */
    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(final PullToRefreshView view) {
            // Marks the request as a header refresh, so its completion ends the header indicator.
            isPullDownRefresh = true;
            setMultiModel(false, 0);
            // Reloads from page 0, which clears the list first.
            getOneOSFileList(0);
        }
    };

    /**
     * 文件列表上拉加载更多
     */
    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(final PullToRefreshView view) {
            isPullDownRefresh = false;
            setMultiModel(false, 0);
            // Pages are zero-based: with mPages = 3, after page 2 loads, 2 < 2 fails and the
            // footer shows "all loaded".
            if (mPage < mPages - 1) {
                getOneOSFileList(mPage + 1);
            } else {
                showTipView(R.string.all_loaded, true);
                // No request is sent on this path, so the footer indicator is ended here.
                mGridPullToRefreshView.onFooterRefreshComplete();
            }
        }
    };
}
