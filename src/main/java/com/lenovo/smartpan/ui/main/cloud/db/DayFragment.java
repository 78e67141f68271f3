/*
 * Shows the device's pictures or videos as a timeline in two stacked sticky-header grids: a day
 * grid and a nine-column month grid, both built from the same listing. Each page fetched through
 * OneOSListDBAPI is appended to mFileList. notifyRefreshComplete then groups mFileList into day
 * sections, and updateMonthView regroups a serialized copy of it into month sections. A two-finger
 * pinch, reported by CloudDbActivity's touch listener, cross-fades the two grids and on release
 * picks one. isDayView records which grid is current, and getFileAdapter uses it so that selection
 * mode and panel updates act on the visible grid. Item clicks, long clicks and section header
 * checkboxes edit the shared mSelectedList. The bottom manage panel runs file actions on that
 * selection and then reloads the listing.
 */
package com.lenovo.smartpan.ui.main.cloud.db;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.adapter.OneOSFileBaseAdapter;
import com.lenovo.smartpan.model.adapter.OneOSStickyGridPhotoAdapter;
import com.lenovo.smartpan.model.oneos.OneOSFileManage;
import com.lenovo.smartpan.model.oneos.api.file.OneOSListDBAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.ui.main.cloud.BaseCloudFragment;
import com.lenovo.smartpan.utils.AnimUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.FileManagePanel;
import com.lenovo.smartpan.widget.FileSelectPanel;
import com.lenovo.smartpan.widget.PullToRefreshView;
import com.lenovo.smartpan.widget.sticky.gridview.StickyGridHeadersView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.nineoldandroids.view.ViewHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DayFragment extends BaseCloudFragment {

    private static final String TAG = DayFragment.class.getSimpleName();
    private CloudDbActivity mMainActivity;

    private StickyGridHeadersView mGridView;
    private OneOSStickyGridPhotoAdapter mGridAdapter;
    private PullToRefreshView    mGridPullToRefreshView;
    private FileManagePanel      mManagePanel;
    private PullToRefreshView    mMonthRefreshView;
    private EmptyLayout          mEmptyLayout;
    private RelativeLayout       mGridLayout;
    private RelativeLayout       mMonthGridLayout;

    private StickyGridHeadersView mMonthGridView;

    private OneOSStickyGridPhotoAdapter mMonthGridAdapter;


    /**
     * Set by the header (true) or footer (false) refresh listener. Tells notifyRefreshComplete and
     * updateMonthView whether to end a pull-down or a load-more spinner.
     */
    private boolean isPullDownRefresh = true;

    private List     timeList      = new ArrayList();
    /**
     * Zero-based index of the last page that came back with files. It is left unchanged when a
     * page returns empty.
     */
    private int     mPage        = 0;
    /**
     * Page count reported by the server with the last non-empty page. The footer listener compares
     * mPage against it to decide whether more pages exist.
     */
    private int     mPages       = 0;
    /**
     * True while the day grid is the current view. It picks the adapter in getFileAdapter and the
     * pinch direction and thresholds in the touch listener.
     */
    private boolean isDayView    = true;
    /**
     * Token-wait and re-login retries of the paged listing are posted here, so onDestroy can
     * cancel them with removeCallbacksAndMessages(null).
     */
    private final Handler mHandler = new Handler();

    /**
     * Holds separate copies of the files in mFileList, so month section numbers can be set without
     * touching the day section numbers on the originals.
     */
    protected ArrayList<OneOSFile> mMonthFileList = new ArrayList<OneOSFile>();

    /**
     * True from the moment a second finger goes down until 500 ms after the pinch ends. While set,
     * item clicks, long clicks and header checkbox clicks are ignored, so a pinch does not also
     * open or select a file.
     */
    private boolean isTouchEvent = false;


    /**
     * Copies the list by writing it to an in-memory ObjectOutputStream and reading it back, so the
     * list and its elements must be Serializable. The result shares no objects with src. If the
     * round trip throws IOException or ClassNotFoundException, the exception is swallowed and null
     * is returned.
     */
    public static <T> List<T> deepCopyList(List<T> src) {
        List<T> dest = null;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(src);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in = new ObjectInputStream(byteIn);
            dest = (List<T>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
        }
        return dest;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_cloud_photo, container, false);
        mMainActivity = (CloudDbActivity) getActivity();
        isListShown = false;
        mFileType = mMainActivity.getFileType();
        // Must run before initView, because both grid adapters receive mLoginSession when
        // initAdapter constructs them.
        initLoginSession();
        initView(view);


        return view;
    }

    /**
     * Only the picture and video types get a type-specific empty image and message. For any other
     * type the layout keeps whatever it already shows.
     */
    private void initEmptyLayout(View view) {
        mEmptyLayout = (EmptyLayout) mMainActivity.$(view, R.id.layout_empty, View.GONE);
        if (mFileType == OneOSFileType.PICTURE) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_pic);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_pic, R.string.info_empty_pic);
        } else if (mFileType == OneOSFileType.VIDEO) {
            mEmptyLayout.setEmptyImage(R.drawable.empty_video);
            mEmptyLayout.setEmptyContent(R.string.txt_empty_video, R.string.info_empty_video);
        } else {
            return;
        }
    }

    private void initView(View view) {
        initEmptyLayout(view);
        mManagePanel = (FileManagePanel) mMainActivity.$(view, R.id.layout_operate_bottom_panel);
        // The day grid starts visible and the month grid invisible, matching the initial isDayView
        // = true. Both are later forced visible during a pinch so they can be cross-faded.
        mGridLayout = (RelativeLayout) mMainActivity.$(view,R.id.include_file_grid,View.VISIBLE);
        mMonthGridLayout = (RelativeLayout) mMainActivity.$(view,R.id.include_file_grid_month,View.INVISIBLE);

        // Animation
        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);

        // 下拉刷新
        mGridPullToRefreshView = (PullToRefreshView) mMainActivity.$(view, R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        mMonthRefreshView = (PullToRefreshView) mMainActivity.$(view, R.id.layout_pull_refresh_grid_month);
        mMonthRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mMonthRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);
        initAdapter(view);
        // From here on, every touch the activity forwards reaches the pinch handler below.
        // onDestroy unregisters it again.
        mMainActivity.registerFragmentTouchListener(fragmentTouchListener);
    }

    /**
     * Both adapters are given the same mSelectedList, so a selection made in one grid is the
     * selection the manage panel acts on.
     */
    private void initAdapter(View view) {
        mGridView = (StickyGridHeadersView)mMainActivity.$(view,R.id.gridview_timeline);
        mGridAdapter = new OneOSStickyGridPhotoAdapter(mMainActivity, mFileList, mSelectedList,
                new OneOSFileBaseAdapter.OnMultiChooseClickListener() {

                    @Override
                    public void onClick(View view) {
                        AnimUtils.shortVibrator();
                        // The tapped view carries its item position as an Integer tag. That
                        // position is passed on so setMultiModel can preselect that file.
                        setMultiModel(true, (Integer) view.getTag());
                        updateSelectAndManagePanel(false);
                    }
                }, mLoginSession);
        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> av, View header, long headerId) {
                Log.d(TAG, "onHeaderClick: id = " + header.getId());
            }
        });
        mGridAdapter.setTitleCheckClickListener(CheckClickListener);

        mGridView.setAdapter(mGridAdapter);


        // month
        mMonthGridAdapter = new OneOSStickyGridPhotoAdapter(mMainActivity, mMonthFileList, mSelectedList,
                new OneOSFileBaseAdapter.OnMultiChooseClickListener() {

                    @Override
                    public void onClick(View view) {
                        AnimUtils.shortVibrator();
                        setMultiModel(true, (Integer) view.getTag());
                        updateSelectAndManagePanel(false);
                    }
                }, mLoginSession);
        // The month grid packs nine thumbnails per row, against the day grid's own column setting,
        // to give the zoomed-out look.
        mMonthGridAdapter.setNumColumns(9);
        mMonthGridView = (StickyGridHeadersView)mMainActivity.$(view,R.id.gridview_timeline_month);

        mMonthGridView.setOnItemClickListener(mFileItemClickListener);
        mMonthGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        mMonthGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> av, View header, long headerId) {
                Log.d(TAG, "onHeaderClick: id = " + header.getId());
            }
        });
        mMonthGridView.setAdapter(mMonthGridAdapter);

        mMonthGridView.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.VISIBLE);
    }

    /**
     * Turns two-finger gestures into a switch between the day and month grids. Returning true
     * consumes the event, and false leaves it to the activity. The ratio between the current
     * finger spread and the spread at the second finger-down drives a cross-fade while moving. On
     * release, that ratio picks the view that stays.
     */
    CloudDbActivity.FragmentTouchListener fragmentTouchListener = new CloudDbActivity.FragmentTouchListener() {

        // Locale-independent symbols so the formatted ratio can always be parsed back
        DecimalFormat decimalFormat2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Pinch switching is turned off while selecting, so the adapter in selection mode
            // stays the one on screen.
            if(getFileAdapter().isMultiChooseModel()){
                return false;
            }

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only moves with exactly two pointers count as a pinch. Other moves fall through
                // and return false.
                if (event.getPointerCount() == 2) {
                    //zoom,在屏幕有两个触摸点的时候
                    isTouchEvent = true;
                    double nowFingerDis = distanceBetweenFingers(event);
                    // A spread of 300 px that was 400 px at finger-down gives 0.75. Values below 1
                    // mean the fingers pinched in, and above 1 that they spread out.
                    scaledRatio = (float) (nowFingerDis / lastFingerDis);
                    // In day view only pinching in fades. At 0.75 the day grid gets alpha 0.75 and
                    // the month grid 0.25. In month view only spreading out fades, so a move in
                    // the other direction leaves the alphas alone.
                    if (isDayView && scaledRatio < 1.0f) {
                        ViewHelper.setAlpha(mGridLayout, scaledRatio);
                        ViewHelper.setAlpha(mMonthGridLayout, 1 - scaledRatio);
                    } else if (!isDayView && scaledRatio > 1.0f) {
                        // Clamped so the month alpha (2 - ratio) and the day alpha (ratio - 1)
                        // stay within 0..1. For example, 1.6 gives month 0.4 and day 0.6.
                        if (scaledRatio > 2.0f) {
                            scaledRatio = 2.0f;
                        }
                        ViewHelper.setAlpha(mMonthGridLayout, 2 - scaledRatio);
                        ViewHelper.setAlpha(mGridLayout, scaledRatio - 1);
                    }
                    return true;
                }
                break;
            // When the last finger lifts, the hidden grid is scrolled to the same relative spot as
            // the current one. For example, first visible 37 of 120 gives 0.3083, which rounds to
            // "0.31"; a 130-item other grid then gets selection (int)(130 * 0.31) = 40.
            case MotionEvent.ACTION_UP:
                if(isDayView){
                    mLastClickPosition = mGridView.getFirstVisiblePosition();
                    float percent = Float.parseFloat(decimalFormat2.format((float) mLastClickPosition / mGridView.getCount()));
                    mLastClickPosition = (int) (mMonthGridView.getCount() * percent);
                    mMonthGridView.setSelection(mLastClickPosition);
                }else{
                    mLastClickPosition = mMonthGridView.getFirstVisiblePosition();
                    float percent = Float.parseFloat(decimalFormat2.format((float) mLastClickPosition / mMonthGridView.getCount()));
                    mLastClickPosition = (int) (mGridView.getCount() * percent);
                    mGridView.setSelection(mLastClickPosition);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The second finger has just gone down. Its spread becomes the baseline for
                // scaledRatio, and the current grid is shown fully opaque while the other is
                // transparent.
                if (event.getPointerCount() == 2) {
                    lastFingerDis = distanceBetweenFingers(event);
                    isTouchEvent = true;
                    if (isDayView) {
                        ViewHelper.setAlpha(mGridLayout, 1);
                        ViewHelper.setAlpha(mMonthGridLayout, 0);
                    } else {
                        ViewHelper.setAlpha(mGridLayout, 0);
                        ViewHelper.setAlpha(mMonthGridLayout, 1);
                    }
                    // Both layouts must be VISIBLE for the alpha cross-fade to show anything.
                    // showDayView hides the inactive one again on release.
                    mMonthGridLayout.setVisibility(View.VISIBLE);
                    mGridLayout.setVisibility(View.VISIBLE);
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted, so 2 here means a two-finger
                // pinch is ending.
                if (event.getPointerCount() == 2) {

                    Log.d(TAG, "onTouchEvent:scaledRatio ======================== " + scaledRatio);
                    Log.d(TAG, "onTouchEvent: isDayView======================== " + isDayView);
                    // Thresholds differ per direction: from month view a spread past 1.6 switches
                    // to day; from day view a pinch at or below 0.5 switches to month. scaledRatio
                    // is the value left by the last two-finger move.
                    if (!isDayView) {
                        if (scaledRatio > 1.6) {
                            showDayView(true);
                        } else {
                            showDayView(false);
                        }
                    } else if (isDayView) {
                        if (scaledRatio > 0.5) {
                            showDayView(true);
                        } else {
                            showDayView(false);
                        }
                    }
                    // Keeps isTouchEvent set briefly after the pinch. Any click the grid delivers
                    // for the lifted finger is then still ignored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isTouchEvent = false;
                        }
                    }, 500);
                    return true;
                }
                break;

            default:
                break;
            }

            // Single-finger events and events outside the handled cases are not consumed.
            return false;
        }
    };


    /**
     * Finger spread in pixels recorded at ACTION_POINTER_DOWN. It is the divisor for scaledRatio.
     */
    private double lastFingerDis;
    /**
     * Last spread ratio computed during a pinch move. In month view it is capped at 2.0.
     */
    private float scaledRatio;

    /**
     * Straight-line distance in pixels between pointer indexes 0 and 1. Callers only use it when
     * exactly two pointers are down.
     */
    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }


    /**
     * Handles the checkbox in a day-grid section header. It walks mFileList and adds or removes
     * every file whose section equals the clicked section, then refreshes the adapter and the
     * counts.
     */
    private OneOSStickyGridPhotoAdapter.OnTitleCheckClickListener CheckClickListener = new OneOSStickyGridPhotoAdapter.OnTitleCheckClickListener() {
        @Override
        public void onClick(View view, int section) {
            if(isTouchEvent){
                return;
            }
            CheckBox headerCkeck = (CheckBox) view;
            // The checkbox has already flipped when this runs, so checked means select the whole
            // section. The contains check keeps a file from being added twice.
            if (headerCkeck.isChecked()) {
                for (OneOSFile tmpFile : mFileList) {
                    if(tmpFile.getSection()==section && !mSelectedList.contains(tmpFile)){
                        mSelectedList.add(tmpFile);
                    }
                }
            }else{
                for (OneOSFile tmpFile : mFileList) {
                    if(tmpFile.getSection()==section){
                        mSelectedList.remove(tmpFile);
                    }
                }
            }
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }
    };

    /**
     * Waits one second before starting a header refresh on both pull views. This is used after a
     * file operation so the reload runs as if the user had pulled down.
     */
    protected void autoPullToRefresh() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
                mMonthRefreshView.headerRefreshing();
            }
        }, 1000);
    }

    /**
     * Delegates select-all or clear to the current grid's adapter, then shows the new selected
     * count against the total in the title bar.
     */
    public void doAll(boolean isAll) {
        getFileAdapter().selectAllItem(isAll);
        getFileAdapter().notifyDataSetChanged();
        mMainActivity.mTitleLayout.updateCount(mFileList.size(), mSelectedList.size());
    }

    /**
     * Shared by both grids. In selection mode a tap toggles one file. Otherwise it opens the file
     * in the viewer for its type with the whole list, so the viewer can page through it.
     */
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position and top offset are stored even when the tap is ignored below. They are the
            // scroll target restored after a refresh when isSelectionLastPosition is set.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();
            if (isTouchEvent) {
                return;
            }
            OneOSFileBaseAdapter adapter = getFileAdapter();
            // The checkbox state before toggling decides between removing and adding, keeping the
            // list and the visible tick in step.
            if (adapter.isMultiChooseModel()) {
                CheckBox checkBox = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile onOSFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(onOSFile);
                } else {
                    mSelectedList.add(onOSFile);
                }
                checkBox.toggle();
                adapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);

            } else {
                // Asks the next refresh to scroll back to this position, so the grid returns to
                // the same place after the viewer closes.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
            }
        }
    };

    /**
     * Always returns true so a long press is never also handled as a click.
     */
    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (isTouchEvent) {
                return true;
            }
            OneOSFileBaseAdapter adapter = getFileAdapter();
            if (!adapter.isMultiChooseModel()) {
                // Any earlier selection is dropped, so entering selection mode starts with only
                // the long-pressed file.
                mSelectedList.clear();
                // Enter edit mode
                setMultiModel(true, position);
            } else {
                CheckBox checkBox = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile onOSFile = mFileList.get(position);
                if (checkBox.isChecked()) {
                    mSelectedList.remove(onOSFile);
                } else {
                    mSelectedList.add(onOSFile);
                }
                checkBox.toggle();
                adapter.notifyDataSetChanged();
            }
            // Runs in both branches so the title count and manage panel show the updated
            // selection.
            updateSelectAndManagePanel(false);
            return true;
        }
    };

    public void updateSelectBar(int fileTotal, int selectedCount) {
        mMainActivity.mTitleLayout.updateCount(fileTotal, selectedCount);
    }

    public void updateManageBar(OneOSFileType currentFileType, ArrayList<OneOSFile> selectedList, boolean isMoreOption) {
        mManagePanel.setOnOperateListener(mFileManageListener);
        mManagePanel.updatePanelItems(currentFileType, isMoreOption, selectedList);
    }

    /**
     * Update the select panel or operate panel
     *
     * @param isMoreOption is more option or not
     */
    private void updateSelectAndManagePanel(boolean isMoreOption) {
        // The total shown is mFileList's size, whichever grid is current.
        updateSelectBar(mFileList.size(), mSelectedList.size());
        updateManageBar(mFileType, mSelectedList, isMoreOption);
    }

    public void showSelectBar(boolean isShow) {
        mMainActivity.mTitleLayout.showSelectedView(isShow, false);
    }

    /**
     * Fixes the final state after a pinch: the chosen grid is visible and opaque, the other is
     * invisible and transparent. The activity's time title gets 0 for the day view and 1 for the
     * month view.
     */
    public void showDayView(boolean isDay) {
        if (isDay) {
            isDayView = true;
            mGridLayout.setVisibility(View.VISIBLE);
            mMonthGridLayout.setVisibility(View.INVISIBLE);
            ViewHelper.setAlpha(mGridLayout, 1);
            ViewHelper.setAlpha(mMonthGridLayout, 0);
            mMainActivity.updateTimeTitle(0 );
        } else {//月视图
            isDayView = false;
            mGridLayout.setVisibility(View.INVISIBLE);
            mMonthGridLayout.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(mGridLayout, 0);
            ViewHelper.setAlpha(mMonthGridLayout, 1);
            mMainActivity.updateTimeTitle(1);
        }
    }

    public void showSelectAndOperatePanel(boolean isShow) {
        showManageBar(isShow);
        showSelectBar(isShow);
    }

    /**
     * Receives actions from the bottom panel. MORE and BACK only change which panel items are
     * shown. Any other action goes to OneOSFileManage with the current file type and the
     * selection.
     */
    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, final ArrayList<?> selectedList, final FileManageAction action) {
            if (EmptyUtils.isEmpty(selectedList)) {
                ToastHelper.showToast(R.string.tip_select_file);
                return;
            }

            // The listing reload after the action will restore the day grid's scroll position.
            isSelectionLastPosition = true;

            OneOSFileManage fileManage = new OneOSFileManage(mMainActivity, mLoginSession, mGridLayout, new OneOSFileManage.OnManageCallback() {
                @Override
                public void onComplete(boolean isOk, String msg) {
                    // Every completed action except ATTR triggers a delayed reload, whether it
                    // succeeded or not.
                    if (!action.equals(FileManageAction.ATTR)) {
                        autoPullToRefresh();
                    }
                }
            });
            // MORE rebuilds the panel with the extra option set and BACK returns to the normal
            // set. Neither touches the files.
            if (action.equals(FileManageAction.MORE)) {// more
                Log.d(TAG, "Manage More======");
                updateSelectAndManagePanel(true);
            } else if (action.equals(FileManageAction.BACK)) {
                updateSelectAndManagePanel(false);
            } else {
                fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectedList);
            }
        }

        @Override
        public void onDismiss() {

        }

    };


    /**
     * Shared by both pull views. It leaves selection mode and reloads from page 0, which replaces
     * the list in onSuccess.
     */
    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            isPullDownRefresh = true;
            setMultiModel(false, 0);
            getOneOSFileList(0);
        }
    };

    /**
     * Loads the page after mPage while one remains. With mPages = 3 and mPage = 2, the check 2 < 2
     * fails, so the tip is shown and both footers stop spinning with no request.
     */
    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            isPullDownRefresh = false;
            setMultiModel(false, 0);
            if (mPage < mPages - 1) {
                getOneOSFileList(mPage + 1);
            } else {
                mMainActivity.showTipView(R.string.all_loaded, true);
                mGridPullToRefreshView.onFooterRefreshComplete();
                mMonthRefreshView.onFooterRefreshComplete();
            }
        }
    };

    /**
     * Fetches the first page only when nothing is loaded, so coming back to this screen keeps the
     * current list and scroll position.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mFileList.isEmpty() && timeList.isEmpty()) {
            mMainActivity.showLoading(R.string.loading, true);
            getOneOSFileList(0);
        }
    }

    /**
     * Leaving the screen ends selection mode, hiding the select and manage panels.
     */
    @Override
    public void onPause() {
        super.onPause();
        setMultiModel(false, 0);
    }

    /**
     * Pending mHandler retries are dropped, so a retry posted before destruction does not run
     * later against this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mMainActivity.unRegisterFragmentTouchListener(fragmentTouchListener);
    }

    /**
     * Only records the type. The grids are not reloaded here, and the next listing request uses
     * the new type.
     */
    @Override
    public void setFileType(OneOSFileType mFileType, String s) {
        this.mFileType = mFileType;
        Log.d(TAG, "========Set FileType: " + mFileType);
    }

    /**
     * List files via the OneOS DB API
     */
    private void getOneOSFileList() {
        // Unpaged variant: it refreshes mLoginSession from LoginManage and requests page mPage via
        // list(0, mPage). On success it clears the list only when page 0 comes back, appends the
        // files and regroups, but does not update mPage, mPages or the empty layout.
        Log.d(TAG, "---------File type: " + mFileType);
        // Its retries are posted on a fresh Handler rather than mHandler, so onDestroy does not
        // cancel them.
        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList();
                }
            }, 2000);
        } else {
            // A null session stops the request before LoginManage is consulted for a fresh one.
            if (mLoginSession == null) {
                return;
            }
            mLoginSession = LoginManage.getInstance().getLoginSession();
            OneOSListDBAPI fileListApi = new OneOSListDBAPI(mLoginSession, mFileType);
            OneOSListDBAPI.OnFileDBListListener onFileListListener = new OneOSListDBAPI.OnFileDBListListener() {
                @Override
                public void onStart(String url) {

                }

                @Override
                public void onSuccess(String url, OneOSFileType fileType, int total, int pages, int page, final ArrayList<OneOSFile> files) {
                    if (page == 0) {
                        mFileList.clear();
                    }
                    if (!EmptyUtils.isEmpty(files)) {
                        mFileList.addAll(files);
                    }
                    notifyRefreshComplete(true);

                }

                @Override
                public void onFailure(String url, final int errorNo, String strMsg) {
                    if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        TokenManage.getInstance().refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList();
                            }
                        }, 2000);
                    } else if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED||errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        new MiDialog.Builder(mMainActivity).title(R.string.tips).content(R.string.request_connection_refused).neutral(R.string.confirm).onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                mMainActivity.gotoDeviceActivity(false);
                            }
                        }).show();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                    }
                    notifyRefreshComplete(true);
                }
            };
            fileListApi.setOnFileListListener(onFileListListener);
            // The first argument is passed as 0 and the page is the stored mPage, unlike the paged
            // variant's list(page).
            fileListApi.list(0, mPage);
        }
    }

    /**
     * List files via the OneOS DB API
     *
     * @param page
     */
    private void getOneOSFileList(final int page) {
        // Requests one page of up to 200 files for mFileType and merges it into mFileList. Both
        // the success and failure paths call notifyRefreshComplete, which stops the loading dialog
        // and the pull spinners.
        Log.d(TAG, "---------File type: " + mFileType);
        // While the token is being refreshed, the request is retried every 2 seconds with the same
        // page until the activity no longer reports that a refresh is needed or the screen is
        // destroyed.
        if (mMainActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
        } else {
            // Without a login session no request is made, so the loading dialog and pull spinners
            // are left running.
            if (mLoginSession == null) {
                return;
            }
            OneOSListDBAPI fileListApi = new OneOSListDBAPI(mLoginSession, mFileType);
            OneOSListDBAPI.OnFileDBListListener onFileListListener = new OneOSListDBAPI.OnFileDBListListener() {
                @Override
                public void onStart(String url) {

                }

                @Override
                public void onSuccess(String url, OneOSFileType fileType, int total, int pages, int page, final ArrayList<OneOSFile> files) {
                    // Page 0 replaces the list and later pages are appended. This relies on pages
                    // arriving in order, since the footer listener only requests mPage + 1.
                    if (page == 0) {
                        mFileList.clear();
                    }
                    // mPage and mPages only move when files arrive. An empty page keeps the
                    // earlier values, so load-more asks for the same next page again.
                    if (!EmptyUtils.isEmpty(files)) {
                        mFileList.addAll(files);
                        mPage = page;
                        mPages = pages;
                    }
                    notifyRefreshComplete(true);
                    // The empty placeholder shows only when no files are loaded at all, not when a
                    // later page is empty.
                    mEmptyLayout.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onFailure(String url, final int errorNo, String strMsg) {
                    // Spinners and loading are ended before the error is handled, so a retry
                    // starts from a settled UI.
                    notifyRefreshComplete(true);
                    // An expired login triggers a token refresh and a retry of the same page two
                    // seconds later on mHandler. Connection refused or unknown host shows a dialog
                    // whose confirm button leaves for the device screen. Any other error code is
                    // shown as a toast.
                    if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getOneOSFileList(page);
                            }
                        }, 2000);
                    } else if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED||errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                        new MiDialog.Builder(mMainActivity).title(R.string.tips).content(R.string.request_connection_refused).neutral(R.string.confirm).onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                mMainActivity.gotoDeviceActivity(false);
                            }
                        }).show();
                    } else {
                        ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                    }
                }
            };
            fileListApi.setOnFileListListener(onFileListListener);
            // Page size for every request from this variant, so page n covers files 200n to 200n +
            // 199.
            fileListApi.setPageNum(200);
            fileListApi.list(page);
        }
    }

    /**
     * Rebuilds day sections from mFileList and refreshes the day grid. It then rebuilds the month
     * grid and finally ends the day view's header or footer spinner.
     */
    private void notifyRefreshComplete(boolean isNotifyDataChanged) {
        mMainActivity.dismissLoading();

        List<String> sectionList = new ArrayList<String>();
        int i = 0;
        String day_format = mMainActivity.getResources().getString(R.string.fmt_time_line);
        for (OneOSFile file : mFileList) {
            // File times are in seconds and are scaled to milliseconds for formatting. Pictures
            // are grouped by getCttime instead of getTime.
            String day = FileUtils.formatTime(file.getTime() * 1000L, day_format);
            if (mFileType == OneOSFileType.PICTURE) { //图片查询需要特殊处理
                day = FileUtils.formatTime(file.getCttime() * 1000L, day_format);
            }
            // Sections are numbered in first-seen order of their label. Files dated A, A, B, A get
            // sections 0, 0, 1, 0, and the labels array is [A, B].
            if (!sectionList.contains(day)) {
                sectionList.add(day);
                file.setSection(i++);
            } else {                //保持分组不跳变
                file.setSection(sectionList.indexOf(day));
            }
        }

        String[] secs = new String[sectionList.size()];
        for (i = 0; i < sectionList.size(); i++) {
            secs[i] = sectionList.get(i);
        }
        Log.d(TAG, "notifyRefreshComplete: onTouchEvent section is " + secs.length);
        // The labels array must be set before the data refresh, because section numbers on the
        // files index into it.
        mGridAdapter.updateSections(secs);
        mGridAdapter.notifyDataSetChanged(isNotifyDataChanged);
        // Consumed here, so the scroll restore happens once per click-to-open or file action.
        if (isSelectionLastPosition) {
            mGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        // 月视图
        updateMonthView(isNotifyDataChanged);
        // Only the day view's spinner is ended here. updateMonthView ends the month view's
        // spinner.
        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
    }

    /**
     * Replaces the month list with a fresh serialized copy of mFileList on every refresh. It then
     * numbers month sections in first-seen order exactly as the day pass does, refreshes the month
     * adapter and ends the month pull view's spinner.
     */
    private void updateMonthView(boolean data) {
        // Copying is needed because setSection below would otherwise overwrite the day section
        // numbers on the shared file objects.
        ArrayList<OneOSFile> mTempFileList = (ArrayList<OneOSFile>) deepCopyList(mFileList);
        mMonthFileList.clear();
        mMonthFileList.addAll(mTempFileList);
        List<String> secList = new ArrayList<>();
        int i = 0;
        for (OneOSFile file : mMonthFileList) {
            // Groups by a year-and-month pattern, so all files from one calendar month share one
            // section whatever their day.
            String day = FileUtils.formatTime(file.getTime() * 1000L, "yyyy年MM月");
            if (mFileType == OneOSFileType.PICTURE) { //图片查询需要特殊处理
                day = FileUtils.formatTime(file.getCttime() * 1000L, "yyyy年MM月");
            }
            if (!secList.contains(day)) {
                secList.add(day);
                file.setSection(i++);
            } else {                //保持分组不跳变
                file.setSection(secList.indexOf(day));
            }
        }
        String[] secMonth = new String[secList.size()];
        for (i = 0; i < secList.size(); i++) {
            secMonth[i] = secList.get(i);
        }
        Log.d(TAG, "notifyRefreshComplete: onTouchEvent secMonth is " + secMonth.length);
        // Labels are set before notifying, matching the order used for the day grid.
        mMonthGridAdapter.updateSections(secMonth);
        mMonthGridAdapter.notifyDataSetChanged(data);
        if (isSelectionLastPosition) {
            mMonthGridView.setSelection(mLastClickPosition);
            isSelectionLastPosition = false;
        }
        // Uses the same flag as the day grid, so both pull views finish the same kind of refresh.
        if (isPullDownRefresh) {
            mMonthRefreshView.onHeaderRefreshComplete();
        } else {
            mMonthRefreshView.onFooterRefreshComplete();
        }
    }

    /**
     * Every selection-mode check and change goes through this method, so they follow whichever
     * grid isDayView marks as current.
     */
    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        Log.d(TAG, "getFileAdapter:isDayView  " + isDayView);
        if (isDayView) {
            return mGridAdapter;
        } else {
            return mMonthGridAdapter;
        }
    }


    public void showManageBar(boolean isShow) {
        if(isShow){
            mManagePanel.showPanel(true);
        }else{
            mManagePanel.hidePanel(true,false);
        }
    }

    @Override
    public boolean onBackPressed() {

        // In select mode, back leaves select mode and is consumed; otherwise it is left to the
        // activity.
        if (getFileAdapter().isMultiChooseModel()) {
            setMultiModel(false, 0);
            return true;
        }
        return false;
    }

    /**
     * Returns false and does nothing when the current adapter is already in the requested mode.
     * Otherwise it switches only the current grid's adapter and shows or hides the select and
     * manage panels. Exiting does not clear mSelectedList.
     */
    public boolean setMultiModel(boolean modelType, int position) {
        if (getFileAdapter().isMultiChooseModel() == modelType) {
            return false;
        }
        if (modelType) {// Enter edit mode
            // The panels are refreshed before the preselected file is added, so callers refresh
            // them again afterwards to show the new count.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            getFileAdapter().setIsMultiModel(true);
            // A negative position enters selection mode with nothing preselected. The position
            // indexes mFileList, whichever grid was tapped.
            if (position >= 0) {
                mSelectedList.add(mFileList.get(position));
                getFileAdapter().notifyDataSetChanged();
            }
            return true;
        } else {
            // Exit passes position 0 from several callers, but the position is ignored on this
            // branch.
            showSelectAndOperatePanel(false);
            getFileAdapter().setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Select-all from the panel selects or clears every item through the current adapter and
     * refreshes the counts. Dismissing the panel leaves selection mode.
     */
    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {

        @Override
        public void onSelect(boolean isSelected) {
            getFileAdapter().selectAllItem(isSelected);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            setMultiModel(false, 0);
        }
    };
}
