/*
 * Shows the device-side "other" transfer tasks in a sectioned list and keeps it current by
 * polling. A background UIThread posts MSG_REFRESH_UI to the fragment's handler about every 1.2
 * seconds. The handler calls refreshTransferList, which asks OneOSTaskListAPI for the task list
 * and, inside its listener, rebuilds mTransferList as a running section followed by a finished
 * section. The polling thread starts only while the host activity's current tab is index 3. It is
 * paused and resumed with the fragment lifecycle and by TransActivity's tab switching, and it is
 * stopped in onDestroy. A long press on a task opens a confirm dialog that sends a delete or
 * cancel request through OneOSTaskManageAPI and then reloads the list.
 */
package com.lenovo.smartpan.ui.trans;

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
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class OtherFragment extends BaseNavFragment {
    private static final String TAG = OtherFragment.class.getSimpleName();

    /**
     * Polling loop that requests a list refresh every 1200 ms until stopped. When pause is set it
     * blocks on its own monitor until resumeThread notifies it. The flag is checked again inside
     * the synchronized block, so a resume that lands between the outer check and the wait is not
     * lost.
     */
    public class UIThread extends Thread {
        private boolean stop  = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            if (pause) this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt while waiting, as sent by stopThread, lands here; continue
                        // returns to the loop test, where a set stop flag ends the thread.
                        continue;
                    }
                }
                try {
                    // A fresh Message is built each tick, because a Message that has been sent
                    // belongs to the queue and may not be sent again.
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // An interrupt during this sleep is swallowed by the catch below, so ending
                    // the thread still depends on the stop flag read at the loop head.
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the flag and wakes the thread while holding the same monitor it waits on; calling
         * notify without holding it would throw IllegalMonitorStateException.
         */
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
         * The stop flag alone would only be seen after the current sleep or wait ends; the
         * interrupt cuts either one short so the thread exits promptly.
         */
        public void stopThread() {
            stop = true;
            this.interrupt();
        }
    }

    private OneSpaceService                 mTransferService = null;
    private LoginSession                    loginSession;
    private UIThread                        mThread          = null;
    private static final int                MSG_REFRESH_UI   = 10;
    /**
     * Flat list behind the adapter: header sections, each followed by its tasks. It is cleared and
     * refilled rather than reassigned, since this is the instance handed to the adapter in
     * initAdapter.
     */
    private List<OtherTransferSection>      mTransferList;
    /**
     * Finished (not running) task sections from the last refresh, passed to the adapter through
     * setFinishedTaskList.
     */
    private List<OtherTransferSection>      mTransferFailedList;
    private OtherTransferAdapter            mAdapter;
    private RecyclerView                    mRecyclerView;
    private EmptyLayout                     mEmptyLayout;

    public OtherFragment(){
        mTransferList = new ArrayList<>();
        mTransferFailedList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_other, null);
        // The cast requires the host to be TransActivity; its mCurTabPosition gates the polling
        // thread and its resources supply the section titles.
        transActivity = (TransActivity)getActivity();
        loginSession = LoginManage.getInstance().getLoginSession();
        initViews(view);
        // Runs after initViews because the polling it may start writes to mAdapter, mRecyclerView
        // and mEmptyLayout.
        initTransferService();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // TransActivity also calls this directly when another tab is selected, so the list stops
        // polling while hidden.
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no thread exists yet, this starts one. That is how polling begins once tab 3 is
        // selected, if the view was created while another tab was showing.
        resumeRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    private void initViews(View v) {
        mEmptyLayout = (EmptyLayout) $(v, R.id.layout_empty);
        // The list starts hidden behind the empty view until the first refresh that yields rows.
        mEmptyLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(v);
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        // Without the service, no polling starts here; a later onResume can still start it.
        if (mTransferService != null) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    private void initAdapter(View v) {
        mRecyclerView = (RecyclerView) $(v, R.id.recycler_view);
        mRecyclerView.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(transActivity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new OtherTransferAdapter(getContext(), mTransferList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });

        // Long press is the only gesture with behaviour, since the click listeners set here have
        // empty bodies. Returning false reports the long press as not consumed.
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                showDeleteDialog(position);
                return false;
            }
        });
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });
    }

    /**
     * The position indexes the flat mTransferList. A row whose element is null returns false with
     * no dialog.
     */
    private boolean showDeleteDialog(int position){
        final OtherTransferElement element = mTransferList.get(position).t;
        if (null == element) {
            return false;
        }
        // 状态 0 和 1 为进行中的任务
        int tip = element.getState() != 0 && element.getState() != 1 ?
                R.string.tip_delete_transfer_record : R.string.tip_cancel_transfer_task;
        // States 0 and 1 get the cancel prompt and the "cancel" action; any other state is treated
        // as a finished record and gets "delete". Example: a task in state 3 shows
        // tip_delete_transfer_record and sends its pid with "delete".
        new LenovoDialog.Builder(transActivity)
                .title(tip)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        List<String> deleteList = new ArrayList<>();
                        if (element.getState() != 0 && element.getState() != 1) {
                            if (!EmptyUtils.isEmpty(deleteList)){
                                deleteList.clear();
                            }
                            deleteList.add(element.getPid());
                            deleteRecord(deleteList, "delete");
                        } else {
                            if (!EmptyUtils.isEmpty(deleteList)){
                                deleteList.clear();
                            }
                            deleteList.add(element.getPid());
                            deleteRecord(deleteList, "cancel");
                        }

                    }
                })
                .negative(R.string.cancel)
                .show();
        return true;
    }

    /**
     * Called from the handler on each poll tick. It only starts the request; the list rebuild
     * happens later, in the listener.
     */
    private synchronized void refreshTransferList() {
        getTaskList();
   }


    private void getTaskList() {
        // Fresh per call, so each response is sorted into its own running and finished buckets.
        final List<OtherTransferSection> runningTaskList = new ArrayList<>();
        final List<OtherTransferSection> finishedTaskList = new ArrayList<>();
        // Without a login session no request is sent, and the list keeps its last contents.
        final LoginSession loginSession1 = loginSession;
        if (null == loginSession1) {
            return ;
        }

        final OneOSTaskListAPI api = new OneOSTaskListAPI(loginSession1);
        api.setOnTaskLisListener(new OneOSTaskListAPI.OnTaskLisListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, int code, List<OtherTransferElement> list) {
                // Both lists are cleared before sorting, so each response fully replaces the
                // previous rows.
                mTransferList.clear();
                mTransferFailedList.clear();
                if (!EmptyUtils.isEmpty(list)) {
                    for (OtherTransferElement element : list) {
                        if (null == element) {
                            continue;
                        }

                        int state = element.getState();
                        List<String> srcPath = element.getSrcPath();
                        String toPath = element.getToPath();
                        //private子目录保险箱图标轮询处理
                        if (isSafeBoxTask(srcPath, toPath)) {
                            // Tasks whose first source path or destination contains /.SafeBox/ are
                            // left out of the list entirely.
                            OtherTransferSection section = new OtherTransferSection(element, true);
                            continue;
                        }
                        final OtherTransferSection item = new OtherTransferSection(element, false);
                        // States 0 and 1 are in progress. Every other state goes to the finished
                        // section and also to mTransferFailedList.
                        if (state != 0 && state != 1) {
                            finishedTaskList.add(item);
                            mTransferFailedList.add(item);
                        } else {
                            runningTaskList.add(item);
                        }
                    }
                    // A header is added only when its section has tasks. Example: states 0, 2 and
                    // 3 give [transforming header, task0, completed header, task2, task3], five
                    // rows. Only finished tasks give the completed header, which also carries the
                    // clear label, followed by those tasks.
                    OtherTransferSection mOther = new OtherTransferSection(false, false,
                            transActivity.getResources().getString(R.string.transforming), "");
                    if (!runningTaskList.isEmpty()) {
                        mTransferList.add(mOther);
                        mTransferList.addAll(runningTaskList);
                    }
                    OtherTransferSection mFinish = new OtherTransferSection(true, true,
                            transActivity.getResources().getString(R.string.completed), transActivity.getResources().getString(R.string.clear));
                    if (!finishedTaskList.isEmpty()) {
                        mTransferList.add(mFinish);
                        mTransferList.addAll(finishedTaskList);
                    }
                    mAdapter.setFinishedTaskList(mTransferFailedList);
                    mAdapter.notifyDataSetChanged();
                    // A non-empty response can still rebuild to an empty list when every element
                    // is null or a safe-box task, so visibility is decided from the rebuilt list.
                    if (mTransferList.isEmpty()) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                } else {
                    // An empty or null response shows only the empty view.
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }

            }
            // Failures change nothing: the previous rows stay, and the next tick asks again.
            @Override
            public void onFailure(String tag, int code, String msg) {
            }
        });
        api.list(2);
    }
    /**
     * Sends one request with the given pids and the "delete" or "cancel" action. On success it
     * toasts and reloads the list at once instead of waiting for the next tick. On failure it
     * shows the device message that HttpErrorNo builds from the code and text.
     */
    private void deleteRecord(List<String> delete_list, String action) {
        OneOSTaskManageAPI api = new OneOSTaskManageAPI(loginSession);
        api.setOnDeleteTaskLisListener(new OneOSTaskManageAPI.OnDeleteTaskLisListener() {
            @Override
            public void onStart(String tag) {
            }
            @Override
            public void onSuccess(String tag) {
                ToastHelper.showToast(R.string.tip_delete_success);
                getTaskList();
            }
            @Override
            public void onFailure(String tag, int code, String msg) {
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(code, msg));
            }
        });
        api.delete(delete_list, action);
    }


    /**
     * Checks only the first source path and the destination. srcPath must hold at least one entry,
     * or get(0) throws.
     */
    private boolean isSafeBoxTask(List<String> srcPath, String toPath) {
        // 传输子目录是保险箱路径
        return srcPath.get(0).contains("/.SafeBox/") || toPath.contains("/.SafeBox/");
    }

    /**
     * 开启刷新界面的线程
     */
    private void startRefreshUIThread() {
        // Index 3 is this fragment's place in TransActivity's tab list, so polling runs only while
        // the "other" tab is current.
        if (transActivity.mCurTabPosition != 3) {
            return;
        }
        // A thread that has finished cannot be started again, so a dead one is replaced by a new
        // instance.
        if (null == mThread || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * 暂停刷新界面的线程
     */
    private void pauseRefreshUIThread() {
        if (null != mThread) {
            mThread.pauseThread();
        }
    }

    /**
     * 继续刷新界面的线程
     */
    private void resumeRefreshUIThread() {
        if (null != mThread) {
            mThread.resumeThread();
        } else {
            startRefreshUIThread();
        }
    }

    /**
     * 停止刷新界面的线程
     */
    private void stopRefreshUIThread() {
        if (null != mThread) {
            mThread.stopThread();
            // Dropping the reference lets a later resume start a new thread through
            // startRefreshUIThread.
            mThread = null;
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    // 刷新其他传输列表
                    refreshTransferList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
}
