/*
 * Shows the remote download tasks as a sectioned list and refreshes it every 2.5 seconds while the
 * fragment is in the foreground. A background UIThread posts MSG_REFRESH_UI to the handler, which
 * starts a chain of three list requests (active, then waiting, then stopped); the last reply calls
 * refreshTransferList to rebuild the section lists and the adapter's list. Taps, long-presses and
 * header buttons build AriaCmd objects that doOperateAriaTask sends through OneOSAriaTaskAPI with
 * a loading dialog, and the effect shows up on a later poll. onResume creates or resumes the
 * thread, onPause pauses it, and onDestroy stops it.
 */
package com.lenovo.smartpan.ui.main.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.AriaListAdapter;
import com.lenovo.smartpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.lenovo.smartpan.model.oneos.aria.AriaCmd;
import com.lenovo.smartpan.model.oneos.aria.AriaInfo;
import com.lenovo.smartpan.model.oneos.aria.AriaSection;
import com.lenovo.smartpan.model.oneos.aria.AriaUtils;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by AriaNewActivity, since initViews casts getActivity() to that type and later
 * uses it for views, dialogs and the loading indicator.
 */
public class AriaTaskFragment extends Fragment {
    private static final String TAG = "AriaTaskFragment";
    private AriaNewActivity mCurActivity;
    /**
     * Backing list handed to the adapter itself; refreshTransferList clears and refills this same
     * object so the adapter keeps seeing current data.
     */
    private List<AriaSection> mAriaList = new ArrayList<AriaSection>();
    /**
     * Active, waiting and stopped tasks from the last completed refresh; operateAllAriaTask and
     * the have*Task checks read these rather than querying the device.
     */
    private List<AriaSection> mAriaActiveList = new ArrayList<AriaSection>();
    private List<AriaSection> mAriaStopList = new ArrayList<AriaSection>();
    // for manager task
    private List<AriaSection> mAriaFailedList = new ArrayList<AriaSection>();
    /**
     * Failed and finished lists are subsets of mAriaStopList, split by whether the task status is
     * "error".
     */
    private List<AriaSection> mAriaFinishList = new ArrayList<AriaSection>();
    private List<AriaSection> mAriaWaitingList = new ArrayList<AriaSection>();
    private AriaListAdapter mAdapter;
    private EmptyLayout mEmptyLayout;

    /**
     * Only message the handler acts on; each one restarts the three-request refresh chain.
     */
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Stays null until the first onResume; it is reset to null on destroy so a later resume starts
     * a new thread.
     */
    private UIThread mThread = null;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    // start the refresh chain with the active task list
                    getAriaList(1);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Raw results of the three list requests (one for code 1, two for code 0, three for code 2),
     * kept between callbacks so the final reply can combine all three.
     */
    private List<AriaInfo> mListOne = new ArrayList<>();
    private List<AriaInfo> mListTwo = new ArrayList<>();
    private List<AriaInfo> mListThree = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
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
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mCurActivity = (AriaNewActivity) getActivity();
        initEmptyLayout(view);

        RecyclerView recyclerView = mCurActivity.$(view, R.id.recycler_view);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray).sizeResId(R.dimen.divider_height).showLastDivider().build());
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));

        // The adapter gets mAriaList itself, not a copy, which is why refreshes mutate that list
        // in place.
        mAdapter = new AriaListAdapter(mCurActivity, mAriaList);
        recyclerView.setAdapter(mAdapter);

        initAdapter();
    }

    private void initEmptyLayout(View view) {
        // The empty view starts hidden; refreshTransferList shows it only when the rebuilt list
        // has no rows.
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
    }

    private void initAdapter() {
        mAdapter.openLoadAnimation(3);
        // Long-press on a task row: tasks in "error" or "complete" state are deleted (DELETE),
        // anything else is removed (REMOVE), always after a confirm dialog. Header rows and null
        // items are ignored, and returning true consumes the event.
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                AriaSection item = mAdapter.getItem(position);
                if (item == null || item.isHeader) {
                    return true;
                }
                AriaInfo t = item.t;

                if (t != null) {
                    String status = t.getStatus();
                    final AriaCmd cmd = new AriaCmd();
                    cmd.setEndUrl("/jsonrpc");
                    cmd.setContent(t.getGid());
                    if (status.equalsIgnoreCase("error") ||
                            status.equalsIgnoreCase("complete")) {
                        cmd.setAction(AriaCmd.AriaAction.DELETE);
                    } else {
                        cmd.setAction(AriaCmd.AriaAction.REMOVE);
                    }
                    notifyConfirmDeleteDialog(cmd);
                }
                return true;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping the control icon or progress bar toggles one task: "active" and
                // "waiting" tasks get FORCEPAUSE and "paused" tasks get RESUME, keyed by the task
                // gid.
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    AriaSection item = mAdapter.getItem(position);
                    if (item == null) {
                        return;
                    }
                    AriaInfo t = item.t;
                    if (t != null) {
                        AriaCmd cmd = new AriaCmd();
                        cmd.setEndUrl("/jsonrpc");
                        cmd.setContent(t.getGid());
                        String status = t.getStatus();
                        if (status.equalsIgnoreCase("active")) {
                            cmd.setAction(AriaCmd.AriaAction.FORCEPAUSE);
                        } else if (status.equalsIgnoreCase("waiting")) {
                            cmd.setAction(AriaCmd.AriaAction.FORCEPAUSE);
                        } else if (status.equalsIgnoreCase("paused")) {
                            cmd.setAction(AriaCmd.AriaAction.RESUME);
                        }
                        doOperateAriaTask(cmd);
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    AriaSection item = mAdapter.getItem(position);
                    if (item == null) {
                        return;
                    }
                    if (item.isHeader) {
                        if (mAdapter.getItem(position).isRecordHeader) {
                            operateAllAriaTask(4);
                            operateAllAriaTask(2);
                        } else {
                            String ctrlTitle = item.ctrlTitle;
                            if (ctrlTitle.equals(getResources().getString(R.string.txt_task_pause))) {
                                operateAllAriaTask(1);
                            } else if (ctrlTitle.equals(getResources().getString(R.string.txt_task_continue))) {
                                operateAllAriaTask(0);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The command runs only on the positive button, after the dialog closes; cancel just
     * dismisses.
     */
    private void notifyConfirmDeleteDialog(AriaCmd cmd) {
        new LenovoDialog.Builder(mCurActivity)
                .title(R.string.tips)
                .content(R.string.confirm_del_active_aria)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        doOperateAriaTask(cmd);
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
    }

    /**
     * Silently does nothing without a login session. Loading shows on start and is hidden 2 s
     * after success or failure; the reply JSON is not read, because the next poll shows the new
     * state.
     */
    private void doOperateAriaTask(AriaCmd cmd) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        OneOSAriaTaskAPI ariaTaskAPI = new OneOSAriaTaskAPI(session);
        ariaTaskAPI.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String taskId) {
                mCurActivity.showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String taskId, String json) {
                dismissProgressDelay();
            }

            @Override
            public void onFailure(String taskId, int errorType, String message) {
                dismissProgressDelay();
            }
        });
        ariaTaskAPI.doOperateAriaTask(cmd);
    }

    /**
     * 暂停、恢复或清除所有任务
     *
     * @param flag 0 恢复, 1 暂停, 2 清除失败任务, 3 移除进行中任务, 4 删除已完成任务, 5 重试失败任务
     */
    public void operateAllAriaTask(int flag) {
        // One command object serves the single-action cases; the list cases send one request per
        // task, each carrying a one-gid content list.
        final AriaCmd cmd = new AriaCmd();
        cmd.setEndUrl("/jsonrpc");
        switch (flag) {
            case 1:
                cmd.setAction(AriaCmd.AriaAction.PAUSE_ALL);
                doOperateAriaTask(cmd);
                break;
            case 0:
                cmd.setAction(AriaCmd.AriaAction.RESUME_ALL);
                doOperateAriaTask(cmd);
                break;
            case 2:
                // Clearing the list before each add means each DELETE carries only the current
                // failed task's gid.
                ArrayList<String> faileds = new ArrayList<>();
                synchronized (mAriaFailedList) {
                    for (AriaSection failed : mAriaFailedList) {
                        AriaInfo t = failed.t;
                        if (t.getStatus().equalsIgnoreCase("error")) {
                            faileds.clear();
                            faileds.add(t.getGid());
                            cmd.setContentList(faileds);
                            cmd.setAction(AriaCmd.AriaAction.DELETE);
                            doOperateAriaTask(cmd);
                        }
                    }
                }
                break;
            case 3:
                ArrayList<String> actives = new ArrayList<>();
                synchronized (mAriaActiveList) {
                    // Active and waiting tasks are merged so REMOVE reaches both; only
                    // mAriaActiveList is used as the lock.
                    List<AriaSection> activesAndWaits = new ArrayList<>();
                    activesAndWaits.addAll(mAriaActiveList);
                    activesAndWaits.addAll(mAriaWaitingList);
                    for (AriaSection aria : activesAndWaits) {
                        AriaInfo t = aria.t;
                        actives.clear();
                        actives.add(t.getGid());
                        cmd.setContentList(actives);
                        cmd.setAction(AriaCmd.AriaAction.REMOVE);
                        doOperateAriaTask(cmd);
                    }
                }
                break;
            case 4:
                ArrayList<String> finishs = new ArrayList<>();
                synchronized (mAriaFinishList) {
                    for (AriaSection finished : mAriaFinishList) {
                        AriaInfo t = finished.t;
                        finishs.clear();
                        finishs.add(t.getGid());
                        cmd.setContentList(finishs);
                        cmd.setAction(AriaCmd.AriaAction.DELETE);
                        doOperateAriaTask(cmd);
                    }
                }
                break;
            case 5:
                // A failed link task is added again from its first uri, then its result is removed.
                synchronized (mAriaFailedList) {
                    // Failed tasks with no first uri are skipped. Each retried task sends ADD_URI
                    // with that uri, then DELETE for the old gid, for two requests per task.
                    for (AriaSection failed : mAriaFailedList) {
                        String uri = AriaUtils.getFirstUri(failed.t);
                        if (uri != null) {
                            AriaCmd addCmd = new AriaCmd();
                            addCmd.setEndUrl("/jsonrpc");
                            addCmd.setAction(AriaCmd.AriaAction.ADD_URI);
                            addCmd.setContent(uri);
                            doOperateAriaTask(addCmd);
                            cmd.setContent(failed.t.getGid());
                            cmd.setAction(AriaCmd.AriaAction.DELETE);
                            doOperateAriaTask(cmd);
                        }
                    }
                }
                break;
        }

    }

    private void dismissProgressDelay() {
        // Each call schedules its own dismissal, so a batch of operations hides the loading dialog
        // 2 s after each reply arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurActivity.dismissLoading();
            }
        }, 2000);
    }

    private void startRefreshUIThread() {
        // Starts a new thread only when none exists or the previous one has ended, so two pollers
        // never run at once.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (null != mThread) {
            mThread.pauseThread();
        }
    }

    /**
     * Takes the monitor through resumeThread to clear the pause flag and wake the thread blocked
     * in wait().
     */
    private void resumeRefreshUIThread() {
        if (null != mThread) {
            mThread.resumeThread();
        } else {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void stopRefreshUIThread() {
        if (null != mThread) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Fetches one task list; 1 (active) chains to 0 (waiting), which chains to 2 (stopped).
     */
    private synchronized void getAriaList(int cmd) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (null == session) {
            return;
        }

        OneOSAriaTaskAPI ariaTaskAPI = new OneOSAriaTaskAPI(session);
        ariaTaskAPI.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String taskId) {
            }

            @Override
            public void onSuccess(String taskId, String json) {
                List<AriaInfo> tmpList = new ArrayList<>();
                tmpList.addAll(AriaUtils.getAriaList(json));
                if (cmd == 1) {
                    mListOne.clear();
                    mListOne.addAll(AriaUtils.getAriaList(json));
                    getAriaList(0);
                } else if (cmd == 0) {
                    mListTwo.clear();
                    mListTwo.addAll(AriaUtils.getAriaList(json));
                    getAriaList(2);
                } else if (cmd == 2) {
                    mListThree.clear();
                    mListThree.addAll(AriaUtils.getAriaList(json));
                    refreshTransferList();
                }
            }

            @Override
            public void onFailure(String taskId, int errorType, String message) {
            }
        });
        ariaTaskAPI.initAriaCmdParam(cmd);
        ariaTaskAPI.getTaskList();
    }


    public synchronized void refreshTransferList() {
        // getString needs an attached fragment, so a late network reply after detach is dropped.
        if (!isAdded()) {
            return;
        }

        // Rows come out in this order: transfer header, active tasks, waiting tasks, finished
        // header, stopped tasks; a header appears only if its section has rows.
        mAriaList.clear();
        // state of active task.
        mAriaActiveList.clear();
        if (!mListOne.isEmpty()) {
            for (AriaInfo active : mListOne) {
                AriaSection sec = new AriaSection(active);
                mAriaActiveList.add(sec);
            }
        }

        // state of wait task.
        mAriaWaitingList.clear();
        if (!mListTwo.isEmpty()) {
            for (AriaInfo wait : mListTwo) {
                AriaSection sec = new AriaSection(wait);
                mAriaWaitingList.add(sec);
            }
        }

        if (!mAriaWaitingList.isEmpty() || !mAriaActiveList.isEmpty()) {
            // The header shows "pause" only when no task waits and at least one is active;
            // otherwise "resume". Example: 2 active and 1 waiting gives a count of 3 with
            // "resume", while 2 active and 0 waiting gives 2 with "pause".
            boolean isActive = !EmptyUtils.isEmpty(mAriaWaitingList) ? false : !EmptyUtils.isEmpty(mAriaActiveList) ? true : false;
            AriaSection ariaSection = new AriaSection(false, true, String.format(
                    getString(R.string.fmt_transfer), mAriaActiveList.size() + mAriaWaitingList.size()), isActive ? getString(R.string.pause) : getString(R.string.resume));
            mAriaList.add(ariaSection);
        }

        if (!mAriaActiveList.isEmpty()) {
            mAriaList.addAll(mAriaActiveList);
        }

        if (!mAriaWaitingList.isEmpty()) {
            mAriaList.addAll(mAriaWaitingList);
        }

        // state of stop task
        mAriaStopList.clear();
        mAriaFailedList.clear();
        mAriaFinishList.clear();
        if (!mListThree.isEmpty()) {
            for (AriaInfo stop : mListThree) {
                AriaSection sec = new AriaSection(stop);
                mAriaStopList.add(sec);
                // Any stopped task whose status is not "error" counts as finished, whatever its
                // actual status.
                if (stop.getStatus().equalsIgnoreCase("error")) {
                    mAriaFailedList.add(sec);
                } else {
                    mAriaFinishList.add(sec);
                }
            }
            // The stopped header's count includes both failed and finished tasks, and its button
            // reads "clear".
            AriaSection ariaStop = new AriaSection(true, true, String.format(getString(R.string.fmt_finish), mAriaStopList.size()), getString(R.string.clear));
            mAriaList.add(ariaStop);
            mAriaList.addAll(mAriaStopList);
        }

        // The empty view shows only when none of the three sections produced a row.
        if (EmptyUtils.isEmpty(mAriaList)) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reflects the last completed refresh, not the device's current state.
     */
    public boolean haveActiveTask() {
        return !(EmptyUtils.isEmpty(mAriaActiveList) && EmptyUtils.isEmpty(mAriaWaitingList));
    }

    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mAriaFailedList);
    }

    /**
     * Polling loop: posts a refresh right away, then every 2.5 s, until stopThread sets stop.
     */
    public class UIThread extends Thread {
        private boolean pause = false;
        private boolean stop = false;

        @Override
        public void run() {
            while (!stop) {
                // The flag is checked again under the monitor so a resume that arrives between the
                // two checks doesn't leave the thread waiting.
                if (pause) {
                    try {
                        synchronized (this) {
                            if (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);//更新UI
                    sleep(2500);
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

        /**
         * Not synchronized: the running loop reads the flag on its next pass and then blocks until
         * resumeThread notifies.
         */
        public void pauseThread() {
            pause = true;
        }

        /**
         * The interrupt cuts short a pending sleep or wait, so the thread reaches the stop check
         * sooner than the 2.5 s interval.
         */
        public void stopThread() {
            stop = true;
            this.interrupt();
        }
    }
}
