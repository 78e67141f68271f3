/*
 * Shows the torrent task list kept by the device's download service and lets the user pause,
 * resume, delete or open each task. A background UIThread sends MSG_REFRESH_UI every 2 seconds to
 * a Handler, whose handleMessage calls getQbtList. Each list result goes to refreshTransferList,
 * which regroups the tasks into an active section and a finished section, each led by a header
 * row, inside the adapter's list. Row and header taps call operateTask or operateAllTask, and a
 * successful manage request asks for the list again. The flag qbtRequestOK is shared by the poll
 * path and the request callbacks. onResume starts or wakes polling, and onStop or onDestroy ends
 * it.
 */
package com.lenovo.smartpan.ui.main.download;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.lenovo.smartpan.model.adapter.QbtListAdapter;
import com.lenovo.smartpan.model.oneos.api.download.QbtGetTorrentListAPI;
import com.lenovo.smartpan.model.oneos.api.download.QbtManageTaskAPI;
import com.lenovo.smartpan.model.oneos.qbt.QbtAction;
import com.lenovo.smartpan.model.oneos.qbt.QbtContants;
import com.lenovo.smartpan.model.oneos.qbt.QbtSection;
import com.lenovo.smartpan.model.oneos.qbt.QbtTaskInfo;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;

public class QbtTaskFragment extends Fragment {
    private static final String TAG = "QbtTaskFragment";
    /**
     * Code that UIThread puts in each message and that handler matches to trigger a list request.
     */
    private static final int MSG_REFRESH_UI = 0x000a;

    private LoginSession mLoginSession;
    private AriaNewActivity mCurActivity;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private QbtListAdapter mAdapter;
    /**
     * The adapter's own backing list, cleared and refilled in place so the adapter keeps the same
     * reference; it holds header sections and task sections interleaved.
     */
    private ArrayList<QbtSection> mTransTaskList = new ArrayList<>();
    /**
     * Running and paused tasks; mCompleteTaskList holds finished and failed tasks, and
     * mFailedTaskList holds only the failed ones, which therefore appear in two lists at once.
     */
    private ArrayList<QbtSection> mActiveTaskList = new ArrayList<>();
    private ArrayList<QbtSection> mCompleteTaskList = new ArrayList<>();
    private ArrayList<QbtSection> mFailedTaskList = new ArrayList<>();
    /**
     * Read from the "tianyi" argument; when true, every request below passes "Telecom" as its
     * extra parameter.
     */
    private Boolean isTianYi = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
        if (getArguments() != null) {
            isTianYi = getArguments().getBoolean("tianyi", false);
        }
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // The host activity must be an AriaNewActivity, since the cast fails otherwise; it
        // supplies the $ view lookup and isNeedRefreshToken.
        mCurActivity = (AriaNewActivity) getActivity();
        initEmptyLayout(view);
        mRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
                .colorResId(R.color.line_gray).sizeResId(R.dimen.line_common_weight).showLastDivider().build());
        // The adapter shares mTransTaskList, so refreshTransferList only has to rebuild that list
        // and notify.
        mAdapter = new QbtListAdapter(mCurActivity, mTransTaskList);
        mRecyclerView.setAdapter(mAdapter);
        initAdapter();
    }

    private void initEmptyLayout(View view) {
        mEmptyLayout = mCurActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
    }

    private void initAdapter() {
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The control icon or progress bar toggles one task: status 1 or 2 sends PAUSE,
                // status 3 sends RESUME, and any other status sends nothing.
                if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
                    // Header sections carry no task, so t is null for them and the tap is ignored.
                    QbtTaskInfo info = mAdapter.getItem(position).t;
                    if (info == null) {
                        return;
                    }
                    int taskStatus = QbtContants.getQbtTaskStatus(info.getState());
                    String hash = info.getHash();
                    if (taskStatus == 1 || taskStatus == 2) {
                        operateTask(QbtAction.PAUSE, hash);
                    } else if (taskStatus == 3) {
                        operateTask(QbtAction.RESUME, hash);
                    }
                } else if (view.getId() == R.id.tv_header_right) {
                    QbtSection section = mAdapter.getItem(position);
                    if (section.isHeader) {
                        // A header of type 1 leads the active section. Its action depends on which
                        // resource text its control title equals, and if the title matches neither
                        // text, nothing is sent.
                        if (1 == mAdapter.getItem(position).headerType) {
                            //暂停/继续
                            String ctrlTitle = section.ctrlTitle;
                            if (ctrlTitle.equals(getResources().getString(R.string.txt_task_pause))) {
                                operateAllTask(QbtAction.PAUSEALL, 1);
                            } else if (ctrlTitle.equals(getResources().getString(R.string.txt_task_continue))) {
                                operateAllTask(QbtAction.RESUMEALL, 3);
                            }
                        } else {
                            //删除
                            operateAllTask(QbtAction.DELETE, 4);
                        }
                    }
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                final QbtSection section = mAdapter.getItem(position);
                // Header rows get no dialog, but the long click is consumed either way because the
                // method returns true.
                if (section != null && !section.isHeader) {
                    new LenovoDialog.Builder(mCurActivity).title(R.string.tips)
                            .content(R.string.confirm_del_active_aria)
                            .positive(R.string.confirm).onPositive(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            QbtTaskInfo info = section.t;
                            String hash = info.getHash();
                            int taskStatus = QbtContants.getQbtTaskStatus(info.getState());
                            // A finished task (status 4) is sent DELETE, and a task in any other
                            // status is sent DELETESHIFT.
                            if (taskStatus == 4) {
                                operateTask(QbtAction.DELETE, hash);
                            } else {
                                operateTask(QbtAction.DELETESHIFT, hash);
                            }
                        }
                    }).negative(R.string.cancel).onNegative(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
                return true;
            }
        });

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping a header does nothing because t is null; tapping a task opens the detail
                // screen, passing its hash as the "hash" extra.
                QbtTaskInfo info = mAdapter.getItem(position).t;
                if (info == null) {
                    return;
                }
                String hash = info.getHash();
                Intent intent = new Intent(mCurActivity, QtbTaskInfoActivity.class);
                intent.putExtra("hash", hash);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request still pending when polling stopped would leave the flag false; resetting it
        // here lets the first tick after resume send a new request.
        qbtRequestOK = true;
        resumeRefreshUIThread();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stopRefreshUIThread also clears mThread, so the next onResume creates a fresh thread
        // instead of waking a stopped one.
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    private void getQbtList() {
        // At most one list request is in flight at a time. The flag is cleared here and set again
        // only by onSuccess, onFailure or the retry after a token refresh, so a poll tick that
        // arrives while a request is pending is dropped.
        if (!qbtRequestOK) {
            return;
        }
        qbtRequestOK = false;
        // While the token needs refreshing, no request is sent; after 2 seconds the flag is set
        // again and the check repeats, so this loops until the refresh is no longer needed.
        if (mCurActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    qbtRequestOK = true;
                    getQbtList();
                }
            }, 2000L);
        } else {
            // Reloads the session if the fragment was created before one existed.
            if (mLoginSession == null) {
                mLoginSession = LoginManage.getInstance().getLoginSession();
            }
            QbtGetTorrentListAPI getTaskListAPI = new QbtGetTorrentListAPI(mLoginSession);
            getTaskListAPI.setOnListener(new QbtGetTorrentListAPI.OnGetTaskListener() {
                @Override
                public void onStart(String tag) {

                }

                @Override
                public void onSuccess(String tag, ArrayList<QbtTaskInfo> taskInfos) {
                    qbtRequestOK = true;
                    refreshTransferList(taskInfos);
                }

                @Override
                public void onFailure(String tag, int errorNo, String strMsg) {
                    // A failure leaves the current list on screen; the next poll tick tries again.
                    qbtRequestOK = true;
                }
            });
            if (isTianYi) {
                getTaskListAPI.getTask("all", "Telecom");
            } else {
                getTaskListAPI.getTask("all", "");
            }
        }
    }

    /**
     * Callbacks can arrive after the fragment has left its activity, and getString and the views
     * need it attached, so such results are dropped.
     */
    public synchronized void refreshTransferList(ArrayList<QbtTaskInfo> taskInfos) {
        if (!isAdded()) {
            return;
        }
        mTransTaskList.clear();
        mActiveTaskList.clear();
        mCompleteTaskList.clear();
        mFailedTaskList.clear();

        // status 1, 2: running; 3: paused; 4: finished; 5: failed
        boolean havePause = false;
        // For example, tasks with statuses 1, 3, 4 and 5 give active [1, 3] with havePause true,
        // complete [4, 5] and failed [5], and mTransTaskList then has 6 rows: active header, 1, 3,
        // finished header, 4, 5.
        for (QbtTaskInfo info : taskInfos) {
            int taskStatus = QbtContants.getQbtTaskStatus(info.getState());
            QbtSection section = new QbtSection(info);
            if (taskStatus == 1 || taskStatus == 2) {
                mActiveTaskList.add(section);
            } else if (taskStatus == 3) {
                mActiveTaskList.add(section);
                havePause = true;
            } else if (taskStatus == 5) {
                mFailedTaskList.add(section);
                mCompleteTaskList.add(section);
            } else if (taskStatus == 4) {
                mCompleteTaskList.add(section);
            }
        }

        // Built even when there are no active tasks but added only if there are; its control title
        // offers resume when any task is paused and pause otherwise.
        QbtSection sectionActive = new QbtSection(1, true,
                String.format(getString(R.string.fmt_transfer), mActiveTaskList.size()),
                (havePause ? getString(R.string.resume) : getString(R.string.pause)));
        if (!mActiveTaskList.isEmpty()) {
            mTransTaskList.add(sectionActive);
            mTransTaskList.addAll(mActiveTaskList);
        }

        // The finished header counts failed tasks too, since they sit in mCompleteTaskList.
        QbtSection sectionFinish = new QbtSection(2, true,
                String.format(getString(R.string.fmt_finish),
                        mCompleteTaskList.size()), getString(R.string.clear));
        if (!mCompleteTaskList.isEmpty()) {
            mTransTaskList.add(sectionFinish);
            mTransTaskList.addAll(mCompleteTaskList);
        }
        // One notify after the whole rebuild; the empty view replaces the list only when neither
        // section has rows.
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
     * Sends one action for one task hash. Success asks for the list again, but that request is
     * dropped if one is already pending, and the next tick picks up the change. Failures are
     * ignored.
     */
    private void operateTask(QbtAction action, String hash) {
        QbtManageTaskAPI manageTaskAPI = new QbtManageTaskAPI(mLoginSession);
        manageTaskAPI.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                getQbtList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
            }
        });
        if (isTianYi) {
            manageTaskAPI.manage(action, hash, "Telecom");
        } else {
            manageTaskAPI.manage(action, hash, "");
        }
    }

    /***
     * 删除，暂停，继续
     * @param action action
     * @param type 1：正在下载 4：已完成 5：失败
     */
    public void operateAllTask(QbtAction action, int type) {
        // Builds a "|"-joined hash string; for example, completed hashes a, b and c give "a|b|c".
        // If the chosen list is empty or the action and type match no branch, hash stays null and
        // is sent as null.
        String hash = null;
        // Pause-all and resume-all target every task with "all", whatever type is.
        if (action == QbtAction.PAUSEALL || action == QbtAction.RESUMEALL) {
            hash = "all";
        } else if (action == QbtAction.DELETE) {
            if (type == 4) {
                for (QbtSection sec : mCompleteTaskList) {
                    if (hash == null) {
                        hash = sec.t.getHash();
                    } else {
                        hash = hash + "|" + sec.t.getHash();
                    }
                }
            } else if (type == 5) {
                for (QbtSection sec : mFailedTaskList) {
                    if (hash == null) {
                        hash = sec.t.getHash();
                    } else {
                        hash = hash + "|" + sec.t.getHash();
                    }
                }
            }
        } else if (action == QbtAction.RESUME) {
            for (QbtSection sec : mFailedTaskList) {
                if (hash == null) {
                    hash = sec.t.getHash();
                } else {
                    hash = hash + "|" + sec.t.getHash();
                }
            }
        } else if (action == QbtAction.DELETESHIFT) {
            // DELETESHIFT builds hashes only for type 1, from the active list.
            if (type == 1) {
                for (QbtSection sec : mActiveTaskList) {
                    if (hash == null) {
                        hash = sec.t.getHash();
                    } else {
                        hash = hash + "|" + sec.t.getHash();
                    }
                }
            }
        }
        QbtManageTaskAPI manageTaskAPI = new QbtManageTaskAPI(mLoginSession);
        manageTaskAPI.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                getQbtList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
            }
        });
        if (isTianYi) {
            manageTaskAPI.manage(action, hash, "Telecom");
        } else {
            // This path passes "Normal" where operateTask passes an empty string.
            manageTaskAPI.manage(action, hash, "Normal");
        }
    }

    /**
     * Answers from the lists of the last successful refresh, so it returns false before any list
     * has loaded.
     */
    public boolean haveFailedTask() {
        return !EmptyUtils.isEmpty(mFailedTaskList);
    }

    public boolean haveActiveTask() {
        return !EmptyUtils.isEmpty(mActiveTaskList);
    }

    /**
     * Cleared by getQbtList when it sends a request and set again by its callbacks or by onResume.
     */
    boolean qbtRequestOK = true;
    private UIThread mThread = null;

    /**
     * Starts a thread only when there is none or the previous one has ended.
     */
    private void startRefreshUIThread() {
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

    /**
     * Wakes a paused thread if one exists; after stopRefreshUIThread, mThread is null, so a new
     * thread is started and sends a message at once.
     */
    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * Sets the stop flag and interrupts, which breaks the thread's sleep or wait; the loop then
     * sees stop and ends.
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Poll loop: sends MSG_REFRESH_UI and then sleeps 2 seconds, so the first request goes out as
     * soon as the thread starts. Interrupts are caught and the loop re-checks stop.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                // While paused, waits on its own monitor until resumeThread calls notify; after
                // waking it still sends one message before checking the flags again.
                if (pause)
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    sleep(2000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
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

        /**
         * interrupt() makes a sleeping or waiting run() throw at once instead of finishing its
         * 2-second sleep.
         */
        public void stopThread() {
            this.stop = true;
            interrupt();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on UIThread; getQbtList touches views and creates
     * Handlers on that thread.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI: {
                    getQbtList();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };
}
