/*
 * Shows the device's recent-activity records as a paged list, with multi-select deletion and a
 * transfer-count badge on the title bar. Loading runs as a chain: getDate fetches the list of
 * dates, getRecord fetches each date's records one after another into recordList, and updateRecord
 * moves them ten at a time into mRecordList, the list the adapter draws. updateRecord also fires
 * getFileList for each record it moves, to fill in that record's files. mSelectedList is handed to
 * the adapter and holds the chosen items while select mode is on. A background UIThread posts a
 * message every two seconds so the main-thread handler can recount transfers and update the badge.
 */
package com.lenovo.smartpan.ui.recent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Configs;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.RecentAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSActionRecordAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDeleteRecentAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSOperationDateAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSOperationFileAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.bean.ActionRecord;
import com.lenovo.smartpan.model.oneos.bean.MultipleRecent;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.MainActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.BadgeView;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.refresh.NormalFooterView;
import com.lenovo.smartpan.widget.refresh.NormalHeaderView;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseFooterView;
import com.ybao.pullrefreshview.layout.BaseHeaderView;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class RecentFragment extends Fragment {

    private static final String TAG = RecentFragment.class.getSimpleName();

    private static final int MSG_REFRESH_UI = 10;

    private MainActivity mainActivity;
    private TitleBackLayout mTitleBackLayout;
    private RelativeLayout mBottomLayout;
    private NormalHeaderView mRefreshHeaderView;
    private NormalFooterView mRefreshFooterView;
    private EmptyLayout mEmptyLayout;
    private RecyclerView recyclerView;
    private RecentAdapter mAdapter;

    /**
     * Dates returned by the last successful getDate, in server order; getRecord walks them by
     * index through mDateCurPage.
     */
    private ArrayList<String> mDateList = new ArrayList<>();
    /**
     * Records currently shown; the same list object is given to the adapter, so it must be changed
     * in place and followed by a notify call.
     */
    private ArrayList<MultipleRecent> mRecordList = new ArrayList<>();
    /**
     * Items chosen in select mode, also shared with the adapter; showSelectedView and doAll clear
     * it before anything else.
     */
    private ArrayList<MultipleRecent> mSelectedList = new ArrayList<>();
    private LoginSession mLoginSession;

    /**
     * Every ActionRecord fetched for all dates, including those not yet moved into mRecordList by
     * load-more paging.
     */
    private ArrayList<ActionRecord> recordList = new ArrayList<>();
    /**
     * mDatePages is the number of dates and mDateCurPage the index of the date whose records are
     * being requested.
     */
    private int mDatePages = 0;
    private int mDateCurPage = 0;

    /**
     * mRecordCount is the total in recordList once the last date is fetched; mRecordCurCount is
     * how many of them are already in mRecordList.
     */
    private int mRecordCount = 0;
    private int mRecordCurCount = 0;

    /**
     * Set from outside to make the next onStart empty the shown lists before initData runs.
     */
    public boolean isReload=false;
    /**
     * Used only for the delayed getDate retries, so onDestroy can drop pending retries without
     * touching the transfer handler.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated before initViews and initTransViews run, and the activity cast
        // comes first because both of them look up views through mainActivity.
        View view = inflater.inflate(R.layout.fragment_nav_pic, container, false);
        mainActivity = (MainActivity) getActivity();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view);
        initTransViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears what is on screen so initData sees an empty mDateList and calls getDate again.
        if(isReload){
            mDateList.clear();
            mRecordList.clear();
            mAdapter.notifyDataSetChanged();
            isReload=false;
        }
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the badge polling thread while the fragment is off screen; onStart starts a new
        // one through initData.
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public boolean onBackPressed() {
        // A visible manage bar means select mode is on, so Back leaves select mode and reports the
        // key as consumed instead of letting the activity handle it.
        if (mBottomLayout.isShown()) {
            showSelectedView(false);
            mTitleBackLayout.showSelectedView(false, false);
            return true;
        } else {
            return false;
        }
    }

//----------------------------------------View----------------------------------------

    private void initData() {
        // Work is done only while the activity's current page index is 1. The session is re-read
        // each time, so a changed login reaches the adapter.
        if (mainActivity.mCurPageIndex == 1) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
            mAdapter.setLoginSession(mLoginSession);

            // A reload happens only when no dates are loaded or the empty view is showing, so
            // returning to a filled list keeps its contents.
            if (EmptyUtils.isEmpty(mDateList) || mEmptyLayout.isShown())
                getDate();

            startRefreshUIThread();
        }
    }

    private void initViews(View view) {
        mTitleBackLayout = mainActivity. $(view, R.id.layout_title);
        mTitleBackLayout.setBackBtnVisible(false);
        mTitleBackLayout.setTitle(R.string.item_tool_recent);
        mTitleBackLayout.setTransBtnVisible(View.VISIBLE);
        mTitleBackLayout.addTransClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.gotoTransActivity();
            }
        });
        // Select-all fills or empties the selection; dismissing the selection bar clears it and
        // leaves select mode.
        mTitleBackLayout.setOnSelectListener(new TitleBackLayout.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectedAll) {
                doAll(isSelectedAll);
            }

            @Override
            public void onDismiss() {
                doAll(false);
                showSelectedView(false);
            }
        });
        mEmptyLayout = mainActivity. $(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_recent);

        initAdapter(view);

        mRefreshHeaderView = view.findViewById(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView baseHeaderView) {
                // The 300 ms delay lets the header's pull animation settle before getDate starts a
                // full reload.
                baseHeaderView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDate();
                    }
                }, 300);
            }
        });

        mRefreshFooterView = view.findViewById(R.id.pull_load_more_footer);
        mRefreshFooterView.setOnLoadListener(new BaseFooterView.OnLoadListener() {
            @Override
            public void onLoad(final BaseFooterView baseFooterView) {
                baseFooterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Loads the next ten records, or the remainder when ten or fewer are left.
                        // For example, with mRecordCount 25 and mRecordCurCount 10, 15 remain, so
                        // updateRecord(20) is called; on the next pull 5 remain, so
                        // updateRecord(25) is called. When nothing is left, the footer is stopped
                        // here because no getFileList callback will do it.
                        if (mRecordCurCount < mRecordCount) {
                            if ((mRecordCount - mRecordCurCount) > 10)
                                updateRecord(mRecordCurCount + 10);
                            else
                                updateRecord(mRecordCount);
                        } else {
                            ToastHelper.showToast(R.string.all_loaded);
                            mRefreshFooterView.stopLoad();
                        }
                    }
                }, 300);
            }
        });

        mBottomLayout = mainActivity. $(view, R.id.layout_manage, View.GONE);
        Button mDeleteBtn = mainActivity. $(view, R.id.btn_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete needs at least one selected item; otherwise only a toast is shown.
                if (EmptyUtils.isEmpty(mSelectedList))
                    ToastHelper.showToast(getString(R.string.please_select_record));
                else
                    showDeleteDialog();
            }
        });
    }

    private void initAdapter(View view) {
        recyclerView =  mainActivity. $(view, R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mainActivity));
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mainActivity)
                .colorResId(R.color.line_gray).sizeResId(R.dimen.line_common_weight).showLastDivider().build());
        mAdapter = new RecentAdapter(mainActivity, mLoginSession, mRecordList, mSelectedList);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // In select mode the checkbox state decides whether the item is removed from or
                // added to the selection. The checkbox is read before it is toggled, so the list
                // and the box stay in step.
                if (mAdapter.isSelectMode()) {
                    CheckBox mCheckBox = mainActivity. $(view, R.id.cb_select);
                    MultipleRecent recent = mRecordList.get(position);
                    if (mCheckBox.isChecked())
                        mSelectedList.remove(recent);
                    else
                        mSelectedList.add(recent);

                    mCheckBox.toggle();
                    updateSelectView();
                } else {
                    MultipleRecent recent = mRecordList.get(position);
                    // item type 1 is a record title entry
                    if (recent.getItemType() == 1) {
                        TextView tv_time = mainActivity. $(view, R.id.tv_time);
                        Intent intent = new Intent(mainActivity, RecentInfoActivity.class);
                        intent.putExtra(EXTRA_TITLE, tv_time.getText());
                        intent.putExtra(EXTRA_TAG, recent.getRecord().getTag());
                        startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        ArrayList<OneOSFile> files = new ArrayList<>();
                        files.addAll(recent.getRecord().getFileList());
                        FileUtils.openOneOSFile(mLoginSession, mainActivity, 0, files, OneOSFileType.PRIVATE);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press outside select mode enters it; showSelectedView clears the
                // selection first, so the pressed item becomes the only one selected. Inside
                // select mode the press toggles the item the same way a click does.
                if (!mAdapter.isSelectMode()) {
                    showSelectedView(true);
                    mSelectedList.add(mRecordList.get(position));
                } else {
                    CheckBox mCheckBox = mainActivity. $(view, R.id.cb_select);
                    MultipleRecent recent = mRecordList.get(position);
                    if (mCheckBox.isChecked())
                        mSelectedList.remove(recent);
                    else
                        mSelectedList.add(recent);

                    mCheckBox.toggle();
                }
                updateSelectView();
                return true;
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.ibtn_select:
                        // The select button only enters select mode with this item chosen. When
                        // select mode is already on, it does nothing.
                        if (!mAdapter.isSelectMode()) {
                            showSelectedView(true);
                            MultipleRecent recent = mRecordList.get(position);
                            mSelectedList.add(recent);
                            updateSelectView();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private static final int REQUEST_CODE = 999;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TAG = "tag";

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result for this request code restarts the pull-to-refresh header; any other
        // result leaves the list as it is.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mRefreshHeaderView.startRefresh();
        }
    }

    /**
     * Clears the selection in both directions. Leaving select mode does not reset the title bar,
     * so callers that exit also call mTitleBackLayout.showSelectedView(false, false).
     */
    public void showSelectedView(boolean flag) {
        mSelectedList.clear();
        if (flag) {
            mTitleBackLayout.showSelectedView(true);
            mainActivity.setBottomView(View.GONE);
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            mainActivity.setBottomView(View.VISIBLE);
            mBottomLayout.setVisibility(View.GONE);
        }
        mAdapter.setSelectMode(flag);
    }

    private void updateSelectView() {
        // Shows the selected count against the number of shown records.
        mTitleBackLayout.updateCount(mRecordList.size(), mSelectedList.size());
    }

    public void doAll(boolean isSelectedAll) {
        // Rebuilds the selection from scratch: all shown records for select-all, none otherwise. A
        // full notify redraws every checkbox to match.
        mSelectedList.clear();
        if (isSelectedAll) {
            for (MultipleRecent record : mRecordList) {
                mSelectedList.add(record);
            }
        }
        mTitleBackLayout.updateCount(mRecordList.size(), mSelectedList.size());
        mAdapter.notifyDataSetChanged();
    }

//----------------------------------------Deal----------------------------------------

    //------------------------------------Date------------------------------------
    public void getDate() {
        // While the token is being refreshed no request is sent; the call retries itself every 2
        // seconds until isNeedRefreshToken turns false or the screen is destroyed.
        if (mainActivity.isNeedRefreshToken()) {
            // While the token is being refreshed, the call schedules itself again in 2 seconds and
            // then returns.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    getDate();
                }
            }, 2 * 1000L);
            return;
        }

        if (mLoginSession == null) return;

        OneOSOperationDateAPI api = new OneOSOperationDateAPI(mLoginSession);
        api.setListener(new OneOSOperationDateAPI.OnListListener() {

            @Override
            public void onStart(String string) {
                mainActivity.showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String requestTag, ArrayList<String> dateList) {
                // A successful date list resets all paging state, so a reload never mixes old and
                // new records. mDatePages is the number of dates received.
                mRecordList.clear();
                recordList.clear();
                mDateList.clear();
                mDateList.addAll(dateList);
                mDateCurPage = 0;
                mRecordCount = 0;
                mRecordCurCount = 0;
                mDatePages = dateList.size();

                // With dates, the record chain starts at the first one. With none, notifyView
                // shows the empty view and stops loading, because no later callback would do so.
                if (!EmptyUtils.isEmpty(dateList))
                    getRecord(dateList.get(0));
                else
                    notifyView();

                // Any reload leaves select mode, since the items that were selected may no longer
                // be shown.
                showSelectedView(false);
                mTitleBackLayout.showSelectedView(false, false);
            }

            @Override
            public void onFailure(String requestTag, int errorNo, String strMsg) {
                notifyView();
                mainActivity.dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                showSelectedView(false);
                mTitleBackLayout.showSelectedView(false, false);
            }
        });
        api.list();
    }

    private void notifyView() {
        // The empty view follows mRecordList, the shown list, not recordList. It then ends every
        // loading indicator, whichever request finished.
        if (EmptyUtils.isEmpty(mRecordList))
            mEmptyLayout.setVisibility(View.VISIBLE);
        else
            mEmptyLayout.setVisibility(View.GONE);

        mainActivity.dismissLoading();
        mRefreshHeaderView.stopRefresh();
        mRefreshFooterView.stopLoad();
    }

    private void updateDate(int i) {
        // Guards the index so a call past the last date starts no request.
        if (i < mDatePages) {
            getRecord(mDateList.get(i));
        }
    }

    //------------------------------------Record------------------------------------
    private void updateRecord(int end) {
        // Clamps end to the records actually fetched; for example, with 7 records and end 10,
        // items 0 to 6 are moved. An end at or below mRecordCurCount moves nothing.
        if (recordList.size() < end)
            end = recordList.size();

        for (int i = mRecordCurCount; i < end; i++) {
            ActionRecord actionRecord = recordList.get(i);
            String tag = actionRecord.getTag();
            MultipleRecent record = new MultipleRecent(actionRecord);
            mRecordList.add(record);
            // Each moved record gets its own file request; the adapter is notified now, and each
            // row is updated again when its files arrive.
            getFileList(i, tag, record);
        }
        mRecordCurCount = end;
        mAdapter.notifyDataSetChanged();
    }

    private void getRecord(String date) {
        OneOSActionRecordAPI api = new OneOSActionRecordAPI(mLoginSession);
        api.setListener(new OneOSActionRecordAPI.OnListListener() {
            @Override
            public void onStart(String requestTag) {
            }

            @Override
            public void onSuccess(String requestTag, ArrayList<ActionRecord> records) {
                // Records from each date are appended in the order the dates were requested,
                // because each request starts only after the previous one succeeds.
                recordList.addAll(records);

                // Not the last date yet, so the next date is requested. For example, with 3 dates,
                // requests go out for indexes 0, 1 and 2, and only the third success reaches the
                // else branch.
                if (mDateCurPage != (mDatePages - 1)) {
                    mDateCurPage++;
                    updateDate(mDateCurPage);
                } else {
                    // After the last date, the total is fixed and the first ten records are shown.
                    // An empty total needs notifyView here, since no getFileList call will follow.
                    mRecordCount = recordList.size();
                    int end = 10;
                    updateRecord(end);
                    if (EmptyUtils.isEmpty(recordList))
                        notifyView();
                }
            }

            @Override
            public void onFailure(String actionName, int errorNo, String strMsg) {
                // A failure ends the chain. Records already fetched for earlier dates stay in
                // recordList but are not moved to the screen.
                mainActivity.dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                notifyView();
            }
        });
        api.list(date);
    }

    private void getFileList(final int position, final String tag, final MultipleRecent record) {
        // title entries (item type 1) are queried with operation type 4, others with 1
        int type = 1;
        // The record's item type picks the operation type passed to the file API.
        if (record.getItemType() == 1)
            type = 4;
        OneOSOperationFileAPI api = new OneOSOperationFileAPI(mLoginSession, type);
        api.setOnRecentListListener(new OneOSOperationFileAPI.OnRecentListListener() {
            @Override
            public void onStart(String requestTag) {
            }

            @Override
            public void onSuccess(String requestTag, int total, int page, int pageSize, ArrayList<OneOSFile> files) {

                // The record is found by identity, because a reload may have cleared or replaced
                // mRecordList before this reply arrives. If it is gone, no row changes, but the
                // count and loading state are still updated.
                for (int i = 0; i < mRecordList.size(); i++) {
                    MultipleRecent recent = mRecordList.get(i);
                    if (recent == record) {
                        // A record whose file list comes back empty is deleted on the server on
                        // its own, and the delete's success reloads the whole list through getDate.
                        if (EmptyUtils.isEmpty(files)) {
                            ArrayList<MultipleRecent> emptyRecords = new ArrayList<>();
                            emptyRecords.add(recent);
                            deleteRecord(emptyRecords);
                        } else {
                            // The files and total are stored on the shared record, and only its
                            // row is redrawn, at the index where it was found.
                            recent.getRecord().setFileList(files);
                            recent.setTotal(total);
                            mAdapter.notifyItemChanged(i);
                        }
                        break;
                    }
                }
                updateSelectView();
                notifyView();
            }

            @Override
            public void onFailure(String actionName, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
                notifyView();
            }
        });

        api.list(0, tag);
    }

    //------------------------------------Delete------------------------------------
    private void showDeleteDialog() {
        // The count shown in the title is taken when the dialog opens.
        int size = mSelectedList.size();
        new LenovoDialog.Builder(mainActivity)
                .title(String.format(getString(R.string.format_delete_recent_record), size))
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The live selection list is passed, so its current contents at confirm
                        // time are what get deleted.
                        deleteRecord(mSelectedList);
                    }
                }).show();
    }

    private void deleteRecord(ArrayList<MultipleRecent> records) {
        // The server deletes records by tag, so only each record's tag is sent.
        ArrayList<String> list = new ArrayList<>();
        for (MultipleRecent tmp : records) {
            list.add(tmp.getRecord().getTag());
        }
        OneOSDeleteRecentAPI api = new OneOSDeleteRecentAPI(mLoginSession);
        api.setListener(new OneOSDeleteRecentAPI.OnRecentDeleteListener() {

            @Override
            public void onStart(String string) {
            }

            @Override
            public void onSuccess(String requestTag) {
                ToastHelper.showToast(R.string.delete_file_success);
                // A successful delete reloads everything through getDate, which also leaves select
                // mode. On failure only a toast is shown, and the selection stays.
                getDate();
            }

            @Override
            public void onFailure(String requestTag, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, strMsg));
            }
        });
        api.delete(list);
    }

    //-----------------------------Following is Transfer View--------------------------------

    private void initTransViews(View view) {
        ImageView transView = mainActivity. $(view, R.id.ibtn_title_trans);
        // The badge is attached to the title bar's transfer button and starts hidden, until
        // refreshTransferList finds a task count above zero.
        mTransferBadgeView = new BadgeView(mainActivity);
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        mTransferBadgeView.setBadgeMargin(0, 0, 0, 0);
        mTransferBadgeView.setTargetView(transView);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private BadgeView mTransferBadgeView;
    /**
     * Per-kind task counts summed into the badge. otherTransformCount is written by the task-count
     * callback and read on the next refresh.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;
    private int otherTransformCount = 0;

    private UIThread mThread = null;

    private void startRefreshUIThread() {
        // A new polling thread is created only if none exists or the last one has ended, so
        // repeated onStart calls do not run two threads.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }

    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        // Dropping the reference after stopping lets the next startRefreshUIThread create a fresh
        // thread, since a stopped thread cannot be restarted.
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    private synchronized void refreshTransferList() {

        OneSpaceService oss = (MyApplication.getService());
        // Without the service or its upload list, the badge is left unchanged.
        if (oss == null || oss.getUploadList() == null) {
            return;
        }

        // The other-task count request is asynchronous, so this pass sums the value stored by the
        // previous reply.
        if (Configs.TASK_COUNT_ENABLE) {
            getOtherTaskList();
        }

        downloadCount = oss.getDownloadList().size();
        uploadCount = oss.getUploadList().size();
        int taskCount = uploadCount + downloadCount + otherTransformCount;

        // The badge shows the sum, capped as "99+" above 99, and is hidden at zero. For example, 3
        // uploads, 2 downloads and 0 other tasks show "5".
        if (taskCount > 0) {
            if (taskCount > 99) {
                mTransferBadgeView.setText("99+");
            } else {
                mTransferBadgeView.setText(String.valueOf(taskCount));
            }
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void getOtherTaskList() {
        if (null == mLoginSession) return;
        OneOSTaskListAPI taskApi = new OneOSTaskListAPI(mLoginSession);
        taskApi.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String s) {
            }

            @Override
            public void onSuccess(String s, int i, List<OtherTransferElement> list) {
                // The reply's count replaces the stored one; a failure resets it to 0, so a failed
                // request drops other tasks from the badge.
                otherTransformCount = i;
            }

            @Override
            public void onFailure(String s, int i, String s1) {
                otherTransformCount = 0;
            }
        });
        taskApi.getCount(2);
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshTransferList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Background loop that sends one MSG_REFRESH_UI to the handler every 2 seconds until stopped.
     * It can be paused and resumed through its own monitor.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                // A paused thread waits on its own monitor until resumeThread notifies it, then
                // sends at least one more message before checking pause again.
                if (pause) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A new Message each round, since a sent message is owned by the queue and must
                // not be reused. The 2-second sleep sets the badge refresh rate.
                try {
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            // pause is cleared and notify is called while holding the lock that wait uses, so the
            // waiting run loop wakes up.
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        /**
         * Setting stop alone could leave the thread asleep for up to 2 seconds; the interrupt cuts
         * short the sleep or wait so the loop exits promptly.
         */
        public void stopThread() {
            stop = true;
            interrupt();
        }
    }

}
