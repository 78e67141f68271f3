/*
 * Shows the device's transfer tasks for mTransType 1 as a sectioned list and lets the user pause,
 * continue, retry, delete or clear them. A background UIThread posts a message every 3 seconds to
 * the handler, which calls getAllTask. That starts a chained fetch of status 1, then 3, then 2
 * through OneOSBDGetTaskAPI, filling the active, failed and complete lists; refreshTransferList
 * then flattens them into headers and rows for the adapter. The requestComplete flag keeps only
 * one fetch chain running at a time. Task commands go through OneOSBDManageTaskAPI and request a
 * fresh fetch on success, while onCreateView, onResume, onPause and onDestroy start, resume, pause
 * and stop the poller.
 */
package com.lenovo.smartpan.ui.main.baidutrans;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.DeviceBDTaskAdapter;
import com.lenovo.smartpan.model.baidu.DeviceBDTaskInfo;
import com.lenovo.smartpan.model.baidu.DeviceBDTaskSection;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDGetTaskAPI;
import com.lenovo.smartpan.model.oneos.api.baidu.OneOSBDManageTaskAPI;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ToBaiduFragment extends Fragment{ // Upload
    private static final String TAG = "ToBaiduFragment";

    /**
     * Message code posted by UIThread; the handler answers it with getAllTask.
     */
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Host activity, cast in initViews. It supplies cloutType, the $ view lookup, the loading
     * dialog and the token-refresh check that runs before every fetch.
     */
    private BDTransByDeviceActivity mCurActivity;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private DeviceBDTaskAdapter mAdapter;

    /**
     * Flattened rows for the adapter: each non-empty section contributes a header followed by its
     * tasks. The adapter holds this same instance, so refreshTransferList mutates it in place and
     * never reassigns it.
     */
    private ArrayList<DeviceBDTaskSection> mTransTaskList = new ArrayList<>();
    /**
     * The three raw lists hold the last successful fetch for statuses 1, 3 and 2. The getTaskList
     * callbacks replace their contents wholesale.
     */
    private ArrayList<DeviceBDTaskInfo> mActiveTaskList = new ArrayList<>();
    private ArrayList<DeviceBDTaskInfo> mCompleteTaskList = new ArrayList<>();
    private ArrayList<DeviceBDTaskInfo> mFailedTaskList = new ArrayList<>();

    /**
     * Passed to the adapter and to every get, cmd and clean request; nothing here changes it.
     */
    private int mTransType = 1;
    public class UIThread extends Thread{
        /**
         * Both flags are volatile because the main thread writes them while this loop reads them.
         */
        private volatile boolean stop = false;
        private volatile boolean pause = false;
        public void run(){
            while(!stop){
                // The flag is checked again inside the monitor, so a resumeThread() that lands
                // before wait() is not missed.
                if(pause){
                    try {
                        synchronized (this) {
                            while (pause && !stop) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checked after waking from wait, so a stop that arrives during a pause exits
                // without posting another refresh.
                if (stop) {
                    break;
                }
                // Each pass posts one refresh message and then sleeps 3 s, so refreshes reach the
                // handler about every 3 seconds while not paused. getAllTask drops any tick that
                // arrives while a fetch is still running.
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG,"Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }
        /**
         * Only sets the flag, with no notify. The loop notices it on its next pass, so at most one
         * more refresh message can be posted after pausing.
         */
        public void pauseThread() {
            pause = true;
        }
        /**
         * Sets stop and interrupts, so a thread blocked in wait() or sleep() wakes at once. An
         * InterruptedException from wait() is caught, and the stop check after it ends the loop.
         */
        public void stopThread() {
            stop = true;
            interrupt();
        }
    }
    private UIThread mThread = null;
    /**
     * Used only for the delayed token-refresh retries in getTaskList, which lets onDestroy cancel
     * them with removeCallbacksAndMessages.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        initViews(view);
        // The thread starts unpaused, so it begins posting refreshes as soon as the view is
        // created, before onResume runs.
        startRefreshUIThread();
        return view;
    }

    /**
     * Guard for the fetch chain. It is false from getAllTask until the chain ends with the
     * complete-task result or with any failure.
     */
    private boolean requestComplete = true;
    @Override
    public void onResume() {
        super.onResume();
        // Reset before fetching, so returning to the screen always starts a new chain even if an
        // earlier chain left the guard false.
        requestComplete = true;
        getAllTask();
        resumeRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending token-refresh retries before the poller is stopped.
        mHandler.removeCallbacksAndMessages(null);
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        // The host must be BDTransByDeviceActivity; any other host throws ClassCastException here.
        mCurActivity = (BDTransByDeviceActivity) getActivity();
        initEmptyLayout(view);

        mRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity).colorResId(R.color.line_gray).
                sizeResId(R.dimen.line_common_weight).showLastDivider().build());
        // The adapter receives the same mTransTaskList instance that refreshTransferList later
        // rebuilds.
        mAdapter = new DeviceBDTaskAdapter(mCurActivity, mTransTaskList, mTransType, mCurActivity.cloutType);
        mRecyclerView.setAdapter(mAdapter);

        initAdapter();

    }

    private void initEmptyLayout(View v){
        mEmptyLayout = mCurActivity.$(v, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        // cloutType 0 and 1 pick different empty-state tips; any other value sets no content here.
        if(mCurActivity.cloutType == 0){
            mEmptyLayout.setEmptyContent(R.string.tip_no_upload_baidu);
        }else if(mCurActivity.cloutType == 1){
            mEmptyLayout.setEmptyContent(R.string.tip_no_upload_tianyi);
        }
    }

    private void initAdapter() {
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The control icon and the progress bar map the task status to a command. Statuses
                // 1, 3 and 0 send 1 (pause loading text), 4 sends 2 (continue), 6 sends 4 (try
                // again), and any other status does nothing. For example, a task with status 4
                // leads to operateTask(id, 2).
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    DeviceBDTaskSection section = mAdapter.getItem(position);
                    DeviceBDTaskInfo task = section.t;
                    if (task != null) {
                        int status = task.getStatus();
                        int taskId = task.getId();
                        if (1 == status || 3 == status || 0 == status) {
                            operateTask(taskId, 1);
                        } else if (4 == status) {
                            operateTask(taskId, 2);
                        } else if (6 == status) {
                            operateTask(taskId, 4);
                        }
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    // The header's right-hand button works in two ways. Header type 1 toggles
                    // pause or continue all by matching the label text that refreshTransferList
                    // set. Any other header type clears that section on the device.
                    DeviceBDTaskSection task = mAdapter.getItem(position);
                    if (task == null || !task.isHeader)
                        return;
                    int headerType = mAdapter.getItem(position).headerType;
                    if (1 == headerType) {
                        String ctrlTitle = task.ctrlTitle;
                        // The comparison uses the same localized resources that built the header
                        // label, so it matches in any language.
                        if (ctrlTitle.equals(getResources().getString(R.string.txt_task_pause_all))) {
                            operateAllTask(1);
                        } else if (ctrlTitle.equals(getResources().getString(R.string.txt_task_continue_all))) {
                            operateAllTask(2);
                        }
                    } else {
                        // headerType 2 (finished) or 3 (failed) is passed straight through as the
                        // section to clean.
                        clearAllTask(headerType, 2);
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long click on a header row is consumed without opening the dialog.
                final DeviceBDTaskSection section = mAdapter.getItem(position);
                if (section.isHeader)
                    return true;

                new LenovoDialog.Builder(mCurActivity)
                        .title(R.string.tips)
                        .content(R.string.confirm_del_task_to_baidu)
                        .positive(R.string.confirm)
                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                DeviceBDTaskInfo task = section.t;
                                int taskId = task.getId();
                                // Command 7 makes operateTask's onStart show the deleting message.
                                operateTask(taskId, 7);
                            }
                        })
                        .negative(R.string.cancel)
                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            }
        });
    }

    /**
     * A new thread is created only when none exists or the old one has ended, so a second
     * onCreateView while the poller is alive reuses it.
     */
    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null)
            mThread.pauseThread();
    }

    private void resumeRefreshUIThread() {
        if (mThread != null)
            mThread.resumeThread();
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            // Clearing the reference lets a later startRefreshUIThread create a fresh thread.
            mThread = null;
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    getAllTask();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Rebuilds mTransTaskList from the three raw lists in the order transfer (header type 1),
     * failed (3), finished (2), skipping null tasks. A header is added only when its section has
     * rows. Each header's count comes from its section size; for example, two active tasks format
     * fmt_transfer with 2. The method then notifies the adapter and switches between the list and
     * the empty layout.
     */
    synchronized public void refreshTransferList() {

        Log.e("ToBaiduFragment","#######################");
        mTransTaskList.clear();

        // getString needs an attached fragment, so building stops here when the fragment is not
        // added.
        if (!isAdded())
            return;

        List<DeviceBDTaskSection> transSections = new ArrayList<>();
        List<DeviceBDTaskSection> finishSections = new ArrayList<>();
        List<DeviceBDTaskSection> uploadSections = new ArrayList<>();

        // True when any of the three lists had content; the same value is passed to every header.
        boolean haveTasks = false;

        if (!EmptyUtils.isEmpty(mActiveTaskList)) {
            for (DeviceBDTaskInfo t : mActiveTaskList) {
                if (t == null)
                    continue;
                transSections.add(new DeviceBDTaskSection(t));
            }
            haveTasks = true;
        }

        if (!EmptyUtils.isEmpty(mCompleteTaskList)) {
            for (DeviceBDTaskInfo t : mCompleteTaskList) {
                if (t == null)
                    continue;
                finishSections.add(new DeviceBDTaskSection(t));
            }
            haveTasks = true;
        }

        if (!EmptyUtils.isEmpty(mFailedTaskList)) {
            for (DeviceBDTaskInfo t : mFailedTaskList) {
                if (t == null)
                    continue;
                uploadSections.add(new DeviceBDTaskSection(t));
            }
            haveTasks = true;
        }

        // Show "continue all" when any active task is paused, otherwise "pause all"
        boolean needcontinue = false;
        // Only the active section decides the label. For example, two active tasks with statuses 1
        // and 4 make the button read continue all, and a click then sends command 2 to the
        // status-4 task.
        for (DeviceBDTaskSection n : transSections
        ) {
            int s = n.t.getStatus();
            if (4 == s) {
                needcontinue = true;
                break;
            }
        }

        // Section is Transfer Tasks
        DeviceBDTaskSection transSection = new DeviceBDTaskSection(
                1,
                haveTasks,
                String.format(this.getString(R.string.fmt_transfer), transSections.size()),
                needcontinue ? getString(R.string.txt_task_continue_all) : getString(R.string.txt_task_pause_all));
        if (!transSections.isEmpty()) {
            mTransTaskList.add(transSection);
            mTransTaskList.addAll(transSections);
        }

        // Section is Failed Tasks
        DeviceBDTaskSection transSectionFailed = new DeviceBDTaskSection(
                3,
                haveTasks,
                String.format(this.getString(R.string.fmt_upload_baidu), uploadSections.size()),
                getString(R.string.clear));
        if (!uploadSections.isEmpty()) {
            mTransTaskList.add(transSectionFailed);
            mTransTaskList.addAll(uploadSections);
        }
        // Section is Finished Tasks
        DeviceBDTaskSection finishSection = new DeviceBDTaskSection(
                2,
                haveTasks,
                String.format(this.getString(R.string.fmt_finish), finishSections.size()),
                getString(R.string.clear));
        if (!finishSections.isEmpty()) {
            mTransTaskList.add(finishSection);
            mTransTaskList.addAll(finishSections);
        }


        mAdapter.notifyDataSetChanged();

        if (mTransTaskList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the chain with status 1 unless one is already running. Ticks and success callbacks
     * that arrive meanwhile are dropped.
     */
    private void getAllTask() {
        if (!requestComplete)
            return;
        requestComplete = false;
        getTaskList(1);
    }

    /**
     * 操作文件任务
     *
     * @param operateCode continue | pause | try_again | delete
     */
    private void operateTask(int taskId, final int operateCode) {

        // Each call sends one command for one task. onStart shows a loading message chosen by the
        // code: 1 pause, 2 continue, 3 or 7 delete, 4 try again. On success the lists are fetched
        // again, unless a fetch chain is already running.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSBDManageTaskAPI bdManageTaskAPI = new OneOSBDManageTaskAPI(loginSession);
        bdManageTaskAPI.setOnListener(new OneOSBDManageTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String url) {
                switch (operateCode) {
                    case 1:
                        mCurActivity.showLoading(R.string.operating_pause, true);
                        break;
                    case 2:
                        mCurActivity.showLoading(R.string.operating_continue, true);
                        break;
                    case 3:
                    case 7:
                        mCurActivity.showLoading(R.string.deleting_file, true);
                        break;
                    case 4:
                        mCurActivity.showLoading(R.string.operating_try_again, true);
                        break;
                }
            }

            @Override
            public void onSuccess(String result) {
                mCurActivity.dismissLoading();
                // Update the task list
                getAllTask();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                mCurActivity.dismissLoading();
                // On failure the error text comes from HttpErrorNo.getBaiduMsg. The lists are left
                // unchanged, and the next poll refreshes them.
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, strMsg));
            }
        });
        bdManageTaskAPI.setCloudType(mCurActivity.cloutType);
        bdManageTaskAPI.cmd(mTransType, taskId, operateCode);
    }

    /**
     * 暂停、恢复或者重试所有任务
     *
     * @param operateType 1 pause | 2 continue | 4 try again
     */
    public void operateAllTask(final int operateType) {
        // Each branch copies its source list before looping, so the loop does not walk the live
        // list that fetch callbacks clear and refill. Every matching task gets its own request.
        // For example, active tasks with statuses 1, 4 and 0 under operateType 1 produce two pause
        // requests.
        ArrayList<DeviceBDTaskInfo> operateTasks = new ArrayList<>();
        if (operateType == 1) {
            operateTasks.clear();
            operateTasks.addAll(mActiveTaskList);
            for (DeviceBDTaskInfo task : operateTasks) {
                int taskId = task.getId();
                int status = task.getStatus();
                if (1 == status || 3 == status || 0 == status)
                    operateTask(taskId, 1);
            }
        }
        if (operateType == 2) {
            operateTasks.clear();
            operateTasks.addAll(mActiveTaskList);
            for (DeviceBDTaskInfo task : operateTasks) {
                int taskId = task.getId();
                int status = task.getStatus();
                if (4 == status)
                    operateTask(taskId, 2);
            }
        }
        if (operateType == 4) {
            operateTasks.clear();
            // Retry goes to every failed task, with no status filter.
            operateTasks.addAll(mFailedTaskList);
            for (DeviceBDTaskInfo task : operateTasks) {
                int taskId = task.getId();
                operateTask(taskId, 4);
            }
        }
        // Fetches right after sending, before the commands complete. Later success callbacks
        // request again, subject to the requestComplete guard.
        getAllTask();
    }


    /**
     * 清除已完成或者已失败的任务
     *
     * @param headerType   header type of the section to clear
     * @param clearOPtType only 2 (clear) is handled
     */
    public void clearAllTask(int headerType, int clearOPtType) {
        // Only clearOPtType 2 does anything. headerType picks the section that clean removes on
        // the device, and success triggers a refetch.
        if (2 == clearOPtType) {
            OneOSBDManageTaskAPI bdManageTaskAPI;
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            bdManageTaskAPI = new OneOSBDManageTaskAPI(loginSession);
            bdManageTaskAPI.setOnListener(new OneOSBDManageTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String url) {
                    mCurActivity.showLoading(R.string.operating_clear, true);
                }

                @Override
                public void onSuccess(String result) {
                    mCurActivity.dismissLoading();
                    getAllTask();
                }

                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    mCurActivity.dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, strMsg));
                }
            });
            bdManageTaskAPI.setCloudType(mCurActivity.cloutType);
            bdManageTaskAPI.clean(mTransType, headerType);
        }
    }

    /**
     * Fetches one status and chains to the next. Status 1 fills mActiveTaskList and requests 3;
     * status 3 fills mFailedTaskList and requests 2; status 2 fills mCompleteTaskList, releases
     * the guard and rebuilds the view. The UI therefore updates once per chain, with all three
     * lists from the same pass.
     */
    private void getTaskList(final int status) {
        // While the activity needs a token refresh, this retries every 2 s until the screen is
        // destroyed. requestComplete stays false the whole time, so polling ticks are skipped
        // until a fetch goes through.
        if (mCurActivity.isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTaskList(status);
                }
            }, 2000L);
        } else {
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            OneOSBDGetTaskAPI bdGetTaskAPI = new OneOSBDGetTaskAPI(loginSession);
            bdGetTaskAPI.setOnListener(new OneOSBDGetTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String url) {

                }

                @Override
                public void onSuccess(String result, ArrayList<DeviceBDTaskInfo> data) {
                    Log.d("ToBaiduFragment", "onSuccess: " + data.toString());
                    if (1 == status) {
                        mActiveTaskList.clear();
                        mActiveTaskList.addAll(data);
                        Log.d("ToBaiduFragment", "onSuccess: get active task ========================================");
                        // then fetch the failed tasks
                        getTaskList(3);
                    } else if (2 == status) {
                        mCompleteTaskList.clear();
                        mCompleteTaskList.addAll(data);
                        requestComplete = true;
                        refreshTransferList();
                        Log.d("ToBaiduFragment", "onSuccess: get complete task ======================================");

                    } else if (3 == status) {
                        mFailedTaskList.clear();
                        mFailedTaskList.addAll(data);
                        Log.d("ToBaiduFragment", "onSuccess: get failed task ========================================");
                        getTaskList(2);
                    }
                }


                @Override
                public void onFailure(String url, int errorNo, String strMsg) {
                    // Any failure ends the chain without rebuilding the view. Lists already
                    // replaced earlier in this chain keep their new contents, which appear at the
                    // next successful rebuild.
                    requestComplete = true;

                }
            });
            bdGetTaskAPI.setCloudType(mCurActivity.cloutType);
            bdGetTaskAPI.getTask(mTransType, status);
        }
    }

    /**
     * Reflects the last successful fetch, so it can lag behind the device by up to one poll.
     */
    public boolean haveFailedTask() {
        if (EmptyUtils.isEmpty(mFailedTaskList))
            return false;
        return true;
    }

    /**
     * Follows the same rule as haveFailedTask, applied to the active list.
     */
    public boolean haveActiveTask() {
        if (EmptyUtils.isEmpty(mActiveTaskList))
            return false;
        return true;
    }
}
