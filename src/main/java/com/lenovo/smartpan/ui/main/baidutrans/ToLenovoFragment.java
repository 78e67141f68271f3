/*
 * Shows the device's transfer tasks of type 2 as one scrolling list split into transferring,
 * failed and finished sections, and lets the user pause, continue, retry, delete or clear them. On
 * resume, getAllTask starts a fetch chain in getTaskList that asks the device for status 1, then
 * 3, then 2, storing each reply in its own list; only the last step rebuilds the flat section list
 * in refreshTransferList. A background UIThread posts a message every 3 seconds to the handler,
 * which calls getAllTask again. The requestComplete flag is shared by all these paths, so ticks
 * that arrive while a chain is running are skipped. Each task action goes through the manage API
 * and, on success, asks for a new fetch through the same flag.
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
import java.util.Iterator;
import java.util.List;

public class ToLenovoFragment extends Fragment {
    private static final String TAG = "ToLenovoFragment";
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private DeviceBDTaskAdapter mAdapter;
    /**
     * Flat list of headers and task rows that the adapter holds by reference; refreshTransferList
     * clears and refills it in place rather than giving the adapter a new list.
     */
    private ArrayList<DeviceBDTaskSection> mTransTaskList = new ArrayList<DeviceBDTaskSection>();
    /**
     * Raw results of the last fetch, one list per status; each is replaced whole when its step of
     * the chain succeeds, and operateAllTask and the have*Task methods read them directly.
     */
    private ArrayList<DeviceBDTaskInfo> mActiveTaskList = new ArrayList<DeviceBDTaskInfo>();
    private ArrayList<DeviceBDTaskInfo> mCompleteTaskList = new ArrayList<DeviceBDTaskInfo>();
    private ArrayList<DeviceBDTaskInfo> mFailedTaskList = new ArrayList<DeviceBDTaskInfo>();
    private BDTransByDeviceActivity mCurActivity;
    /**
     * Passed unchanged to the adapter and to every get, cmd and clean request.
     */
    private int mTransType = 2;
    private UIThread mThread = null;
    private final Handler mHandler = new Handler();
    private static final int MSG_REFRESH_UI = 0x0a;
    /**
     * Gate for the fetch chain: true means no chain is in flight. It starts false, so timer ticks
     * before the first onResume do nothing.
     */
    private boolean requestComplete = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        initViews(view);
        startRefreshUIThread();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The gate is opened unconditionally, so resuming while a chain is still in flight starts
        // a second chain alongside it.
        requestComplete = true;
        getAllTask();
        resumeRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing only sets a flag; the thread may still post one more refresh after its current
        // sleep.
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending token-wait retries posted by getTaskList so they cannot run after
        // destruction; the refresh thread is stopped next.
        mHandler.removeCallbacksAndMessages(null);
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        // The host must be BDTransByDeviceActivity, because the $ view helper, loading dialogs,
        // token check and cloutType all come from it.
        mCurActivity = (BDTransByDeviceActivity) getActivity();
        //init empty layout
        initEmptyLayout(view);
        //init recycler view
        mRecyclerView = (RecyclerView) mCurActivity.$(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.line_common_weight)
                .showLastDivider()
                .build());
        // The adapter is built once over mTransTaskList; later refreshes only call
        // notifyDataSetChanged.
        mAdapter = new DeviceBDTaskAdapter(mCurActivity, mTransTaskList, mTransType, mCurActivity.cloutType);
        mRecyclerView.setAdapter(mAdapter);
        initAdapter();
    }

    private void initEmptyLayout(View view) {
        mEmptyLayout = (EmptyLayout) mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.tip_no_upload_lenovo);
    }

    private void initAdapter() {
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The control icon and the progress view both toggle the task. Statuses 0, 1 and 3
                // send action 1, status 4 sends action 2, status 6 sends action 4, and any other
                // status does nothing. For example, a task with id 12 and status 4 sends cmd(2,
                // 12, 2).
                if (view.getId() == R.id.iv_control ||
                        view.getId() == R.id.progress) {
                    DeviceBDTaskSection section = mAdapter.getItem(position);
                    if (section == null) return;

                    // Rows whose section holds no task object are ignored.
                    DeviceBDTaskInfo task = section.t;
                    if (task != null) {
                        int status = task.getStatus();
                        int id = task.getId();
                        // actions: 1 pause, 2 continue, 4 try again
                        if (1 == status || 3 == status ||
                                0 == status) {
                            operateTask(id, 1);
                        } else if (4 == status) {
                            operateTask(id, 2);
                        } else if (6 == status) {
                            operateTask(id, 4);
                        }
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    DeviceBDTaskSection section = mAdapter.getItem(position);
                    if (section != null && section.isHeader) {
                        int type = mAdapter.getItem(position).headerType;
                        // header type 1 is the transferring section
                        if (1 == type) {
                            // The choice is made by comparing the header's button text with the
                            // two localized strings that refreshTransferList chose from; if the
                            // text matches neither, nothing is sent.
                            String ctrl = section.ctrlTitle;
                            if (ctrl.equals(getResources().getString(R.string.txt_task_pause_all)))
                                operateAllTask(1);
                            else if (ctrl.equals(getResources().getString(R.string.txt_task_continue_all)))
                                operateAllTask(2);
                        } else {
                            // Headers of type 3 (failed) and 2 (finished) clear their whole
                            // section on the device.
                            clearAllTask(type, 2);
                        }
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                DeviceBDTaskSection section = mAdapter.getItem(position);
                // Returning true on a header consumes the long press without opening the delete
                // dialog.
                if (section != null && section.isHeader) return true;
                new LenovoDialog.Builder(mCurActivity)
                        .title(R.string.tips)
                        .content(R.string.confirm_del_task_to_oneos)
                        .positive(R.string.confirm)
                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                // The section captured from the enclosing listener is the row that
                                // was long-pressed when the dialog opened.
                                int id = section.t.getId();
                                // action 7 deletes the task
                                operateTask(id, 7);
                            }
                        })
                        .negative(R.string.cancel)
                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(LenovoDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                return true;
            }
        });
    }

    /**
     * A new thread is made only when there is none or the old one has finished; a live thread,
     * even a paused one, is kept.
     */
    private void startRefreshUIThread() {
        if (null == mThread) {
            mThread = new UIThread();
            mThread.start();
        } else if (!mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (null != mThread) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (null != mThread) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (null != mThread) {
            // The reference is dropped so that a later startRefreshUIThread creates a fresh thread
            // instead of reusing a stopped one.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Synchronized on the fragment so that two rebuilds cannot interleave their clear and add
     * steps. The list is cleared before the isAdded check, so a detached fragment ends with an
     * empty list and the adapter is not notified; the check guards the getString calls below,
     * which need an attached fragment.
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        mTransTaskList.clear();
        if (!isAdded()) return;
        List<DeviceBDTaskSection> activeList = new ArrayList<DeviceBDTaskSection>();
        List<DeviceBDTaskSection> completeList = new ArrayList<DeviceBDTaskSection>();
        List<DeviceBDTaskSection> failedList = new ArrayList<DeviceBDTaskSection>();

        // Set to true if any of the three raw lists has entries, and passed the same way to all
        // three headers.
        boolean needAddAll = false;
        if (!EmptyUtils.isEmpty(mActiveTaskList)) {
            Iterator<DeviceBDTaskInfo> tasks = mActiveTaskList.iterator();
            while (tasks.hasNext()) {
                DeviceBDTaskInfo info = tasks.next();
                if (info == null) continue;
                // Active tasks in status 6 are left out of the transferring section.
                if (info.getStatus() != 6)
                    activeList.add(new DeviceBDTaskSection(info));
            }
            needAddAll = true;
        }

        if (!EmptyUtils.isEmpty(mCompleteTaskList)) {
            Iterator<DeviceBDTaskInfo> tasks = mCompleteTaskList.iterator();
            while (tasks.hasNext()) {
                DeviceBDTaskInfo info = tasks.next();
                if (info == null) continue;
                completeList.add(new DeviceBDTaskSection(info));
            }
            needAddAll = true;
        }

        if (!EmptyUtils.isEmpty(mFailedTaskList)) {
            Iterator<DeviceBDTaskInfo> tasks = mFailedTaskList.iterator();
            while (tasks.hasNext()) {
                DeviceBDTaskInfo info = tasks.next();
                if (info == null) continue;
                failedList.add(new DeviceBDTaskSection(info));
            }
            needAddAll = true;
        }

        // True if any shown active task is in status 4. The header then offers continue-all
        // instead of pause-all. For example, active statuses [1, 4] give continue-all, and tapping
        // it sends continue only for the status-4 task.
        boolean isPausing = false;
        Iterator<DeviceBDTaskSection> tasks = activeList.iterator();
        while (tasks.hasNext()){
            if (tasks.next().t.getStatus() == 4){
                isPausing = true;
                break;
            }
        }

        // header types: 1 transferring, 3 failed, 2 finished
        final DeviceBDTaskSection sInfo = new DeviceBDTaskSection(
                1, needAddAll,
                String.format(getString(R.string.fmt_transfer), activeList.size()),
                (isPausing? getString(R.string.txt_task_continue_all):getString(R.string.txt_task_pause_all)));
        // A header is added only when its section has rows. Sections are always ordered
        // transferring, failed, finished, whatever their header type numbers are.
        if (activeList.size() != 0) {
            mTransTaskList.add(sInfo);
            mTransTaskList.addAll(activeList);
        }

        final DeviceBDTaskSection sEr = new DeviceBDTaskSection(
                3, needAddAll,
                String.format(getString(R.string.fmt_upload_oneos), failedList.size()),
                getString(R.string.clear));
        if (failedList.size() != 0) {
            mTransTaskList.add(sEr);
            mTransTaskList.addAll(failedList);
        }

        final DeviceBDTaskSection sFinish = new DeviceBDTaskSection(
                2, needAddAll,
                String.format(getString(R.string.fmt_finish), completeList.size()),
                getString(R.string.clear));
        if (completeList.size() != 0) {
            mTransTaskList.add(sFinish);
            mTransTaskList.addAll(completeList);
        }

        mAdapter.notifyDataSetChanged();
        // Either the list or the empty layout is visible, never both.
        if (mTransTaskList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a chain only when none is in flight and closes the gate first. Callers that find it
     * closed are skipped silently and rely on the next timer tick.
     */
    private void getAllTask(){
        if(requestComplete){
            requestComplete = false;
            getTaskList(1);
        }
    }

    /**
     * One manage request per call. Action codes sent from this screen are 1 pause, 2 continue, 4
     * retry and 7 delete; onStart chooses the loading text for each, and 3 and 7 share the
     * deleting text.
     */
    private void operateTask(final int id, final int action) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        final OneOSBDManageTaskAPI api = new OneOSBDManageTaskAPI(session);
        api.setOnListener(new OneOSBDManageTaskAPI.OnGetTaskListener() {
            @Override
            public void onStart(String msg) {
                switch (action){
                    case 1:
                        mCurActivity.showLoading(R.string.operating_pause, true);
                        break;
                    case 2:
                        mCurActivity.showLoading(R.string.operating_continue, true);
                        break;
                    case 3:
                        mCurActivity.showLoading(R.string.deleting_file, true);
                        break;
                    case 7:
                        mCurActivity.showLoading(R.string.deleting_file, true);
                        break;
                    case 4:
                        mCurActivity.showLoading(R.string.operating_try_again, true);
                        break;
                }
            }

            @Override
            public void onSuccess(String msg) {
                mCurActivity.dismissLoading();
                // The refetch happens only if no chain is in flight; otherwise the running chain
                // or a later tick shows the result.
                getAllTask();
            }

            @Override
            public void onFailure(String msg, int errorNo, String errorMsg) {
                mCurActivity.dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
            }
        });
        api.setCloudType(mCurActivity.cloutType);
        api.cmd(mTransType, id, action);
    }

    /**
     * The argument is used as the action code for each matching task, with one separate request
     * per task. The list is copied first, so the loop walks a snapshot even if a fetch replaces
     * the field while requests are being made.
     */
    public void operateAllTask(int status) {
        ArrayList<DeviceBDTaskInfo> idList = new ArrayList<DeviceBDTaskInfo>();
        if (status == 1) {
            idList.clear();
            idList.addAll(mActiveTaskList);
            for (DeviceBDTaskInfo info: idList) {
                int id =  info.getId();
                int s = info.getStatus();
                // Only tasks in status 0, 1 or 3 are paused, the same set as the single-row pause.
                if(s == 3 || s == 1 || s == 0){
                    operateTask(id, 1);
                }
            }
        }

        if(status == 2) {
            idList.clear();
            idList.addAll(mActiveTaskList);
            for (DeviceBDTaskInfo info: idList) {
                int id =  info.getId();
                if(info.getStatus() == 4)
                    operateTask(id, 2);
            }
        }

        if(status == 4){
            idList.clear();
            // Retry uses the failed list, not the active one, and sends action 4 for every entry
            // without checking status.
            idList.addAll(mFailedTaskList);
            for (DeviceBDTaskInfo info: idList) {
                operateTask(info.getId(), 4);
            }
        }
        // Runs right after the requests are sent, not after they finish, so it may fetch states
        // the device has not updated yet.
        getAllTask();
    }

    /**
     * Only action 2 sends anything; any other value returns without a request. The type is the
     * header type, so 3 clears failed tasks and 2 clears finished ones.
     */
    public void clearAllTask(int type, int action) {
        if(2 == action){
            LoginSession session = LoginManage.getInstance().getLoginSession();
            final OneOSBDManageTaskAPI api = new OneOSBDManageTaskAPI(session);
            api.setOnListener(new OneOSBDManageTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String msg) {
                    mCurActivity.showLoading(R.string.operating_clear, true);
                }

                @Override
                public void onSuccess(String msg) {
                    mCurActivity.dismissLoading();
                    getAllTask();
                }

                @Override
                public void onFailure(String msg, int errorNo, String errorMsg) {
                    mCurActivity.dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorNo, errorMsg));
                }
            });
            api.setCloudType(mCurActivity.cloutType);
            api.clean(mTransType, type);
        }
    }

    // status: 1 active, 3 failed, 2 complete; fetched in that order
    private void getTaskList(final int status){
        // While the token needs refreshing, the same step is retried every 2000 ms until the
        // screen is destroyed. The gate stays closed during that time, so timer ticks add no
        // parallel chains.
        if(mCurActivity.isNeedRefreshToken()){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getTaskList(status);
                }
            }, 2000);
        }else {
            LoginSession session = LoginManage.getInstance().getLoginSession();
            final OneOSBDGetTaskAPI api = new OneOSBDGetTaskAPI(session);
            api.setOnListener(new OneOSBDGetTaskAPI.OnGetTaskListener() {
                @Override
                public void onStart(String msg) {
                }

                @Override
                public void onSuccess(String msg, ArrayList<DeviceBDTaskInfo> list) {

                    // Step 1 stores active tasks and goes on to status 3. Step 3 stores failed
                    // tasks and goes on to status 2. Only step 2 reopens the gate and rebuilds the
                    // screen, so the display changes only after all three requests succeed.
                    if (1 == status) {
                        mActiveTaskList.clear();
                        mActiveTaskList.addAll(list);
                        Log.d(TAG, "onSuccess: get active task ========================================");
                        getTaskList(3);
                    } else if (2 == status) {
                        mCompleteTaskList.clear();
                        mCompleteTaskList.addAll(list);
                        requestComplete = true;
                        refreshTransferList();
                        Log.d(TAG, "onSuccess: get complete task ======================================");
                    } else if (3 == status) {
                        mFailedTaskList.clear();
                        mFailedTaskList.addAll(list);
                        Log.d(TAG, "onSuccess: get failed task ========================================");
                        getTaskList(2);
                    }
                }

                @Override
                public void onFailure(String msg, int errorNo, String errorMsg) {
                    // A failure at any step only reopens the gate. Lists stored by earlier steps
                    // keep their new contents but are not shown until a later chain completes,
                    // which the next tick starts again from status 1.
                    requestComplete = true;
                }
            });
            api.setCloudType(mCurActivity.cloutType);
            api.getTask(mTransType, status);
        }
    }

    /**
     * Timer that asks the main thread to refetch every 3 seconds. The stop and pause flags are set
     * from the fragment's thread and read by this loop.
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
                            // A spurious wakeup or an interrupt lets the loop continue. The stop
                            // flag, checked right after, is what ends it.
                            if (pause) this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Checked again after waking, so stopThread while paused ends the loop without
                // posting one more refresh.
                if (stop) {
                    break;
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    // The message goes to the handler field, which is bound to the looper of the
                    // thread that built the fragment, so getAllTask runs there and not on this
                    // thread. An interrupt from stopThread cuts the sleep short, and the loop then
                    // exits on its stop check.
                    handler.sendMessage(msg);
                    Thread.sleep(3 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Synchronized because notify must hold the same monitor (this thread object) that run
         * waits on.
         */
        public synchronized void resumeThread() {
            Log.d(TAG, "Resume refresh UI thread...");
            pause = false;
            notify();
        }

        public void pauseThread() {
            // Not synchronized and does no notify; the loop sees the flag at its next pass, after
            // the current sleep ends.
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt wakes the thread from sleep or wait at once instead of leaving it to
            // finish the 3-second sleep.
            this.interrupt();
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only the refresh message is handled; other codes fall through to the default
            // handling.
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    getAllTask();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Reads the raw failed list from the last successful step 3, not the sections on screen.
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    /**
     * Reads the raw active list, which can include status-6 tasks that the transferring section
     * does not show.
     */
    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }
}
