/*
 * Shows the upload queue and completed-transfer history as one sectioned list, rebuilt about every
 * 1.2 seconds. UIThread sends MSG_REFRESH_UI to the handler, which calls refreshTransferList to
 * read the service's upload list and TransferHistoryDao, then refill the list the adapter holds.
 * The lifecycle drives the loop: onCreateView builds the views and starts the thread, onPause and
 * onResume pause and resume it, and onDestroy stops it. Tapping an item opens a finished local
 * file, long-pressing deletes it after a confirm dialog, and the status controls pause, resume or
 * retry through OneSpaceService. getCmdList decides which menu commands are enabled from the flags
 * the last refresh left behind.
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
import com.eli.midialog.ListItemGenerator;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.TransferAdapter;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.TransferSection;
import com.lenovo.smartpan.model.transfer.TransferElement;
import com.lenovo.smartpan.model.transfer.TransferRecord;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends BaseNavFragment {
    private final static String TAG = "UploadFragment";
    /**
     * Message code that UIThread posts and the handler matches.
     */
    private final static int MSG_REFRESH_UI = 10;
    private UIThread mThread = null;
    private OneSpaceService mTransferService = null;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;
    private EmptyLayout mEmptyLayout;
    /**
     * Together with sn, selects whose completed-transfer history is loaded; both keep their
     * defaults if no session with device info exists when the view is created.
     */
    private long uid;
    private String sn;
    /**
     * The same list instance is given to the adapter, so refreshTransferList clears and refills it
     * in place instead of replacing it.
     */
    private List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Failed uploads from the most recent refresh; getCmdList only checks whether it is empty.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList<>();
    /**
     * Set by refreshTransferList when at least one upload is not COMPLETE; stays false until the
     * first refresh.
     */
    private boolean isActive = false;
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                try {
                    refreshTransferList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (TransActivity) getActivity();

        // uid and sn are read once here, so later refreshes keep using this session's values.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session != null && session.getDeviceInfo() != null) {
            uid = (long) session.getUserInfo().getUid().intValue();
            sn = session.getDeviceInfo().getSn();
        }
        initViews(rootView);
        // Must run after initViews, because the first refresh message uses mAdapter, mRecyclerView
        // and mEmptyLayout.
        initTransferService();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops further refresh posts while the fragment is not in the foreground; a message
        // already sent can still arrive.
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
        // Dropping the reference lets a later startRefreshUIThread create a fresh thread.
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mEmptyLayout = (EmptyLayout) $(view, R.id.layout_empty);
        // Hidden until a refresh finds nothing to show.
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        // Without a service no thread starts, so the list is never filled and the empty view never
        // appears.
        if (mTransferService != null) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    private void initAdapter(View view) {
        mRecyclerView = (RecyclerView) $(view, R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(transActivity, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter wraps mTransferList directly; every refresh changes its contents and then
        // calls notifyDataSetChanged.
        mAdapter = new TransferAdapter(getContext(), MyApplication.getService(), mTransferList);
        mAdapter.setUpload(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TransferSection transferSection = (TransferSection) adapter.getItem(position);
                // Section headers carry no element and ignore taps.
                if (transferSection.isHeader) {
                    return;
                }
                TransferElement element = transferSection.t;
                if (element == null) {
                    return;
                }

                // For a download the local file is the destination folder plus the source name,
                // e.g. toPath "/sdcard/Dl" and srcName "a.jpg" give "/sdcard/Dl/a.jpg"; for an
                // upload the local file is the source path itself.
                String path = element.isDownload()
                        ? element.getToPath() + File.separator + element.getSrcName()
                        : element.getSrcPath();
                File file = new File(path);
                // Only finished records open; taps on live tasks do nothing.
                if (element.isRecord()) {
                    // Pictures open in the picture viewer as a one-item list starting at index 0;
                    // other types go to the generic file opener.
                    if (FileUtils.isPictureFile(element.getSrcName())) {
                        ArrayList<File> pictureFileList = new ArrayList<>();
                        pictureFileList.add(file);
                        FileUtils.openLocalPicture(transActivity, 0, pictureFileList);
                    } else {
                        FileUtils.openLocalFile(transActivity, file);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Passes on doDelete's result, so the long press is consumed only when a dialog is
                // shown.
                return doDelete(position);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Either status control toggles the task: PAUSE continues it, FAILED is paused and
                // then continued to restart it, and any other state pauses it. Uploads with a
                // non-empty pid are addressed by pid, all others by source path.
                if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                    TransferSection section = (TransferSection) adapter.getItem(position);
                    TransferElement mElement = section.t;

                    if (mElement.isDownload()) {
                        if (mElement.getState() == TransferState.PAUSE) {
                            mTransferService.continueDownload(mElement.getSrcPath());
                        } else if (mElement.getState() == TransferState.FAILED) {
                            mTransferService.pauseDownload(mElement.getSrcPath());
                            mTransferService.continueDownload(mElement.getSrcPath());
                        } else {
                            mTransferService.pauseDownload(mElement.getSrcPath());
                        }
                    } else {
                        String pid = mElement.getPid();
                        if (mElement.getState() == TransferState.PAUSE) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.continueUpload(mElement.getSrcPath());
                            } else {
                                mTransferService.continueUploadByPid(pid);
                            }
                        } else if (mElement.getState() == TransferState.FAILED) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(mElement.getSrcPath());
                                mTransferService.continueUpload(mElement.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                                mTransferService.continueUploadByPid(pid);
                            }
                        } else {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(mElement.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                            }
                        }
                    }
                }
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                    TransferSection section = (TransferSection) adapter.getItem(position);
                    TransferElement mElement = section.t;

                    if (mElement.isDownload()) {
                        if (mElement.getState() == TransferState.PAUSE) {
                            mTransferService.continueDownload(mElement.getSrcPath());
                        } else if (mElement.getState() == TransferState.FAILED) {
                            mTransferService.pauseDownload(mElement.getSrcPath());
                            mTransferService.continueDownload(mElement.getSrcPath());
                        } else {
                            mTransferService.pauseDownload(mElement.getSrcPath());
                        }
                    } else {
                        String pid = mElement.getPid();
                        if (mElement.getState() == TransferState.PAUSE) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.continueUpload(mElement.getSrcPath());
                            } else {
                                mTransferService.continueUploadByPid(pid);
                            }
                        } else if (mElement.getState() == TransferState.FAILED) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(mElement.getSrcPath());
                                mTransferService.continueUpload(mElement.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                                mTransferService.continueUploadByPid(pid);
                            }
                        } else {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(mElement.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns false for headers and empty rows so the long press is not consumed; otherwise it
     * shows the dialog and returns true before the user chooses.
     */
    private boolean doDelete(int position) {
        TransferSection transferSection = mAdapter.getItem(position);
        if (transferSection.isHeader) {
            return false;
        }
        TransferElement element = transferSection.t;
        if (element == null) {
            return false;
        }
        // The prompt differs for a finished record and a live task, and the confirm action
        // branches the same way.
        int title = element.isRecord() ? R.string.tip_delete_transfer_record : R.string.tip_delete_transfer_task;
        new LenovoDialog.Builder(transActivity)
                .title(title)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // A finished record is only removed from the local history table by its
                        // id; no service or device call is made.
                        if (element.isRecord()) {
                            TransferHistoryDao.remove(element.getId());
                        } else {
                            // A live task is handled in three steps: remove its history row by
                            // user, device, source and destination, cancel it in the service
                            // (downloads by path, uploads by pid when present), then ask the
                            // device file API to delete the partial file named by the destination
                            // and temp name.
                            LoginSession session = LoginManage.getInstance().getLoginSession();
                            TransferHistoryDao.remove(
                                    session.getUserInfo().getUid().intValue(),
                                    session.getDeviceInfo().getSn(),
                                    element.getSrcPath(),
                                    element.getToPath());
                            if (element.isDownload()) {
                                mTransferService.cancelDownload(element.getSrcPath());
                            } else {
                                if (EmptyUtils.isEmpty(element.getPid())) {
                                    mTransferService.cancelUpload(element.getSrcPath());
                                } else {
                                    mTransferService.cancelUploadByPid(element.getPid());
                                }
                            }
                            ArrayList<String> paths = new ArrayList<>();
                            paths.add(element.getToPath() + element.getTmpName());
                            OneOSFileManageAPI fileManageAPI = new OneOSFileManageAPI(session);
                            fileManageAPI.deleteByPath(paths, true);
                        }
                        // Shown as soon as the calls have been issued, without waiting for any
                        // result from the device.
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                })
                .negative(R.string.cancel)
                .show();
        return true;
    }

    /**
     * Synchronized so that two refreshes cannot interleave while they clear and refill the shared
     * lists. Rows are ordered as an uploading header with the uploads not yet complete, then a
     * completed header with the history records; a header is added only when its section has rows.
     */
    private synchronized void refreshTransferList() {
        mTransferList.clear();
        mTransferFailedList.clear();
        List<TransferSection> tasks = new ArrayList<>();
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Without a session both lists stay empty and the adapter is told so.
        if (session == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        // Reset before the scan so that getCmdList sees only the state of this pass.
        isActive = false;
        boolean isUploadFinished = true;
        boolean isUploadExist = false;
        List<UploadElement> list = mTransferService.getUploadList();
        if (!EmptyUtils.isEmpty(list)) {
            for (UploadElement element : list) {
                if (element == null) {
                    continue;
                }
                TransferState status = element.getState();
                // Completed uploads are left out of the uploading section.
                if (status != TransferState.COMPLETE) {
                    isUploadExist = true;
                    isActive = true;
                    TransferSection section = new TransferSection(element, false);
                    tasks.add(section);
                    // isUploadFinished stays true only if every incomplete upload is paused, and
                    // it selects the header's action label. Example: one PAUSE and one FAILED
                    // task; FAILED clears the flag, so the label is "pause".
                    if (status != TransferState.PAUSE) {
                        isUploadFinished = false;
                    }
                    if (status == TransferState.FAILED) {
                        // FAILED tasks appear in the uploading section and are also counted in the
                        // failed list that getCmdList reads.
                        mTransferFailedList.add(section);
                    }
                }
            }
        }
        TransferSection tsU = new TransferSection(false, isUploadExist, getString(R.string.uploading),
                isUploadFinished ? getString(R.string.resume) : getString(R.string.pause));
        if (!tasks.isEmpty()) {
            mTransferList.add(tsU);
            mTransferList.addAll(tasks);
        }

        List<TransferSection> records = new ArrayList<>();
        boolean isCompleteExist = false;
        // Completed history for the uid and sn captured in onCreateView, filtered by the type
        // argument passed here.
        List<TransferHistory> transferHistories = TransferHistoryDao.all(uid, sn, 2);
        if (!EmptyUtils.isEmpty(transferHistories)) {
            isCompleteExist = true;
            for (TransferHistory transferHistory : transferHistories) {
                TransferRecord record = new TransferRecord(transferHistory);
                TransferSection section = new TransferSection(record, false);
                records.add(section);
            }
        }
        TransferSection tsC = new TransferSection(true, isCompleteExist, getString(R.string.completed),
                getString(R.string.clear));
        if (!records.isEmpty()) {
            mTransferList.add(tsC);
            mTransferList.addAll(records);
        }
        mAdapter.notifyDataSetChanged();
        // Switches to the empty layout whenever neither section produced rows.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One entry per TRANS_CONTROL_TITLE. All entries are disabled when no upload is active; when
     * one is, index 0 is always enabled and the others need at least one failed task. Example:
     * three titles, active, no failures give enabled, disabled, disabled.
     */
    public ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> cmdList = new ArrayList<>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean enabled;
            int color;
            if (!isActive) {
                enabled = false;
                color = R.color.txt_disable;
            } else if (i > 0 && mTransferFailedList.isEmpty()) {
                enabled = false;
                color = R.color.txt_disable;
            } else {
                enabled = true;
                color = R.color.text_black_80;
            }
            ListItemGenerator generator = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), color, enabled);
            cmdList.add(generator);
        }
        return cmdList;
    }

    private void startRefreshUIThread() {
        // Starts a thread only if none exists or the last one has ended, so two loops never post
        // refreshes at once.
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
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    public class UIThread extends Thread {
        /**
         * Both flags are set from the fragment's callbacks and read by the loop on this thread.
         */
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // While paused, the loop blocks here until resumeThread() calls notify() or
                // stopThread() interrupts it. A resume falls through and sends one more refresh;
                // an interrupt goes straight back to the stop check.
                if (pause) {
                    try {
                        synchronized (this) {
                            // The flag is checked again under the monitor, so a resume that lands
                            // between the outer check and the lock is not missed and the loop does
                            // not wait forever.
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // About 1200 ms between refreshes; an interrupt during the sleep is caught
                    // here and the loop then checks stop again.
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                // Clears the flag and wakes the loop if it is waiting in run.
                notify();
            }
        }

        public void pauseThread() {
            // Sets the flag without taking the lock; the loop only sees it on its next pass, after
            // the current sleep.
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt breaks out of sleep or wait so the loop reaches the stop check without
            // delay.
            interrupt();
        }
    }
}
