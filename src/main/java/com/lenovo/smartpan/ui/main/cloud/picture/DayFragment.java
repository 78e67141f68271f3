/*
 * Shows the cloud pictures or videos as a grid grouped under date headers, kept in two parallel
 * lists: a 4-column day view and an 8-column month view. Pages of up to 200 files come from the
 * database list API; each page is appended to mFileList, copied into mAddList and then grouped by
 * notifyRefreshComplete into header and item rows in both lists. A two-finger pinch forwarded by
 * the host activity cross-fades the two RecyclerViews and, on release, switches to one of them.
 * Selection is kept in mSelectedList, which is handed to both adapters, and in each header's
 * mSelectedFileList. Both are updated by the click, long-click and header-checkbox listeners.
 */
package com.lenovo.smartpan.ui.main.cloud.picture;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSGridPhotoAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.GridPhotoSection;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.oneos.bean.SectionHeader;
import com.lenovo.smartpan.ui.main.cloud.BaseCloudFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.nineoldandroids.view.ViewHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.ybao.pullrefreshview.layout.PullRefreshLayout;

import java.util.ArrayList;

/**
 * 按天显示图片
 */
public class DayFragment extends BaseCloudFragment {

    private static final String TAG = DayFragment.class.getSimpleName();
    /**
     * Host activity, cast in onCreateView. Used for view lookup, loading dialogs, the title bar,
     * the time title and the touch listener registry.
     */
    private PictureActivity mMainActivity;

    private FileManagePanel mManagePanel;
    /**
     * Every file loaded so far, in the order pages arrived. Used for counts, for select-all, and
     * as the list handed to the viewer when a file is opened.
     */
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Filled in onSuccess and emptied by notifyRefreshComplete, so each page is grouped into
     * sections only once.
     */
    private ArrayList<OneOSFile> mAddList = new ArrayList<>();//本次添加的列表
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView mMonthRecyclerView;
    private OneOSGridPhotoAdapter mGridAdapter;
    private OneOSGridPhotoAdapter mMonthAdapter;
    private PullRefreshLayout mPullRefreshLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private ArrayList<OneOSFile> mSelectedList = new ArrayList<OneOSFile>();//已选列表
    /**
     * Flat row list for the day grid: a header row, then item rows after it. New item rows are
     * always appended at the end of the list, and updateHeader finds an item's header by walking
     * backwards from the item.
     */
    private ArrayList<GridPhotoSection> mDayPhotoList = new ArrayList<>();
    private ArrayList<GridPhotoSection> mMonthPhotoList = new ArrayList<>();
    /**
     * Both fields are written only when a page returns at least one file. mPage is zero-based.
     */
    private int mPage = 0;//当前页面
    private int mPages = 0;//总页数

    /**
     * True selects the day adapter and list in getAdapter and getPhotoList; false selects the
     * month ones.
     */
    private boolean isDayView = true;//是月视图还是日视图
    /**
     * Current finger distance divided by the distance when the second finger landed. Read again
     * when the pointer lifts.
     */
    private float scaledRatio;
    private double lastFingerDis;
    /**
     * True during a two-finger gesture and for 500 ms after it. The click and long-click listeners
     * return early while it is set.
     */
    private boolean isTouchEvent = false;
    /**
     * Carries the list-request retries. All of its callbacks are removed in onDestroy.
     */
    private final Handler mHandler = new Handler();
    /**
     * Registered with the activity in initView and removed in onDestroy. Returns true for the
     * two-finger steps it handles and false otherwise.
     */
    PictureActivity.FragmentTouchListener fragmentTouchListener = new PictureActivity.FragmentTouchListener() {
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Pinching is ignored in select mode, so the view cannot switch while items are
            // checked.
            if (getAdapter().isSelectMode()) {
                return false;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // When the second finger lands, the baseline distance is recorded and both
                    // lists are made visible. The current list is opaque and the other
                    // transparent, so the move step can cross-fade them.
                    if (ev.getPointerCount() == 2) {
                        lastFingerDis = distanceBetweenFingers(ev);
                        isTouchEvent = true;
                        if (isDayView) {
                            ViewHelper.setAlpha(mRecyclerView, 1.0f);
                            ViewHelper.setAlpha(mMonthRecyclerView, 0);
                        } else {
                            ViewHelper.setAlpha(mRecyclerView, 0);
                            ViewHelper.setAlpha(mMonthRecyclerView, 1.0f);
                        }
                        mMonthRecyclerView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (ev.getPointerCount() == 2) {
                        isTouchEvent = true;
                        double disX = distanceBetweenFingers(ev);
                        // Example: a 300 px baseline and a 150 px current distance give 0.5. In
                        // the day view this sets both alphas to 0.5.
                        scaledRatio = (float) (disX / lastFingerDis);
                        // The day view reacts only to pinching in (ratio below 1) and the month
                        // view only to spreading out (ratio above 1). For a ratio of 1.5 in the
                        // month view, both alphas are 0.5. The clamp at 2 keeps both alphas within
                        // 0 to 1.
                        if (isDayView && scaledRatio < 1f) {
                            //当前为日视图，显示月视图
                            ViewHelper.setAlpha(mRecyclerView, scaledRatio);
                            ViewHelper.setAlpha(mMonthRecyclerView, 1f - scaledRatio);
                        } else if (!isDayView && scaledRatio > 1f) {
                            //当前为月视图，显示日视图
                            if (scaledRatio > 2.0f) scaledRatio = 2.0f;
                            ViewHelper.setAlpha(mMonthRecyclerView, 2 - scaledRatio);
                            ViewHelper.setAlpha(mRecyclerView, scaledRatio - 1);
                        }
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // On ACTION_POINTER_UP the count still includes the lifting finger, so 2 means
                    // a two-finger gesture is ending.
                    if (ev.getPointerCount() == 2) {
                        if (!isDayView) {
                            // From the month view the ratio must pass 1.6 to switch to days. From
                            // the day view a ratio of 0.5 or less switches to months; for example,
                            // 0.4 shows the month view.
                            if (scaledRatio > 1.6) {
                                //滑动到日视图
                                showDayView(true);
                            } else {
                                showDayView(false);
                            }
                        } else if (isDayView) {
                            if (scaledRatio > 0.5) {
                                //滑动到日视图
                                showDayView(true);
                            } else {
                                showDayView(false);
                            }
                        }
                        // The 500 ms delay keeps isTouchEvent set long enough for a click that
                        // follows the lifted fingers to be ignored.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isTouchEvent = false;
                            }
                        }, 500);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // After a plain single-finger touch ends, the hidden list is scrolled to the
                    // visible list's first position.
                    updatePositonView();
                    break;
            }
            return false;
        }
    };

    /**
     * Shared by both adapters. getAdapter() returns the adapter of the current view, so position
     * indexes the matching list.
     */
    private BaseQuickAdapter.OnItemClickListener mFileItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            GridPhotoSection gridPhotoSection = getAdapter().getItem(position);
            if (gridPhotoSection.isHeader)
                return;
            // The position is recorded before the pinch check, so a refresh started from the
            // manage panel can scroll back to it.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            if (isTouchEvent)
                return;
            if (getAdapter().isSelectMode) {
                // The checkbox still shows the state before this click. Checked means the file was
                // selected, so it is removed; otherwise it is added. Its header's selection is
                // updated in the same way.
                boolean isChecked = ((CheckBox) mMainActivity.$(view, R.id.cb_select)).isChecked();
                OneOSFile file = gridPhotoSection.t;
                if (isChecked) {
                    mSelectedList.remove(file);
                    updateHeader(gridPhotoSection, false);
                } else {
                    mSelectedList.add(file);
                    updateHeader(gridPhotoSection, true);
                }
                updateSelectPosition();
                getAdapter().notifyDataSetChanged();
            } else {
                // Passes the file's index in the full loaded list, so the viewer receives every
                // loaded file along with the starting one.
                FileUtils.openOneOSFile(mLoginSession, mMainActivity, mFileList.indexOf(gridPhotoSection.t), mFileList, mFileType);
            }
        }
    };

    /**
     * Outside select mode, a long press enters it with only the pressed file selected. Inside
     * select mode, it toggles the file like a click does.
     */
    private BaseQuickAdapter.OnItemLongClickListener mFileItemLongClickListener = new BaseQuickAdapter.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
            if (isTouchEvent)
                return true;
            GridPhotoSection gridPhotoSection = getAdapter().getItem(position);
            if (gridPhotoSection.isHeader)
                return true;
            if (!getAdapter().isSelectMode) {
                // doAll(false) empties every selection first. setMultiModel then adds just this
                // file to mSelectedList, and updateHeader marks it in its header.
                doAll(false);
                setMultiModel(true, position);
                updateHeader(gridPhotoSection, true);
                updateSelectAndManagePanel(false);
            } else {
                boolean isChecked = ((CheckBox) mMainActivity.$(view, R.id.cb_select)).isChecked();
                OneOSFile file = gridPhotoSection.t;
                if (isChecked) {
                    mSelectedList.remove(file);
                    updateHeader(gridPhotoSection, false);
                } else {
                    mSelectedList.add(file);
                    updateHeader(gridPhotoSection, true);
                }
                updateSelectPosition();
                getAdapter().notifyDataSetChanged();
            }
            updateSelectView();
            return true;
        }
    };

    private BaseQuickAdapter.OnItemChildClickListener mFileItemChildClickListener = new BaseQuickAdapter.OnItemChildClickListener() {

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            GridPhotoSection gridPhotoSection = (GridPhotoSection) adapter.getItem(position);
            if (view.getId() == R.id.ibtn_select) {
                // The select button enters select mode with this file selected only when select
                // mode is off. It does nothing once select mode is on.
                if (!getAdapter().isSelectMode) {
                    showSelectedView(true);
                    mSelectedList.add(gridPhotoSection.t);
                    updateSelectView();
                }
            } else if (view.getId() == R.id.cb_select && gridPhotoSection.isHeader) {
                //select all file in the header
                boolean selectAll = ((CheckBox) mMainActivity.$(view, R.id.cb_select)).isChecked();
                Log.d(TAG, "onItemChildClick: ================================ " + selectAll);
                // The checkbox already holds the new state, so checked selects every file under
                // this header and unchecked clears them.
                doHeaderAll(gridPhotoSection, selectAll);
            }
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View view, ArrayList<?> selectedList, final FileManageAction action) {
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // Makes the next notifyRefreshComplete scroll the day grid back to
                // mLastClickPosition.
                isSelectionLastPosition = true;
                OneOSFileManage fileManage = new OneOSFileManage(mMainActivity, mLoginSession, mEmptyLayout, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean isRefresh, String msg) {
                        // Every action except ATTR reloads the list from page 0 once the operation
                        // reports completion.
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });
                // MORE and BACK only switch the panel between its extended and basic items. Any
                // other action is run on the selected files.
                if (action.equals(FileManageAction.MORE)) {
                    //show more
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    //close more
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
    /**
     * One entry per distinct day label, holding the index of that label's header row in
     * mDayPhotoList. Lookups use indexOf and therefore SectionHeader.equals. mMonSectionList does
     * the same for month labels.
     */
    private ArrayList<SectionHeader> mDaySectionList = new ArrayList<>();
    private ArrayList<SectionHeader> mMonSectionList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_cloud_photo, container, false);
        mMainActivity = (PictureActivity) getActivity();
        isListShown = false;
        // The file type and login session are set before initView, because the empty layout and
        // both adapters use them.
        mFileType = mMainActivity.getFileType();
        initLoginSession();
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first page is requested only when nothing has been loaded, so returning to the
        // screen keeps the list already shown.
        if (mFileList.isEmpty()) {
            mMainActivity.showLoading(R.string.loading, true);
            getOneOSFileList(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaves select mode whenever the fragment pauses.
        setMultiModel(false, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mMainActivity.unRegisterFragmentTouchListener(fragmentTouchListener);
    }

    /**
     * 初始化View
     *
     * @param view
     */
    private void initView(View view) {
        initEmptyLayout(view);
        mManagePanel = (FileManagePanel) mMainActivity.$(view, R.id.layout_operate_bottom_panel);
        //刷新和加载更多
        mPullRefreshLayout = mMainActivity.$(view, R.id.layout_recycler_view, View.VISIBLE);
        mRefreshHeaderView = mMainActivity.$(view, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(BaseHeaderView headerView) {
                // After 300 ms, the refresh leaves select mode and reloads from page 0, which also
                // clears the selection in onSuccess.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //获取列表
                        setMultiModel(false, 0);
                        getOneOSFileList(0);
                    }
                }, 300);
            }
        });
        mRefreshFooterView = mMainActivity.$(view, R.id.pull_load_more_footer);
        //加载更多
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(BaseFooterView pullLoadMoreFooterView) {
                pullLoadMoreFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with mPages = 3 and mPage = 2, 2 + 1 >= 3, so this is the last
                        // page. When nothing has loaded yet, mPages is 0 and the toast is shown
                        // too.
                        if (mPage + 1 >= mPages) {
                            // 最后一页
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        } else {
                            // The next page is requested. onSuccess advances mPage only when the
                            // page returned files.
                            getOneOSFileList(mPage + 1);
                        }
                    }
                }, 300);
            }
        });
        // The adapters and RecyclerViews are created before the touch listener is registered,
        // because the listener uses both views.
        initAdapter(view);
        mMainActivity.registerFragmentTouchListener(fragmentTouchListener);
    }

    /**
     * Euclidean distance between pointers 0 and 1. For example, offsets of 3 and 4 px give 5 px.
     */
    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * 展示view
     */
    public void showDayView(boolean toDay) {
        // Positions are synced using the view that is still current, before isDayView changes. The
        // time title gets 0 for the day view and 1 for the month view.
        updatePositonView();
        if (toDay) {
            isDayView = true;
            mRecyclerView.setVisibility(View.VISIBLE);
            mMonthRecyclerView.setVisibility(View.GONE);
            ViewHelper.setAlpha(mRecyclerView, 1.0f);
            ViewHelper.setAlpha(mMonthRecyclerView, 0);
            mMainActivity.updateTimeTitle(0);
        } else {
            isDayView = false;
            mRecyclerView.setVisibility(View.GONE);
            mMonthRecyclerView.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(mMonthRecyclerView, 1.0f);
            ViewHelper.setAlpha(mRecyclerView, 0);
            mMainActivity.updateTimeTitle(1);
        }
    }

    /**
     * Copies the current grid's first visible adapter position to the other grid. The same number
     * is used in both lists, although their rows differ.
     */
    private void updatePositonView() {
        if (isDayView) {
            mLastClickPosition = ((GridLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            mMonthRecyclerView.scrollToPosition(mLastClickPosition);
        } else {
            mLastClickPosition = ((GridLayoutManager) mMonthRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            mRecyclerView.scrollToPosition(mLastClickPosition);
        }
    }

    /**
     * 初始化EmptyLayout
     */
    private void initEmptyLayout(View contentView) {
        mEmptyLayout = mMainActivity.$(contentView, R.id.layout_empty, View.GONE);
        // Pictures and videos each get their own empty image and texts. Other types keep the
        // layout's defaults.
        if (mFileType == OneOSFileType.PICTURE) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
        } else if (mFileType == OneOSFileType.VIDEO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_video);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_video, R.string.info_empty_video);
        }
    }

    /**
     * 初始化适配器
     */
    private void initAdapter(View view) {
        // Both adapters share the three listeners and the same selected list. The day grid uses 4
        // columns, and the month grid uses 8 columns and starts hidden.
        mGridAdapter = new OneOSGridPhotoAdapter(mMainActivity, mLoginSession, mDayPhotoList, mSelectedList);
        mGridAdapter.setOnItemClickListener(mFileItemClickListener);
        mGridAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mRecyclerView = mMainActivity.$(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 4));
        mGridAdapter.setNumColumns(4);
        mRecyclerView.setAdapter(mGridAdapter);

        mMonthAdapter = new OneOSGridPhotoAdapter(mMainActivity, mLoginSession, mMonthPhotoList, mSelectedList);
        mMonthAdapter.setOnItemClickListener(mFileItemClickListener);
        mMonthAdapter.setOnItemLongClickListener(mFileItemLongClickListener);
        mMonthAdapter.setOnItemChildClickListener(mFileItemChildClickListener);
        mMonthRecyclerView = mMainActivity.$(view, R.id.recycler_view_month);
        mMonthRecyclerView.setLayoutManager(new GridLayoutManager(mMainActivity, 8));
        mMonthAdapter.setNumColumns(8);
        mMonthRecyclerView.setAdapter(mMonthAdapter);
        mMonthRecyclerView.setVisibility(View.GONE);

    }

    /**
     * 设置文件类型
     *
     * @param type
     * @param fileId
     */
    @Override
    public void setFileType(OneOSFileType type, String fileId) {
        // Only the type is stored; fileId is not used here.
        mFileType = type;
    }

    /**
     * 点击返回按钮
     *
     * @return
     */
    @Override
    public boolean onBackPressed() {
        // In select mode, Back leaves it and clears both the header selections and the selected
        // list, returning true. Otherwise it returns false.
        if (getAdapter().isSelectMode()) {
            showSelectAndOperatePanel(false);
            doAllHeader(false);
            mSelectedList.clear();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        // Always returns null. The grid adapters are reached through getAdapter instead.
        return null;
    }

    private OneOSGridPhotoAdapter getAdapter() {
        if (isDayView)
            return mGridAdapter;
        else
            return mMonthAdapter;
    }

    /**
     * Reloads the list from page 0 after 1 s, giving the management operation time to finish.
     */
    protected void autoPullToRefresh() {
        // Uses a new Handler, so this callback is not among those removed in onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getOneOSFileList(0);
            }
        }, 1000);
    }

    /**
     * Groups the files in mAddList under day and month headers, then refreshes both grids, the
     * footer, the header, the panels and the empty state. isMulti decides whether the select panel
     * stays open.
     */
    private void notifyRefreshComplete(final boolean isMulti) {
        mMainActivity.dismissLoading();
        String formatDay = mMainActivity.getResources().getString(R.string.fmt_time_line);
        String formatMonth = "yyyy年MM月";
        for (OneOSFile file : mAddList) {
            // File times are in seconds and are multiplied by 1000 for milliseconds. Pictures use
            // getCttime instead of getTime. The day pattern comes from a resource; the month
            // pattern is fixed.
            String day = FileUtils.formatTime(file.getTime() * 1000L, formatDay);
            String month = FileUtils.formatTime(file.getTime() * 1000L, formatMonth);
            if (mFileType == OneOSFileType.PICTURE) {
                day = FileUtils.formatTime(file.getCttime() * 1000L, formatDay);
                month = FileUtils.formatTime(file.getCttime() * 1000L, formatMonth);
            }
            //日视图
            SectionHeader dayHeader = new SectionHeader(day);
            // Example: files A and B on day d1 and C on day d2, added to empty lists, give [H(d1:
            // A, B), A, B, H(d2: C), C], with stored start indexes 0 and 3.
            int index = mDaySectionList.indexOf(dayHeader);
            if (index == -1) {
                //新增一个section
                GridPhotoSection section = new GridPhotoSection(day);
                section.mFileList.add(file);
                mDayPhotoList.add(section);
                // The new header row is the last element, so size - 1 is its index.
                dayHeader.setStartIndex(mDayPhotoList.size() - 1);
                mDaySectionList.add(dayHeader);
            } else {
                //添加文件到对应的section
                int startPosition = mDaySectionList.get(index).getStartIndex();
                GridPhotoSection photoSection = mDayPhotoList.get(startPosition);
                photoSection.mFileList.add(file);
            }
            // Each file gets its own item row, whether its header is new or existing.
            mDayPhotoList.add(new GridPhotoSection(file));

            //月视图
            SectionHeader monHeader = new SectionHeader(month);
            int monIndex = mMonSectionList.indexOf(monHeader);
            if (monIndex == -1) {
                //新增一个section
                GridPhotoSection section = new GridPhotoSection(month);
                section.mFileList.add(file);
                mMonthPhotoList.add(section);
                monHeader.setStartIndex(mMonthPhotoList.size() - 1);
                mMonSectionList.add(monHeader);
            } else {
                //添加文件到对应的section
                int startPosition = mMonSectionList.get(monIndex).getStartIndex();
                GridPhotoSection photoSection = mMonthPhotoList.get(startPosition);
                photoSection.mFileList.add(file);
            }
            mMonthPhotoList.add(new GridPhotoSection(file));
        }
        // 已加入视图，避免下次刷新重复添加
        mAddList.clear();
        // The saved position is restored only in the day grid.
        if (isSelectionLastPosition) {
            mRecyclerView.scrollToPosition(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        mGridAdapter.notifyDataSetChanged();
        mMonthAdapter.notifyDataSetChanged();
        mMainActivity.dismissLoading();
        mRefreshFooterView.stopLoad();
        mRefreshHeaderView.stopRefresh();
        // Select mode stays open when later pages are appended and is closed after page 0.
        // onSuccess sets isMulti to false for page 0.
        showSelectAndOperatePanel(isMulti);

        // The empty layout replaces the list only when no files are loaded at all.
        if (EmptyUtils.isEmpty(mFileList)) {
            mPullRefreshLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mPullRefreshLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
        updateSelectBar(mFileList.size(), mSelectedList.size());
    }


    /**
     * 进入多选模式
     *
     * @param isMulti
     */
    public boolean setMultiModel(boolean isMulti, int position) {
        // Returns false and does nothing when the current adapter is already in the requested
        // mode. Returns true when it switched.
        if (getAdapter().isSelectMode() == isMulti)
            return false;
        if (isMulti) {
            // position indexes the current view's row list, and that row's file becomes the first
            // selection.
            mSelectedList.add(getPhotoList().get(position).t);
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            getAdapter().setSelectMode(true);
            getAdapter().notifyDataSetChanged();
        } else {
            showSelectAndOperatePanel(false);
            getAdapter().setSelectMode(false);
            getAdapter().notifyDataSetChanged();
        }
        return true;
    }

    /**
     * 请求数据库文件列表
     *
     * @param current 当前页面
     */
    private void getOneOSFileList(final int current) {
        // While a token refresh is pending, the request is retried every 2 s with no limit, until
        // the activity reports no refresh is needed or the screen is destroyed.
        if (mMainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(current);
                }
            }, 2000);
        } else {
            // Without a login session, no request is made.
            if (mLoginSession == null)
                return;
            OneOSListDBAPI dbAPI = new OneOSListDBAPI(mLoginSession, mFileType);
            dbAPI.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
                @Override
                public void onStart(String msg) {
                }

                @Override
                public void onSuccess(String responseMsg, OneOSFileType fileType, int total, int pages, int current, ArrayList<OneOSFile> fileList) {
                    // Page 0 replaces everything, including the selection and both section
                    // indexes.
                    if (current == 0) {
                        mFileList.clear();
                        mSelectedList.clear();
                        mDaySectionList.clear();
                        mDayPhotoList.clear();
                        mMonSectionList.clear();
                        mMonthPhotoList.clear();
                    }
                    // An empty page leaves mPage and mPages unchanged, so the next load-more asks
                    // for the same page number again.
                    if (!EmptyUtils.isEmpty(fileList)) {
                        mFileList.addAll(fileList);
                        mAddList.clear();
                        mAddList.addAll(fileList);
                        mPage = current;
                        mPages = pages;
                    }
                    // Later pages keep the current select mode; page 0 always leaves it.
                    boolean isMulti = getAdapter().isSelectMode();
                    if (current == 0) isMulti = false;
                    notifyRefreshComplete(isMulti);
                }

                @Override
                public void onFailure(String responseMsg, final int errorNo, String strMsg) {
                    // The UI is finished even on failure. mAddList was emptied by the previous
                    // completion, so no rows are added.
                    notifyRefreshComplete(false);
                    // A refused connection or unknown host shows a dialog whose button leads to
                    // the device screen.
                    if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        // 连接设备失败
                        new MiDialog.Builder(mMainActivity).title(R.string.tips).
                                content(R.string.request_connection_refused)
                                .neutral(R.string.confirm).onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                mMainActivity.gotoDeviceActivity(false);
                            }
                        }).show();
                    } else if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        // When not logged in, a token refresh is started and the same page is
                        // requested again after 2 s through mHandler, with no retry limit.
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(current);
                            }
                        }, 2000);
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                    }
                }
            });
            // Sets the page size to 200 files before the request for the given page.
            dbAPI.setPageNum(200);
            dbAPI.list(current);
        }
    }

    /**
     * 显示底部按钮和管理工具栏
     *
     * @param show true 显示
     */
    private void showSelectAndOperatePanel(boolean show) {
        // Switches the title bar's select view, the panel and the adapter's select mode together,
        // through showSelectedView, then shows or hides the panel.
        showSelectedView(show);
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(false, true);
        }
    }

    /**
     * 更新选择标题栏和工具栏
     *
     * @param isMore true:更多 false:显示工具栏
     */
    private void updateSelectAndManagePanel(boolean isMore) {
        // Refreshes both counts in the title bar and rebuilds the panel items for the current
        // selection.
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, isMore);
    }

    /**
     * 更新多选标题栏
     *
     * @param allCount
     * @param selectCount
     */
    public void updateSelectBar(int allCount, int selectCount) {
        mMainActivity.mTitleLayout.updateCount(allCount, selectCount);
    }

    /**
     * 更新管理栏
     *
     * @param fileType    文件类型
     * @param selectList  选择的文件列表
     * @param isShowMore  true 显示更多操作选项，false 显示基本操作选项
     */
    public void updateManageBar(OneOSFileType fileType, ArrayList<OneOSFile> selectList, boolean isShowMore) {
        // The operate listener is set again on every update before the panel items are rebuilt.
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(fileType, isShowMore, selectList);
    }

    /**
     * 显示管理栏
     *
     * @param show true 显示，false 隐藏
     */
    public void showManageBar(boolean show) {
        if (show) {
            mManagePanel.showPanel(true);
        } else {
            mManagePanel.hidePanel(true, false);
        }
    }

    /**
     * 全选或者全取消
     *
     * @param selectAll true:全部选择 false:全不选择
     */
    public void doAll(boolean selectAll) {
        // Clears the global selection and every header's selection, then refills both when
        // selectAll is true. Only headers in the current view's list are touched; the other view's
        // headers keep their lists.
        mSelectedList.clear();
        for (GridPhotoSection section : getPhotoList()) {
            if (section.isHeader)
                section.mSelectedFileList.clear();
        }
        if (selectAll) {
            mSelectedList.addAll(mFileList);
            for (GridPhotoSection section : getPhotoList()) {
                if (section.isHeader)
                    section.mSelectedFileList.addAll(section.mFileList);
            }
        }
        mMainActivity.mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
        getAdapter().notifyDataSetChanged();
    }


    /**
     * 选择事件
     */
    private void updateSelectPosition() {
        // Called after each single toggle: refreshes the panel's basic items and the title bar's
        // selected count.
        updateSelectAndManagePanel(false);
        mMainActivity.mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }


    /**
     * 更新工具栏的选中栏
     */
    private void updateSelectView() {
        // Refreshes the panel's star items for the current selection and updates the title bar
        // counts.
        mManagePanel.updateStarItems(mFileType, false, true, mSelectedList);
        mMainActivity.mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * 显示选择界面
     *
     * @param show true 显示，false 不显示
     */
    public void showSelectedView(boolean show) {
        // Shows or hides the title bar's select view and the panel. Only the current view's
        // adapter changes select mode.
        if (show) {
            mMainActivity.mTitleLayout.showSelectedView(true);
            mManagePanel.setVisibility(View.VISIBLE);
            mManagePanel.showPanel(true);
        } else {
            mMainActivity.mTitleLayout.showSelectedView(false, false);
            mManagePanel.setVisibility(View.GONE);
            mManagePanel.hidePanel(true, false);
        }
        getAdapter().setSelectMode(show);
    }

    /**
     * 更新Header
     *
     * @param selected true:选择 false:反选
     */
    private void updateHeader(GridPhotoSection gridPhotoSection, boolean selected) {
        // Walks backwards from the item's row to the nearest header and adds or removes the file
        // there. Example: in [H, A, B], B at row 2 checks rows 2 and 1, then updates H at row 0.
        // An item not found gives -1, and nothing changes.
        OneOSFile file = gridPhotoSection.t;
        int position = getPhotoList().indexOf(gridPhotoSection);
        Log.d(TAG, "updateHeader: position is " + position);
        while (position >= 0) {
            GridPhotoSection section = getPhotoList().get(position);
            if (section.isHeader) {
                if (selected) {
                    section.mSelectedFileList.add(file);
                } else {
                    section.mSelectedFileList.remove(file);
                }
                break;
            } else {
                position--;
            }
        }
    }

    /**
     * 选择或者反选所有 相同GridPhoto.time的文件
     *
     * @param selectAll true:全选 false:反选
     */
    private void doHeaderAll(GridPhotoSection gridPhotoSection, boolean selectAll) {
        // Removing before adding keeps each file of the section only once in mSelectedList.
        // Deselecting removes only the files this header had marked.
        if (selectAll) {
            gridPhotoSection.mSelectedFileList.clear();
            gridPhotoSection.mSelectedFileList.addAll(gridPhotoSection.mFileList);
            mSelectedList.removeAll(gridPhotoSection.mFileList);
            mSelectedList.addAll(gridPhotoSection.mFileList);
        } else {
            mSelectedList.removeAll(gridPhotoSection.mSelectedFileList);
            gridPhotoSection.mSelectedFileList.clear();
        }
        updateSelectPosition();
        getAdapter().notifyDataSetChanged();
    }

    /**
     * 选择或者反选所有 header 所包含的
     *
     * @param selectAll
     */
    private void doAllHeader(boolean selectAll) {
        // Changes header selections only; callers clear or fill mSelectedList themselves.
        if (selectAll) {
            for (GridPhotoSection section : getPhotoList()) {
                if (section.isHeader) {
                    section.mSelectedFileList.clear();
                    section.mSelectedFileList.addAll(section.mFileList);
                }
            }
        } else {
            for (GridPhotoSection section : getPhotoList()) {
                if (section.isHeader) {
                    section.mSelectedFileList.clear();
                }
            }
        }
    }


    /**
     * Chooses the same view as getAdapter, so positions from an adapter index this list.
     */
    private ArrayList<GridPhotoSection> getPhotoList() {
        if (isDayView) {
            return mDayPhotoList;
        } else {
            return mMonthPhotoList;
        }
    }

}
