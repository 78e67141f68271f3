/*
 * Shows the transfer tasks that involve the "/.SafeBox/" folder, grouped under an in-progress
 * header and a completed header, and keeps the list current by polling. A background UIThread
 * posts MSG_REFRESH_UI every 1200 ms to a main-thread handler, which calls refreshTransferList and
 * then getTaskList. That method fetches tasks through OneOSTaskListAPI and rebuilds mTransferList
 * in place; the adapter shares that list. A long press opens a dialog that cancels or deletes the
 * task through OneOSTaskManageAPI and then fetches again. Polling starts only while the host
 * activity's current tab is 2, pauses in onPause, resumes in onResume and stops in onDestroy.
 */
package com.lenovo.smartpan.ui.main.safebox;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.OtherTransferAdapter;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskListAPI;
import com.lenovo.smartpan.model.oneos.api.taskmanage.OneOSTaskManageAPI;
import com.lenovo.smartpan.model.oneos.bean.OtherTransferSection;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.trans.BaseNavFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class OtherFragment extends BaseNavFragment {

    private static final String TAG = "OtherFragment";

    /**
     * Message code the polling thread sends; the handler ignores any other code.
     */
    private static final int MSG_REFRESH_UI = 10;

    private BoxTransActivity transActivity;
    private OneSpaceService mTransferService = null;
    private LoginSession loginSession;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private UIThread mThread = null;
    private OtherTransferAdapter mAdapter;
    /**
     * Rows shown by the adapter, both headers and task sections. Long-click positions from the
     * adapter index straight into this list, so its contents must match what the adapter last
     * drew.
     */
    private List<OtherTransferSection> mTransferList = new ArrayList<>();
    /**
     * Finished safe box tasks, meaning every state other than 0 or 1. The list is handed to the
     * adapter through setFinishedTaskList on each successful fetch.
     */
    private List<OtherTransferSection> mTransferFailedList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_other, null);
        transActivity = (BoxTransActivity) getActivity();
        loginSession = LoginManage.getInstance().getLoginSession();
        initViews(view);
        // Views are set up first because the first poll can reach mAdapter, mRecyclerView and
        // mEmptyLayout as soon as the thread starts.
        initTransferService();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further refresh messages while the fragment is not visible; the thread stays
        // alive.
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wakes a paused thread, or starts one when none exists yet, for example when the tab was
        // not 2 at creation time.
        resumeRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the loop so no more messages reach the handler after the fragment is gone.
        stopRefreshUIThread();
    }

    /**
     * Built with no Looper argument, so it binds to the thread that creates the fragment, which is
     * the main thread. Refreshes therefore run where views may be touched. Exceptions are only
     * printed, so one failed refresh does not stop later ones.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    try {
                        refreshTransferList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initViews(View view) {
        mEmptyLayout = (EmptyLayout) $(view, R.id.layout_empty);
        // The empty view is shown and the list is hidden until a fetch returns at least one safe
        // box task.
        mEmptyLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        // When the service is missing, only an error is logged. Polling can still begin in
        // onResume, because mThread stays null there and resumeRefreshUIThread falls back to
        // startRefreshUIThread.
        if (mTransferService != null) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    private void initAdapter(View view) {
        mRecyclerView = (RecyclerView) $(view, R.id.recycler_view);
        mRecyclerView.setVisibility(View.GONE);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(transActivity);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // The adapter holds this same list instance, so clearing and refilling mTransferList
        // followed by notifyDataSetChanged is enough to update the rows.
        mAdapter = new OtherTransferAdapter(getContext(), mTransferList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int postion) {
                //no need
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Opens the cancel-or-delete dialog for the row at this adapter position.
                showDeleteDialog(position);
                return false;
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int postion) {
                //no need
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int postion) {
                //no need
            }
        });
    }

    /**
     * Uses the row's task state to choose the dialog. States 0 and 1 ask to cancel the running
     * task, and any other state asks to delete its record. Returns false without a dialog when the
     * section holds no element; otherwise it returns true once the dialog is shown.
     */
    private boolean showDeleteDialog(final int position) {
        final OtherTransferSection section = mTransferList.get(position);
        final OtherTransferElement element = section.t;
        if (element == null) {
            return false;
        }
        int msgResId = (element.getState() == 0 || element.getState() == 1) ?
                R.string.tip_cancel_transfer_task : R.string.tip_delete_transfer_record;
        new LenovoDialog.Builder(transActivity).title(msgResId).positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        List<String> pidList = new ArrayList<>();
                        // Sends the single task pid with "cancel" for states 0 and 1 and with
                        // "delete" for every other state. The state is read again when confirm is
                        // pressed.
                        if (element.getState() == 0 || element.getState() == 1) {
                            if (!EmptyUtils.isEmpty(pidList)) {
                                pidList.clear();
                            }
                            pidList.add(element.getPid());
                            deleteRecord(pidList, "cancel");
                        } else {//delete
                            if (!EmptyUtils.isEmpty(pidList)) {
                                pidList.clear();
                            }
                            pidList.add(element.getPid());
                            deleteRecord(pidList, "delete");
                        }
                    }
                }).negative(R.string.cancel).show();
        return true;
    }


    /**
     * Synchronized on the fragment instance. The call only issues the request and returns; results
     * arrive later in the listener.
     */
    private synchronized void refreshTransferList() {
        getTaskList();
    }

    //获取安全盒内的传输任务列表
    private void getTaskList() {
        // Fresh grouping lists are built for each request and filled only in onSuccess, so results
        // from an earlier poll never carry over.
        final List<OtherTransferSection> transferingTaskList = new ArrayList<>();
        final List<OtherTransferSection> finishedTaskList = new ArrayList<>();
        // Without a login session no request is made, and the list keeps whatever it last showed.
        if (loginSession == null) return;
        final OneOSTaskListAPI oneOSTaskListAPI = new OneOSTaskListAPI(loginSession);
        oneOSTaskListAPI.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, int tasktype, List<OtherTransferElement> taskList) {
                // Every successful response replaces all rows instead of appending to them.
                mTransferList.clear();
                mTransferFailedList.clear();
                if (!EmptyUtils.isEmpty(taskList)) {
                    for (OtherTransferElement element : taskList) {
                        if (element == null) continue;
                        int state = element.getState();
                        List<String> srcPath = element.getSrcPath();
                        String copyToPath = element.getToPath();
                        // Only tasks whose first source path or target path contains "/.SafeBox/"
                        // are shown. For example, three matching tasks with states 1, 2 and 3 give
                        // the rows: in-progress header, task 1, completed header, task 2, task 3.
                        // Tasks 2 and 3 also go into mTransferFailedList.
                        if (isSafeBoxTask(srcPath, copyToPath)) {
                            OtherTransferSection section = new OtherTransferSection(element, true);
                            if (state == 0 || state == 1) {
                                transferingTaskList.add(section);
                            } else {
                                finishedTaskList.add(section);
                                mTransferFailedList.add(section);
                            }

                        }else {
                            OtherTransferSection section = new OtherTransferSection(element, false);
                        }
                    }
                    //正在传输
                    OtherTransferSection header = new OtherTransferSection(false, false, transActivity.getResources().getString(R.string.transforming), "");
                    // Each header is added only when its group has tasks, so an empty group shows
                    // no header. The completed header also carries the clear label text.
                    if (!transferingTaskList.isEmpty()) {
                        mTransferList.add(header);
                        mTransferList.addAll(transferingTaskList);
                    }
                    //完成
                    OtherTransferSection header1 = new OtherTransferSection(true, true, transActivity.getResources().getString(R.string.completed),
                            transActivity.getResources().getString(R.string.clear));
                    if (!finishedTaskList.isEmpty()) {
                        mTransferList.add(header1);
                        mTransferList.addAll(finishedTaskList);
                    }
                    mAdapter.setFinishedTaskList(mTransferFailedList);
                    mAdapter.notifyDataSetChanged();
                    // Matching tasks may all be filtered out even when taskList is not empty; in
                    // that case the empty view is shown.
                    if (mTransferList.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                }else{
                    // A null or empty task list switches straight to the empty view.
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
            }

            // A failed fetch leaves the rows and visibility as they were. The next poll, 1200 ms
            // later, tries again.
            @Override
            public void onFailure(String tag, int errorNo, String errString) {

            }
        });
        oneOSTaskListAPI.list(1);
    }

    //删除或取消任务记录
    private void deleteRecord(final List<String> pidList, String reture) {
        final OneOSTaskManageAPI mDeleteTask = new OneOSTaskManageAPI(loginSession);
        mDeleteTask.setOnDeleteTaskLisListener(new OneOSTaskManageAPI.OnDeleteTaskLisListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.tip_delete_success);
                // Fetches again right away, so the row changes without waiting for the next poll
                // tick.
                getTaskList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errString) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errorNo, errString));
            }
        });
        mDeleteTask.delete(pidList, reture);
    }


    /**
     * Only the first source entry and the target path are checked, so srcPath must hold at least
     * one entry and copyToPath must not be null. For example, source "/.SafeBox/a.jpg" with target
     * "/photos/" gives true.
     */
    private boolean isSafeBoxTask(List<String> srcPath, String copyToPath) {
        return srcPath.get(0).contains("/.SafeBox/") ||
                copyToPath.contains("/.SafeBox/");
    }


    private void startRefreshUIThread() {
        // Polling only runs when the activity's current tab index is 2. Otherwise no thread is
        // created, and the next onResume tries again because mThread is still null.
        if (transActivity.mCurTabPosition != 2) return;
        // Prevents a second polling thread while one is alive; a thread that has ended is
        // replaced.
        if (mThread != null) {
            if (mThread.isAlive()) {
                return;
            }
        }
        mThread = new UIThread();
        mThread.start();
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            startRefreshUIThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Cleared after stopping so that a later resume starts a new thread instead of
            // resuming the stopped one.
            mThread = null;
        }
    }

    /**
     * Polling loop controlled by two flags. Pause is checked once at the top of each pass, so
     * pauseThread only sets the flag and one more message may still go out. resumeThread clears
     * the flag under the monitor and calls notify. Checking pause again inside the synchronized
     * block prevents waiting after a resume has already run.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // continue re-tests stop, so the interrupt from stopThread while waiting
                        // ends the loop.
                        continue;
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // Messages go out 1200 ms apart. An interrupt during the sleep is caught, and
                    // the loop then tests stop.
                    Thread.sleep(1200L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt wakes a sleep or wait early, so stop takes effect without waiting out
            // the full interval.
            interrupt();
        }
    }

}
