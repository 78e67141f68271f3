/*
 * Shows the device's video files as a paged list that can be filtered by year, month and duration,
 * sorted, multi-selected and managed, with a badge counting transfer tasks. onResume starts a
 * background ticker that posts MSG_REFRESH_UI every 2 s to the main-thread handler, which recounts
 * upload, download and other tasks into the badge, and onPause stops that ticker. Every list load
 * goes through getOneOSFileList: it builds an OneOSListDBAPI request from the current time range
 * (mStartTime/mEndTime, in ms), the duration range and the saved order type, and its callback
 * replaces mFileList on page 0 or appends to it on later pages. getTimeLine fetches month buckets
 * that updateTime turns into year and month filter chips, and choosing a chip or a sort order
 * reloads from page 0. mFileList and mSelectedList are passed to the adapter when it is built, and
 * after each load notifyRefreshComplete clears the selection.
 */
package com.lenovo.smartpan.ui.main.cloud.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.FilterAdapter;
import com.lenovo.smartpan.model.adapter.OneOSFileVideoAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSTimelineAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.TimeLineInfo;
import com.lenovo.smartpan.model.oneos.bean.VideoFilter;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.trans.TransActivity;
import com.lenovo.smartpan.utils.ClickUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileOrderView;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.SelectManageTypeView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.popmenu.DropPopMenu;
import com.lenovo.smartpan.widget.popmenu.MenuItem;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 视频
 */
public class VideoActivity extends BaseActivity {
    private static final String TAG = "VideoActivity";

    /**
     * Set only by showSelectedView. While it is true, the item's select button does nothing, so a
     * second tap cannot add the same file again.
     */
    private boolean isSelectView = false;

    private OneOSFileVideoAdapter mAdapter;
    private FileManagePanel mManagePanel;// 管理项
    TitleBackLayout mTitleLayout;         // 标题栏
    private EmptyLayout mEmptyLayout;
    private NormalFooterView mRefreshFooterView;        //刷新底部布局
    private NormalHeaderView mRefreshHeaderView;        //刷新头布局
    private SelectManageTypeView mSelectMangeTypeView;

    /**
     * Fixed to VIDEO. It goes to the list request, the timeline server type name, the manage panel
     * and the file opener.
     */
    private OneOSFileType mFileType = OneOSFileType.VIDEO;
    /**
     * Overwritten from mUserSettings each time getOneOSFileList builds a request, so the sort
     * popup sees the order of the last load.
     */
    private FileOrderType mOrderType = FileOrderType.TIME_DESC;
    /**
     * Shared with the adapter. A successful page-0 load clears it, and later pages append to it.
     * Adapter positions are used directly as indices into it.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();  //文件数据集合
    /**
     * Holds references taken from mFileList. Taps add and remove entries by object, so removal
     * depends on how OneOSFile compares for equality.
     */
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<>();// 选择的文件

    private BadgeView mTransferBadgeView;// 传输角标

    private LoginSession mLoginSession;

    /**
     * Start of the time filter in epoch milliseconds, set by the year and month chips. A value of
     * 0 together with mEndTime 0 means no time filter.
     */
    private long mStartTime = 0;

    /**
     * Exclusive end of the time filter in epoch milliseconds. It is the first instant of the next
     * year or month, as computed by getYearTime and getMonthTime.
     */
    private long mEndTime = 0;

    /**
     * Lower bound of the duration filter in seconds, taken from the chosen duration chip. While
     * both duration bounds are 0, no duration filter is sent.
     */
    private long mDurationStart = 0;

    /**
     * Upper bound of the duration filter in seconds. The all-durations chip sets 86400 here, so
     * once it is tapped a 0–86400 range is sent instead of no filter.
     */
    private long mDurationEnd = 0;


    /**
     * Stays null when onCreate finds no login session. getOneOSFileList and showOrderPopView read
     * it without a check of their own.
     */
    private UserSettings mUserSettings = null;

    /**
     * Built once in initFilterView. Each entry carries a label and a second-based range.
     */
    private ArrayList<VideoFilter> mDurationList = new ArrayList<>();
    /**
     * Rebuilt by updateTime on each timeline reply. Its first entry is a 0–0 chip that clears the
     * time filter.
     */
    private ArrayList<VideoFilter> mYearList = new ArrayList<>();
    private ArrayList<VideoFilter> mMonthList = new ArrayList<>();
    private FilterAdapter mDurationAdapter;
    private FilterAdapter mYearAdapter;
    private FilterAdapter mMonthAdapter;

    /**
     * Popup item positions follow the mapping in gotoUploadActivity. The popup is dismissed after
     * the action has started.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            gotoUploadActivity(position);
            mSelectMangeTypeView.dismiss();
        }
    };
    private int uploadCount = 0;
    private int downloadCount = 0;
    /**
     * Written asynchronously by the task-list callback, so each badge refresh uses the count from
     * the previous reply.
     */
    private int otherTransformCount = 0;
    /**
     * Null while no ticker runs. stopRefreshUIThread nulls it, so the next onResume starts a new
     * thread.
     */
    private UIThread mThread = null;
    /**
     * Carries the delayed retries of list and timeline loads. onDestroy clears it so that no retry
     * runs against a destroyed screen.
     */
    private final Handler mHandler = new Handler();

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI: {
                    refreshTransferList();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The only message code the ticker sends and the handler acts on.
     */
    private static final int MSG_REFRESH_UI = 10;

    /**
     * 当前页
     */
    private int mPage = 0;
    /**
     * 总页数
     */
    private int mPages = 0;

    private LinearLayout mFilterLayout;
    private Button mFilterBtn;
    private RecyclerView mYearRecycler;
    private RecyclerView mMonthRecycler;
    private RecyclerView mDurationRecycler;
    /**
     * Set before a file is opened or a manage action runs, and reset by notifyRefreshComplete.
     */
    private boolean isSelectionLastPosition = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_video);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            mUserSettings = mLoginSession.getUserSettings();
        }
        initView();
        // Must follow initView, because mTitleLayout is first assigned inside initTitleLayout.
        mRootView = mTitleLayout;
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRefreshUIThread();
        if (mFileList.isEmpty()) {
            showLoading(R.string.loading, true);
            getOneOSFileList(0);
        }
        getTimeLine();
    }

    @Override
    protected void onPause() {
        super.onPause();
        setMultiModel(false, 0);
        stopRefreshUIThread();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView() {
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView baseHeaderView) {
                // Waits 300 ms before the page-0 reload, which lets the pull header finish its
                // animation first.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
                        // mPage is zero-based. With mPages = 3, the last page is loaded once mPage
                        // is 2, because 2 + 1 == 3. Before any non-empty load mPages is 0, so
                        // nothing more is requested.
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

        // These helpers only look up views and attach listeners. The manage panel is looked up
        // last, which is safe because it is used only from listeners and load callbacks that run
        // after onCreate.
        initTitleLayout();
        initTransViews();
        initEmptyLayout();
        initAdapter();
        initFilterView();
        mFilterLayout = $(R.id.layout_filter);
        mFilterBtn = $(R.id.nav_filter, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown also checks the ancestors, so the button toggles between shown and gone
                // based on what is actually on screen.
                if (mFilterLayout.isShown()) {
                    mFilterLayout.setVisibility(View.GONE);
                } else {
                    mFilterLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The filter button starts in the selected state.
        mFilterBtn.setSelected(true);
        ImageButton imageButton = $(R.id.ibtn_sort, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrderPopView(v);
            }
        });

        mManagePanel = $(R.id.layout_operate_bottom_panel);
        mManagePanel.setOnOperateListener(mFileManageListener);
    }

    @Override
    public void onBackPressed() {
        if (mTitleLayout.isSelectView()) {
            mTitleLayout.showSelectedView(false, true);
            mSelectedList.clear();
        } else {
            OneOSFileVideoAdapter adapter = getFileAdapter();
            if (adapter.isSelectMode) {             // 多项模式
                showSelectAndOperatePanel(false);
                return;
            }
            super.onBackPressed();
        }
    }

    private void initAdapter() {
        RecyclerView recyclerView = $(R.id.recycler_view);
        // Vertical list. Each row is bound to mFileList through the adapter built just below.
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mAdapter = new OneOSFileVideoAdapter(this, mLoginSession, mFileList, mSelectedList);
        mAdapter.setCheckAble(true);
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                OneOSFileVideoAdapter adapter = getFileAdapter();
                // In multi-select, the checkbox's current state decides whether the file is
                // removed or added. The box is toggled after that, and the counts and panel are
                // refreshed afterwards.
                if (adapter.isSelectMode) {                 // 多项模式
                    CheckBox checkBox = $(view, R.id.cb_select);
                    // The position is used directly as an index into mFileList, so the adapter
                    // must not add header rows.
                    OneOSFile OneOSFileTemp = mFileList.get(position);
                    if (checkBox.isChecked()) {                 // 选中状态
                        mSelectedList.remove(OneOSFileTemp);    // 移除
                    } else {                                    // 非选中状态
                        mSelectedList.add(OneOSFileTemp);       // 添加
                    }
                    checkBox.toggle();                          // 切换
                    updateSelectPosition();
                    adapter.notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                    return;
                }
                isSelectionLastPosition = true;
                // Passes the whole list and the tapped index, so the viewer can move between
                // videos starting at this one.
                FileUtils.openOneOSFile(mLoginSession, VideoActivity.this, position, mFileList, mFileType);
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                OneOSFileVideoAdapter adapter = getFileAdapter();
                {
                    if (!adapter.isSelectMode) {        // 非多项模式
                        doAll(false);
                        setMultiModel(true, position);  // 设置多项模式
                        // Called again after setMultiModel because setMultiModel refreshes the
                        // panel before it adds the pressed file. This call makes the counts
                        // include that file.
                        updateSelectAndManagePanel(false);
                    } else {                                          // 多项模式
                        CheckBox checkBox = $(view, R.id.cb_select);
                        OneOSFile OneOSFileTemp = mFileList.get(position);
                        if (checkBox.isChecked()) {                         // 选中状态
                            mSelectedList.remove(OneOSFileTemp);   // 移除
                        } else {                                            // 非选中状态
                            mSelectedList.add(OneOSFileTemp);     // 添加
                        }
                        checkBox.toggle();                                  // 切换
                        updateSelectPosition();
                        adapter.notifyDataSetChanged();
                        updateSelectAndManagePanel(false);
                    }
                }
                // Runs after either branch, so the star items and the title count always match
                // mSelectedList.
                updateSelectView();
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // The per-row select button works only outside select view. It opens the title
                // select bar and the panel and selects that row's file.
                if (view.getId() == R.id.ibtn_select && !isSelectView) {
                    showSelectedView(true);
                    mSelectedList.add(mFileList.get(position));
                    updateSelectView();
                }
            }
        });
    }

    public OneOSFileVideoAdapter getFileAdapter() {
        return mAdapter;
    }

    /**
     * 更新选中项
     */
    private void updateSelectPosition() {
        updateManageView();
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 更新管理项显示
     */
    private void updateManageView() {
        updateSelectAndManagePanel(false);
    }


    /**
     * 更新选择项显示
     */
    private void updateSelectView() {
        // Rebuilds the panel's star items from the current selection and updates the title count.
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    public void showSelectedView(boolean selected) {
        // Keeps isSelectView, the title bar, the panel's visibility and the adapter's select mode
        // in step. setMultiModel switches the mode without touching the panel's visibility.
        if (selected) {
            isSelectView = true;
            mTitleLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            isSelectView = false;
            mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        mAdapter.setSelectMode(selected);
    }

    private void initFilterView() {
        // Bounds are in seconds, and each bucket starts one second after the previous one ends.
        // For example, a 300 s video matches only the under-5-minutes chip, and a 301 s video
        // matches only the 5–30 minute chip.
        mDurationList.add(new VideoFilter("全部时长", 0, 24 * 60 * 60));
        mDurationList.add(new VideoFilter("小于5分钟", 0, 5 * 60));
        mDurationList.add(new VideoFilter("5-30分钟", 5 * 60 + 1, 30 * 60));
        mDurationList.add(new VideoFilter("30-60分钟", 30 * 60 + 1, 60 * 60));
        mDurationList.add(new VideoFilter("大于60分钟", 60 * 60 + 1, 24 * 60 * 60));
        mDurationRecycler = $(R.id.layout_duration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mDurationRecycler.setLayoutManager(layoutManager);
        mDurationAdapter = new FilterAdapter(this, mDurationList);
        mDurationRecycler.setAdapter(mDurationAdapter);
        // The list is filled before the adapter is created, so this notify just makes sure the
        // fixed chips are drawn.
        mDurationAdapter.notifyDataSetChanged();
        mDurationAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Only taps on the chip's content view count. The chosen range is stored,
                // highlighted, and the list is reloaded from page 0 with the time and order
                // filters still applied.
                if (view.getId() == R.id.tab_content) {
                    Log.d(TAG, "onItemClick: position is " + position);
                    VideoFilter videoFilter = mDurationList.get(position);
                    mDurationStart = videoFilter.getStart();
                    mDurationEnd = videoFilter.getEnd();
                    mDurationAdapter.setSelectedPosition(position);
                    mDurationAdapter.notifyDataSetChanged();
                    getOneOSFileList(0);
                }
            }
        });
        mYearRecycler = $(R.id.layout_year);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mYearRecycler.setLayoutManager(layoutManager1);
        // Starts empty. updateTime fills it once the timeline arrives.
        mYearAdapter = new FilterAdapter(this, mYearList);
        mYearRecycler.setAdapter(mYearAdapter);
        mYearAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                if (view.getId() == R.id.tab_content) {
                    VideoFilter videoFilter = mYearList.get(position);
                    // Year and month chips write the same two time fields, so whichever chip was
                    // tapped last sets the range. The other row keeps its highlight.
                    mStartTime = videoFilter.getStart();
                    mEndTime = videoFilter.getEnd();
                    mYearAdapter.setSelectedPosition(position);
                    mYearAdapter.notifyDataSetChanged();
                    getOneOSFileList(0);
                }
            }
        });
        mMonthRecycler = $(R.id.layout_month);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        mMonthRecycler.setLayoutManager(layoutManager2);
        mMonthAdapter = new FilterAdapter(this, mMonthList);
        mMonthRecycler.setAdapter(mMonthAdapter);
        mMonthAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                if (view.getId() == R.id.tab_content) {
                    VideoFilter videoFilter = mMonthList.get(position);
                    mStartTime = videoFilter.getStart();
                    mEndTime = videoFilter.getEnd();
                    mMonthAdapter.setSelectedPosition(position);
                    mMonthAdapter.notifyDataSetChanged();
                    getOneOSFileList(0);
                }
            }
        });
    }

    /**
     * 初始化标题栏
     */
    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.file_type_video);
        mTitleLayout.setLeftTextVisible(false);
        // The back arrow finishes the screen directly and skips the select-mode steps in
        // onBackPressed.
        mTitleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleLayout.setRightTxtVisible(View.GONE);
        mTitleLayout.setTransBtnVisible(View.VISIBLE);
        mTitleLayout.setTransButtonRes(R.drawable.nav_right_switch);
        mTitleLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoActivity.this, TransActivity.class);
                startActivity(intent);
            }
        });

        mTitleLayout.setUploadBtnVisible(View.VISIBLE);
        mTitleLayout.setUploadButtonRes(R.drawable.icon_add);
        mTitleLayout.setOnUploadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add menu only when ClickUtils allows the click. A new popup is made
                // each time and kept in a field so that the item listener can dismiss it.
                if (ClickUtils.isFastClick()) {
                    mSelectMangeTypeView = new SelectManageTypeView(VideoActivity.this, false);
                    mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
                    mSelectMangeTypeView.showPopupCenter(mTitleLayout);
                }
            }
        });

        mTitleLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean selected) {
                doAll(selected);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
    }

    private void gotoUploadActivity(int position) {
        // Positions 0 to 4 pick the local file type to upload. Position 5 opens the QR scanner and
        // position 6 creates a folder, and both return early. Any other position keeps the PRIVATE
        // default. Uploads always go to the root path.
        LocalFileType localFileType = LocalFileType.PRIVATE;
        // 照片
        if (position == 0) {
            localFileType = LocalFileType.PICTURE;
        }
        // 视频
        else if (position == 1) {
            localFileType = LocalFileType.VIDEO;
        }
        // 文档
        else if (position == 2) {
            localFileType = LocalFileType.DOC;
        }
        // 音频
        else if (position == 3) {
            localFileType = LocalFileType.AUDIO;
        }
        // 所有
        else if (position == 4) {
            localFileType = LocalFileType.PRIVATE;
        }
        // 扫一扫
        else if (position == 5) {
            gotoQrActivity();
            return;
        }
        // 新建文件夹
        else if (position == 6) {
            showNewFolder();
            return;
        }
        String path = "/";
        gotoUploadActivity(localFileType, path);
    }

    private void showNewFolder() {
        // Reads the session afresh instead of using mLoginSession and asks for a new folder under
        // the root. The callback is empty, so the video list is not reloaded afterwards.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        final OneOSFileManage manage = new OneOSFileManage(VideoActivity.this, loginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean success, String msg) {

            }
        });
        manage.manage(FileManageAction.MKDIR, "/", true);
    }

    private void initTransViews() {
        // The badge is attached to the title's transfer icon and stays hidden until
        // refreshTransferList finds at least one task.
        ImageView imageView = $(R.id.ibtn_title_trans);
        mTransferBadgeView = new BadgeView(this);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(imageView);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void startRefreshUIThread() {
        // A new ticker is started only when none is alive, so repeated resumes never run two
        // tickers.
        if (mThread != null && mThread.isAlive()) {
        } else {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        // Sets the ticker's pause flag. The flag takes effect at the top of the ticker's next
        // loop, after its current sleep.
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        // Clears the ticker's pause flag and wakes it if it is waiting.
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        // Flags the ticker to stop and interrupts its sleep or wait. Dropping the reference means
        // the next start creates a fresh thread.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Posts a refresh message and then sleeps 2 s, over and over. An interrupt during the sleep
     * lands in the catch, after which the loop sees stop and ends.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!this.stop) {
                // While paused, the thread waits on its own monitor until resumeThread notifies
                // it. An interrupt also ends the wait.
                if (pause) {
                    try {
                        synchronized (this) {
                            this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    sleep(2 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            // Changes the flag and notifies while holding the same monitor that run waits on, as
            // wait and notify require.
            synchronized (this) {
                pause = false;
                this.notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            this.stop = true;
            this.interrupt();
        }
    }

    /**
     * 刷新传输文件列表
     */
    private synchronized void refreshTransferList() {
        // Runs on the main thread through the handler. It returns early when the service or its
        // upload list is missing.
        OneSpaceService service = MyApplication.getService();
        if (service == null || service.getUploadList() == null) {
            return;
        }

        // The other-task count comes back asynchronously, so the total below uses the value stored
        // from the previous reply.
        if (Configs.TASK_COUNT_ENABLE) {// 获取其他传输任务数量
            getOtherTaskList();
        }

        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();
        int total = uploadCount + downloadCount + otherTransformCount;
        // The badge caps at 99+. For example, 60 uploads, 30 downloads and 15 other tasks give
        // 105, which is shown as 99+. A total of 0 hides the badge.
        if (total > 0) {
            if (total > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(total));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void getOtherTaskList() {
        if (mLoginSession == null) {
            return;
        }

        // A new request is made on each tick while task counting is enabled. Success stores the
        // reported count, and failure resets it to 0 so the badge does not keep an old value.
        OneOSTaskListAPI OneOSTaskListAPI = new OneOSTaskListAPI(mLoginSession);
        OneOSTaskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, int count, List<OtherTransferElement> elements) {
                otherTransformCount = count;
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                otherTransformCount = 0;
            }
        });

        OneOSTaskListAPI.getCount(2);
    }

    private void getOneOSFileList(final int page) {
        // While a token refresh is pending, retry the same page every 2 s (until the screen is
        // destroyed) instead of sending a request that would be rejected.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);//延迟调用
                }
            }, 2 * 1000);
            return;
        }

        // Without a session no request is sent and any loading dialog stays as it is.
        if (mLoginSession == null) {
            return;
        }
        // A new API object is made for each load, so several loads can run at the same time and
        // their callbacks can arrive in any order.
        OneOSListDBAPI OneOSListDBAPI = new OneOSListDBAPI(mLoginSession, mFileType);
        OneOSListDBAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String path) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String tag, OneOSFileType fileType, int total, int pages, int currentPage,
                                  ArrayList<OneOSFile> OneOSFiles) {
                dismissLoading();
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                if (currentPage == 0) {
                    mFileList.clear();
                }
                if (!EmptyUtils.isEmpty(OneOSFiles)) {
                    mFileList.addAll(OneOSFiles);
                    mPage = currentPage;
                    mPages = pages;
                }
                // Clears the selection first, so the showSelectedView call below always receives
                // false and a successful load ends select view.
                notifyRefreshComplete(true);
                if (mFileList.isEmpty())
                    mEmptyLayout.setVisibility(View.VISIBLE);
                else
                    mEmptyLayout.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                showSelectedView(!mSelectedList.isEmpty());
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                mRefreshFooterView.stopLoad();
                mRefreshHeaderView.stopRefresh();
                notifyRefreshComplete(true);
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) { // 服务器未连接
                    new MiDialog.Builder(VideoActivity.this)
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
                } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) { // token 失效，刷新后重试
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);//延迟调用
                        }
                    }, 2 * 1000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                }
            }
        });
        // Chip times are in milliseconds and are sent in seconds. For example, 1000 ms and 5000 ms
        // become 1 and 5. When both are 0, as with the year row's first chip, no time filter is
        // sent.
        if (mStartTime != 0 || mEndTime != 0) {
            OneOSListDBAPI.setTime(mStartTime / 1000, mEndTime / 1000);
        }
        if (mDurationStart != 0 || mDurationEnd != 0) {
            // Duration bounds are already in seconds and are passed on unchanged.
            OneOSListDBAPI.setDuration(mDurationStart, mDurationEnd);
        }
        // The order comes from the saved settings on every request. Creation-time orders map to
        // the server's cttime strings, and the others use the enum's text form.
        mOrderType = FileOrderType.getType(mUserSettings.getFileOrderType());
        String orderType = mOrderType.toString();
        if (mOrderType == FileOrderType.TIME_DESC) {
            orderType = "cttime_desc";
        } else if (mOrderType == FileOrderType.TIME_ASC) {
            orderType = "cttime_asc";
        }
        OneOSListDBAPI.setOrder(orderType);
        OneOSListDBAPI.list(page);
    }

    /*刷新完成*/
    private void notifyRefreshComplete(boolean hasItem) {
        // Every finished load drops the current selection. The rest matches the success path so
        // that a failed load also clears the loading state and sets the empty view.
        mSelectedList.clear();  //清空选择列表
        dismissLoading();
        mAdapter.notifyDataSetChanged();//刷新列表
        if (isSelectionLastPosition) {
            isSelectionLastPosition = false;
        }
        if (mFileList.isEmpty())
            mEmptyLayout.setVisibility(View.VISIBLE);
        else
            mEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * 设置多项模式
     *
     * @param multi    是否多项模式
     */
    public boolean setMultiModel(boolean multi, int position) {
        // Returns false and does nothing when the adapter is already in the requested mode, which
        // makes the calls from onPause and autoPullToRefresh harmless outside multi-select.
        OneOSFileVideoAdapter adapter = getFileAdapter();
        if (adapter.isSelectMode == multi) {
            return false;
        }

        if (multi) {
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mAdapter.setSelectMode(true);
            // A negative position enters multi-select with nothing chosen. When leaving, the
            // position is ignored.
            if (position >= 0) {
                mSelectedList.add(mFileList.get(position));
                getFileAdapter().notifyDataSetChanged();
            }
        } else {
            showSelectAndOperatePanel(false);
            mAdapter.setSelectMode(false);
            getFileAdapter().notifyDataSetChanged();
        }
        return true;
    }

    /**
     * 显示选择操作条
     *
     */
    public void showSelectAndOperatePanel(boolean show) {
        // Shows or hides the title select bar and the bottom manage panel together.
        showSelectBar(show);
        showManageBar(show);
    }

    /**
     * 更新选择和操作条
     */
    private void updateSelectAndManagePanel(boolean isOnlineFile) {
        // isOnlineFile is passed to the panel. It is true only after the MORE action, which
        // switches the panel to its second item set.
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, isOnlineFile);
    }

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> items, final FileManageAction action) {
            if (EmptyUtils.isEmpty(items)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }
            @SuppressWarnings("unchecked")
            ArrayList<OneOSFile> fileElements = (ArrayList<OneOSFile>) items;
            // Set before the action so that the refresh that follows resets it in
            // notifyRefreshComplete.
            isSelectionLastPosition = true;
            final OneOSFileManage manage = new OneOSFileManage(VideoActivity.this, mLoginSession, mTitleLayout, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean success, String msg) {
                    if (!action.equals(FileManageAction.ATTR)) {
                        autoPullToRefresh();
                    }
                }
            });
            if (action.equals(FileManageAction.MORE)) {
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                manage.manage(mFileType, action, fileElements);
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    /**
     * 更新选择条
     *
     */
    public void updateSelectBar(int total, int selected) {
        // Writes the total and selected counts to the title select bar.
        mTitleLayout.updateCount(total, selected);
    }

    /**
     * 更新管理项
     */
    public void updateManageBar(OneOSFileType fileType, ArrayList<OneOSFile> selected, boolean isOnlineFile) {
        // Attaches the listener again before rebuilding the panel items from the given type and
        // selection.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, isOnlineFile, selected);
    }

    /**
     * 显示管理项
     *
     */
    public void showManageBar(boolean show) {
        if (show) {
            // Both calls pass true as the first argument. Hiding also passes false as its second
            // argument.
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    /**
     * 是否显示选择条
     *
     * @param show
     */
    public void showSelectBar(boolean show) {
        // Shows or hides the title select bar with false as the second argument, as
        // updateSelectAndManagePanel's callers expect.
        mTitleLayout.showSelectedView(show, false);
    }

    /**
     * 全选或者全不选
     *
     * @param selectAll 是否全选
     */
    public void doAll(boolean selectAll) {
        // Rebuilds the selection from scratch, either all loaded files or none, without changing
        // the adapter's mode. Files on pages not yet loaded are never included.
        mSelectedList.clear();
        if (selectAll) {
            mSelectedList.addAll(mFileList);
        }
        mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
    }

    private void initEmptyLayout() {
        // Hidden at first. Each load decides whether it is shown.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_video);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_video,
                R.string.info_empty_video);
    }

    /**
     * 下拉刷新
     */
    private void autoPullToRefresh() {
        // After the 350 ms delay, multi-select is left and the list is reloaded from page 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Leaves multi-select if it is active, then reloads page 0. notifyRefreshComplete
                // clears the selection after that load.
                setMultiModel(false, 0);
                getOneOSFileList(0);
            }
        }, 350);
    }

    private void getTimeLine() {
        // Retries every 2 s while a token refresh is pending, in the same way as list loading.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTimeLine();//延迟调用
                }
            }, 2 * 1000);
            return;
        }
        OneOSTimelineAPI OneOSTimelineAPI = new OneOSTimelineAPI(mLoginSession);
        // A reply replaces the stored buckets and rebuilds both chip rows. A failure only shows a
        // toast and keeps the old chips.
        OneOSTimelineAPI.setOnListener(new OneOSTimelineAPI.OnListListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList<TimeLineInfo> fileElements) {
                mTimeList.clear();
                mTimeList.addAll(fileElements);
                updateTime();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        // Asks for month-level buckets for this screen's file type.
        OneOSTimelineAPI.list("month", OneOSFileType.getServerTypeName(mFileType));
    }

    /**
     * Last timeline reply. updateTime reads only this list.
     */
    private ArrayList<TimeLineInfo> mTimeList = new ArrayList<>();
    private ArrayList<String> monthList = new ArrayList<>();
    private ArrayList<String> yearList = new ArrayList<>();

    private void updateTime() {
        // Both chip lists are rebuilt in full. The year row always starts with a 0–0 chip that
        // clears the time filter, and the month row has no such chip.
        monthList.clear();
        yearList.clear();
        mYearList.clear();
        mMonthList.clear();
        mYearList.add(new VideoFilter("拍摄年份", 0, 0));
        for (TimeLineInfo info : mTimeList) {
            // Each bucket's time is split on "-" and must give exactly two parts, year and month.
            // Other shapes are skipped. A part that is not a number makes Integer.parseInt throw.
            String[] times = info.getTime().split("-");
            if (times.length == 2) {
                String year = times[0];
                String month = times[1];
                // The year chip spans local midnight on January 1 of that year up to January 1 of
                // the next year. The month value does not change the range.
                VideoFilter filterYear = new VideoFilter(year, getYearTime(Integer.parseInt(year), Integer.parseInt(month), true), getYearTime(Integer.parseInt(year), Integer.parseInt(month), false));
                // contains() relies on VideoFilter.equals, so several months of one year add a
                // single year entry.
                if (!mYearList.contains(filterYear)) {
                    mYearList.add(filterYear);
                }
                // Calendar months start at 0, hence the minus one. For example, a "Y-03" bucket
                // starts on the 1st of index 2, which is March, and ends at the start of index 3,
                // which is April.
                VideoFilter filterMonth = new VideoFilter(info.getTime(), getMonthTime(Integer.parseInt(year), Integer.parseInt(month) - 1, true), getMonthTime(Integer.parseInt(year), Integer.parseInt(month) - 1, false));
                if (!mMonthList.contains(filterMonth)) {
                    mMonthList.add(filterMonth);
                }
            }
        }
        // Selected positions are not reset here, so a highlight keeps its index even if the
        // rebuilt lists shift.
        mYearAdapter.notifyDataSetChanged();
        mMonthAdapter.notifyDataSetChanged();
    }

    private long getYearTime(int year, int month, boolean isStart) {
        // The millisecond is set to 0 first so that two calls for the same year return the same
        // value. The end value is the exclusive start of the following year.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        if (isStart) {
            calendar.set(year, 0, 1, 0, 0, 0);
            Date time = calendar.getTime();
            return time.getTime();
        } else {
            calendar.set(year + 1, 0, 1, 0, 0, 0);
            Date time = calendar.getTime();
            return time.getTime();
        }
    }

    private long getMonthTime(int year, int month, boolean isStart) {
        // The month argument is 0-based. The end value is the first instant of the following
        // month.
        Calendar calendar = Calendar.getInstance();
        if (isStart) {
            calendar.set(year, month, 1, 0, 0, 0);
            Date time = calendar.getTime();
            return time.getTime();
        } else {
            int nextMonth = month;
            // December rolls over to January of the next year. For example, year Y with month 11
            // ends at Y+1, month 0, day 1.
            if (nextMonth == 11) {//12月
                year++;//年份+1
                nextMonth = 0;
            } else {
                nextMonth++;
            }
            calendar.set(year, nextMonth, 1, 0, 0, 0);
            Date time = calendar.getTime();
            return time.getTime();
        }
    }

    //  排序方式弹框判断
    private int selectedSortId;
    /**
     * Not read or written anywhere else in this class.
     */
    private int selectedFileShow;

    private void showOrderPopView(View view) {
        // Maps the stored order code to a menu category: 0 or 1 is name, 4 or 5 is size, 2 or 3 is
        // creation time. Any other code keeps the previous category.
        if (mUserSettings.getFileOrderType() == 0 || mUserSettings.getFileOrderType() == 1) {
            selectedSortId = 1;
        } else if (mUserSettings.getFileOrderType() == 4 || mUserSettings.getFileOrderType() == 5) {
            selectedSortId = 2;
        } else if (mUserSettings.getFileOrderType() == 2 || mUserSettings.getFileOrderType() == 3) {
            selectedSortId = 3;
        }

        // Three entries with ids 1, 2 and 3. The active one uses the highlighted icon and main
        // color and is flagged true.
        List<MenuItem> menuItemList = new ArrayList<MenuItem>();
        if (selectedSortId == 1) {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_name_s,
                    1, getString(R.string.title_cmd_name_sort),
                    getResources().getColor(R.color.main_color), true));
        } else {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_name,
                    1, getString(R.string.title_cmd_name_sort),
                    getResources().getColor(R.color.text_main_color), false));
        }
        if (selectedSortId == 2) {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_space_s,
                    2, getString(R.string.title_cmd_space_sort),
                    getResources().getColor(R.color.main_color), true));
        } else {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_space,
                    2, getString(R.string.title_cmd_space_sort),
                    getResources().getColor(R.color.text_main_color), false));
        }
        if (selectedSortId == 3) {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_time_s,
                    3, getString(R.string.title_creat_time_sort),
                    getResources().getColor(R.color.main_color), true));
        } else {
            menuItemList.add(new MenuItem(R.drawable.icon_sort_time,
                    3, getString(R.string.title_creat_time_sort),
                    getResources().getColor(R.color.text_main_color), false));
        }


        final DropPopMenu dropPopMenu = new DropPopMenu(this);
        // 三角指示颜色
        dropPopMenu.setTriangleIndicatorViewColor(0x0f000000);
        // 背景图
        dropPopMenu.setBackgroundResource(R.drawable.bg_drop_pop_menu_white_shap);
        dropPopMenu.setItemTextColor(0xFF000000);
        dropPopMenu.setIsShowIcon(true);
        dropPopMenu.setIsShowConfirm(true);
        // Passes the current order so the menu can show the active direction.
        dropPopMenu.setmOrderType(mOrderType);
        dropPopMenu.setOnItemClickListener(new DropPopMenu.OnItemClickListener() {
            // Tapping the active category flips its direction, and tapping another starts it
            // ascending. For example, from NAME_ASC a name tap gives NAME_DESC, and from TIME_DESC
            // a name tap gives NAME_ASC. The choice is saved to the session and the database, and
            // the list is reloaded from page 0.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, MenuItem menuItem) {
                FileOrderType OrderType = null;
                if (menuItem.getItemId() == 1) {
                    selectedSortId = 1;
                    OrderType = mOrderType == FileOrderType.NAME_ASC ? FileOrderType.NAME_DESC : FileOrderType.NAME_ASC;
                } else if (menuItem.getItemId() == 2) {
                    selectedSortId = 2;
                    OrderType = mOrderType == FileOrderType.SIZE_ASC ? FileOrderType.SIZE_DESC : FileOrderType.SIZE_ASC;
                } else if (menuItem.getItemId() == 3) {
                    selectedSortId = 3;
                    OrderType = mOrderType == FileOrderType.TIME_ASC ? FileOrderType.TIME_DESC : FileOrderType.TIME_ASC;
                }
                mOrderType = OrderType;
                mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
                LoginManage.getInstance()
                        .getLoginSession()
                        .setUserSettings(mUserSettings);
                UserSettingDao.update(mUserSettings);
                getOneOSFileList(0);
            }
        });
        dropPopMenu.setMenuList(menuItemList);
        dropPopMenu.show(view);
        // Sets the activity window back to full opacity after the menu is shown.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1.0f;
        getWindow().setAttributes(lp);
    }

    private void showSortDialog() {
        // A bottom sort picker. It applies the chosen order only when isRightSort is true, then
        // saves it and reloads in the same way as the drop menu.
        FileOrderView fileOrderView = new FileOrderView(this,
                mOrderType, false, false, null, new FileOrderView.OnTypeClickListener() {
            @Override
            public void onItemClick(View v, boolean isRightSort, FileOrderType orderType, boolean isByHand) {
                if (isRightSort) {
                    mOrderType = orderType;
                    mUserSettings.setFileOrderType(FileOrderType.getTypeInter(mOrderType));
                    LoginManage.getInstance()
                            .getLoginSession()
                            .setUserSettings(mUserSettings);
                    UserSettingDao.update(mUserSettings);
                    getOneOSFileList(0);
                }
            }
        });
        fileOrderView.showPopupBottom();
    }
}
