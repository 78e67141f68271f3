/*
 * Shows the safe-box download transfers as a sectioned list: an in-progress section built from the
 * transfer service's box download list, and a completed section read from stored safe-box transfer
 * records. A background UIThread posts a refresh message to the handler about every 1.2 seconds,
 * and the handler rebuilds mTransferList in place and notifies the adapter. The fragment lifecycle
 * drives that thread: it starts once the service is obtained in onCreateView, pauses in onPause,
 * resumes in onResume and stops in onDestroy. Taps open finished files, taps on the status
 * controls pause, resume or retry a task, and long presses confirm before deleting a record or
 * cancelling a task.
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
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.eli.midialog.ListItemGenerator;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.TransferAdapter;
import com.lenovo.smartpan.model.oneos.bean.TransferSection;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.TransferElement;
import com.lenovo.smartpan.model.transfer.TransferRecord;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.trans.BaseNavFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadTransFragment extends BaseNavFragment {

    private static final String TAG = DownloadTransFragment.class.getSimpleName();
    private TransferAdapter mAdapter;
    private BoxTransActivity transActivity;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private OneSpaceService mTransferService = null;
    private UIThread mThread = null;
    /**
     * Handed to the adapter in initAdapter, then cleared and refilled in place by
     * refreshTransferList before each notifyDataSetChanged.
     */
    private List<TransferSection> mTransferList = new ArrayList<TransferSection>();

    /**
     * Failed in-progress sections from the latest refresh; getCmdList enables its entries after
     * the first only when this list is non-empty.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList<TransferSection>();
    /**
     * Set true by refreshTransferList when any download is not COMPLETE; while it is false,
     * getCmdList disables every command.
     */
    private boolean isActive = false;
    /**
     * uid and sn select the completed records for the current user and device; they keep their
     * defaults (0 and null) when there is no session or device info at creation.
     */
    private long uid;
    private String sn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (BoxTransActivity) getActivity();
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session != null && session.getDeviceInfo() != null) {
            uid = session.getUserInfo().getUid().intValue();
            sn = session.getDeviceInfo().getSn();
        }
        initViews(view);
        // The refresh thread starts only when the application service is available; otherwise
        // nothing ever fills the list.
        initTransferService();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further refresh ticks while the fragment is not resumed; the thread blocks in wait
        // until resumeThread is called.
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRefreshUIThread();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the periodic refreshes; mThread is cleared so a later start would create a new
        // thread.
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mEmptyLayout = (EmptyLayout) $(view, R.id.layout_empty);
        // Hidden at first; refreshTransferList toggles it against the RecyclerView depending on
        // whether the list is empty.
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    private void initAdapter(View view) {
        mRecyclerView = (RecyclerView) $(view, R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        // Puts the shared adapter in safe-box, download mode.
        mAdapter.setSafeBox(true);
        mAdapter.setUpload(false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TransferSection section = (TransferSection) adapter.getItem(position);
                // Header rows carry no transfer element, so taps on them are ignored.
                if (section.isHeader) {
                    return;
                }

                final TransferElement elem = section.t;
                if (elem == null) {
                    return;
                }

                String path;
                // A download points at the local copy: the destination folder plus the separator
                // plus the source name, so toPath "dir" and name "a.jpg" give "dir/a.jpg". An
                // upload points at its source path.
                if (elem.isDownload()) {
                    path = elem.getToPath() + File.separator + elem.getSrcName();
                } else {
                    path = elem.getSrcPath();
                }
                File file = new File(path);
                // Only finished records are opened; taps on live tasks do nothing. Pictures go to
                // the picture viewer as a one-file list that starts at index 0.
                if (elem.isRecord()) {
                    if (FileUtils.isPictureFile(elem.getSrcName())) {
                        ArrayList<File> files = new ArrayList<File>();
                        files.add(file);
                        FileUtils.openLocalPicture(transActivity, 0, files);
                    } else {
                        FileUtils.openLocalFile(transActivity, file);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // The result of doDelete tells the adapter whether the long press was consumed;
                // header rows and rows without an element return false.
                return doDelete(position);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the status text and the status icon act as controls.
                if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                    TransferSection section = (TransferSection) adapter.getItem(position);
                    TransferElement elem = section.t;

                    // For downloads, PAUSE continues the task, FAILED retries by pausing and then
                    // continuing the same source path, and any other state pauses it.
                    if (elem.isDownload()) {
                        if (elem.getState() == TransferState.PAUSE) {
                            mTransferService.continueBoxDownload(elem.getSrcPath());
                        } else if (elem.getState() == TransferState.FAILED) {
                            mTransferService.pauseBoxDownload(elem.getSrcPath());
                            mTransferService.continueBoxDownload(elem.getSrcPath());
                        } else {
                            mTransferService.pauseBoxDownload(elem.getSrcPath());
                        }
                    } else {
                        // Uploads follow the same state rules, but they are addressed by pid when
                        // one is set and by source path otherwise.
                        String pid = elem.getPid();
                        if (elem.getState() == TransferState.PAUSE) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.continueBoxUpload(elem.getSrcPath());
                            } else {
                                mTransferService.continueBoxUploadByPid(pid);
                            }
                        } else if (elem.getState() == TransferState.FAILED) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseBoxUpload(elem.getSrcPath());
                                mTransferService.continueBoxUpload(elem.getSrcPath());
                            } else {
                                mTransferService.pauseBoxUploadByPid(pid);
                                mTransferService.continueBoxUploadByPid(pid);
                            }
                        } else {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseBoxUpload(elem.getSrcPath());
                            } else {
                                mTransferService.pauseBoxUploadByPid(pid);
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Shows a confirm dialog whose title depends on whether the row is a finished record or a live
     * task. It returns true once the dialog is shown, before the user answers.
     */
    private boolean doDelete(int position) {
        TransferSection section = mAdapter.getItem(position);
        if (section.isHeader) {
            return false;
        }
        final TransferElement elem = section.t;
        if (elem == null) {
            return false;
        }

        int title;
        if (elem.isRecord()) {
            title = R.string.tip_delete_transfer_record;
        } else {
            title = R.string.tip_delete_transfer_task;
        }

        new LenovoDialog.Builder(transActivity).title(title).positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // A record is removed by its database id alone. A live task is removed
                        // from the store by user, device, source path and destination path, and
                        // then cancelled in the service, by pid for uploads that have one.
                        if (elem.isRecord()) {
                            SafeBoxTransferDao.remove(elem.getId());
                        } else {
                            SafeBoxTransferDao.remove(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(), LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(), elem.getSrcPath(), elem.getToPath());
                            if (elem.isDownload()) {
                                mTransferService.cancelBoxDownload(elem.getSrcPath());
                            } else {
                                if (EmptyUtils.isEmpty(elem.getPid())) {
                                    mTransferService.cancelBoxUpload(elem.getSrcPath());
                                } else {
                                    mTransferService.cancelBoxUploadByPid(elem.getPid());
                                }
                            }
                        }
                        // The success toast is shown after the calls, without checking their
                        // results.
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                }).negative(R.string.cancel).show();
        return true;
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    // A failed rebuild is printed and swallowed, so message handling goes on and
                    // the next tick tries again.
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

    /**
     * 刷新界面
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        // Each call rebuilds everything, so both lists are cleared first and rows from the
        // previous tick never linger.
        mTransferList.clear();
        mTransferFailedList.clear();
        List<TransferSection> downloadingList = new ArrayList<TransferSection>();
        // Without a login session only the adapter is notified; the empty view is not toggled on
        // this path.
        if (null == LoginManage.getInstance().getLoginSession()) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        List<DownloadElement> downloadingElems = mTransferService.getBoxDownloadList();
        // 下载中列表
        boolean isAllPaused = true;
        isActive = false;
        boolean downloading = false;
        if (!EmptyUtils.isEmpty(downloadingElems)) {
            // Each non-null element that is not COMPLETE becomes a section. isAllPaused stays true
            // only if every such element is PAUSE, and FAILED ones also go into
            // mTransferFailedList. Example: the states PAUSE, FAILED and COMPLETE give two
            // sections, isAllPaused false and one failed entry.
            for (DownloadElement elem : downloadingElems) {
                if (null == elem) {
                    continue;
                }
                TransferState state = elem.getState();
                if (state != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection section = new TransferSection(elem, false);
                    downloadingList.add(section);
                    if(state != TransferState.PAUSE) {
                        isAllPaused = false;
                    }
                    if(state == TransferState.FAILED){
                        mTransferFailedList.add(section);
                    }
                }
            }
            // Set whenever the service list is non-empty, even if every element in it is complete.
            downloading = true;
        }

        // The header action reads resume when every listed task is paused, or when none is listed,
        // and pause otherwise; the header is added only if at least one in-progress section
        // exists.
        TransferSection downloadingHeader = new TransferSection(false, downloading,
                getString(R.string.downloading),
                isAllPaused ? getString(R.string.resume) : getString(R.string.pause));

        if (!downloadingList.isEmpty()) {
            mTransferList.add(downloadingHeader);
            mTransferList.addAll(downloadingList);
        }

        // 已完成列表
        List<TransferSection> afterCompletedList = new ArrayList<TransferSection>();
        boolean completed = false;
        // 1: download records
        List<SafeBoxTrans> afterCompletedRecords = SafeBoxTransferDao.all(uid, sn,
                1, true);
        if (!EmptyUtils.isEmpty(afterCompletedRecords)) {
            // Each stored record is wrapped in a TransferRecord so it can sit in the same adapter
            // as live elements.
            for (SafeBoxTrans record : afterCompletedRecords) {
                TransferRecord transferRecord = new TransferRecord(record);
                TransferSection finishedSection = new TransferSection(transferRecord, false);
                afterCompletedList.add(finishedSection);
                completed = true;
            }
        }

        // The completed header carries the clear action and is added only when records exist, so
        // with no tasks and no records neither section appears.
        TransferSection completedHeader = new TransferSection(true, completed,
                getString(R.string.completed), getString(R.string.clear));
        if (!afterCompletedList.isEmpty()) {
            mTransferList.add(completedHeader);
            mTransferList.addAll(afterCompletedList);
        }

        mAdapter.notifyDataSetChanged();

        // An empty list swaps the RecyclerView for the empty layout.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 控制菜单命令
     */
    public ArrayList<ListItemGenerator> getCmdList() {
        // Builds one menu entry per TRANS_CONTROL_TITLE title from the flags of the latest
        // refresh. When nothing is active, every entry is disabled and greyed. Otherwise entry 0
        // is always enabled and the later entries are enabled only if a failed section exists.
        // Example: active tasks with no failures give an enabled first entry and disabled others.
        ArrayList<ListItemGenerator> cmdList = new ArrayList<ListItemGenerator>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean enable = false;
            int color = R.color.txt_disable;
            if(isActive){
                if(i > 0){
                    enable = !mTransferFailedList.isEmpty();
                    color = enable ?R.color.text_black_80 : R.color.txt_disable;
                }else {
                    enable = true;
                    color = R.color.text_black_80;
                }
            }
            cmdList.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]),color,enable ));
        }
        return cmdList;
    }

    /*****************************************************************************************************
     * 刷新UI线程
     *****************************************************************************************************/
    private void startRefreshUIThread() {
        // A new thread is created only if none exists or the last one has finished, so repeated
        // calls never run parallel refresh loops.
        if (null == mThread || !mThread.isAlive()) {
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
            mThread.stopThread();
            // A stopped thread cannot be restarted; clearing the field lets startRefreshUIThread
            // build a new one.
            mThread = null;
        }
    }

    /**
     * Message code that the handler answers with refreshTransferList.
     */
    private static final int MSG_REFRESH_UI = 10;

    public class UIThread extends Thread {
        /**
         * Both flags are volatile, so writes from the main thread are seen by the loop without
         * locking.
         */
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // While paused, the thread waits on its own monitor. The inner loop re-checks both
                // flags after each wake-up and leaves when resumed or stopped.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause && !stop) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt, as sent by stopThread, returns to the loop test, where
                        // stop ends the loop.
                        continue;
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // This posts one refresh about every 1200 ms. An interrupt during the sleep
                    // lands in the generic catch, and the loop test then sees stop.
                    Thread.sleep(1200);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                // pause is cleared under the same lock that the waiter holds, so the woken thread
                // sees false and leaves its wait loop.
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            // Only sets the flag; the loop notices it at its next pass, so one more refresh may
            // still be posted.
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt breaks out of wait or sleep, so stopping does not have to wait for the
            // current 1.2-second pause to end.
            this.interrupt();
        }
    }

}
