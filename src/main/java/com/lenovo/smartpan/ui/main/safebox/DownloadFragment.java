/*
 * Shows the safe box download list, with unfinished downloads from the transfer service followed
 * by completed download records from the safe box transfer table, and lets the user open, pause,
 * resume, retry or delete entries. A background UIThread posts a refresh message every 1200 ms,
 * and handler runs refreshTransferList, which rebuilds mTransferList, mTransferFailedList and
 * isActive. The fragment lifecycle drives that thread: onCreateView starts it once the service is
 * found, onPause and onResume pause and wake it, and onDestroy stops it. getCmdList reads the
 * flags left by the last refresh to decide which commands are enabled.
 */
package com.lenovo.smartpan.ui.main.safebox;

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

public class DownloadFragment extends BaseNavFragment {

    private static final String TAG = "DownloadFragment";

    /**
     * The message code posted by UIThread and checked in handler, so only refresh messages trigger
     * a rebuild.
     */
    private static final int MSG_REFRESH_UI = 10;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;

    private OneSpaceService mTransferService = null;

    private UIThread mThread = null;

    /**
     * refreshTransferList clears and refills this list in place rather than replacing it, so the
     * list instance given to the adapter in initAdapter stays the one being rebuilt.
     */
    private List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Holds the sections of failed unfinished downloads from the last refresh. It is only read by
     * getCmdList.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList<TransferSection>();
    /**
     * True when the last refresh found at least one download that is not COMPLETE.
     */
    private boolean isActive = false;

    /**
     * Filled from the login session in onCreateView and used to query completed records. They keep
     * their defaults of 0 and null when there is no session or device info.
     */
    private long uid;
    private String sn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's own root params are not applied against a
        // container.
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (com.lenovo.smartpan.ui.trans.TransActivity) getActivity();
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session != null && session.getDeviceInfo() != null) {
            uid = session.getUserInfo().getUid().intValue();
            sn = session.getDeviceInfo().getSn();
        }
        // The views and adapter are set up before the service is fetched, so mTransferService is
        // still null when initAdapter hands it to the adapter.
        initViews(view);
        // The refresh thread only starts if the service is available. Otherwise the list is never
        // filled and no pause or resume has any effect.
        initTransferService();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs right after creation, when the thread is not paused. resumeThread then only
        // clears an already false flag and notifies nobody.
        resumeRefreshUIThread();
    }

    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);

        initAdapter(view);
    }

    /**
     * Wires three gestures. A tap opens a finished file, a long press asks to delete, and the
     * status icon or text toggles the transfer.
     */
    private void initAdapter(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        RecyclerLinearLayoutManager mLayoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setSafeBox(true);
        mAdapter.setUpload(false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TransferSection ts = (TransferSection) adapter.getItem(position);
                if (ts.isHeader) {
                    return;
                }
                final TransferElement te = ts.t;
                if (te == null) {
                    return;
                }
                // For a download the local file is the target folder plus the source name, e.g.
                // toPath "/sdcard/Download" and srcName "a.jpg" give "/sdcard/Download/a.jpg". For
                // an upload it is the source path itself.
                String path = te.isDownload() ? te.getToPath() + File.separator + te.getSrcName() : te.getSrcPath();
                File f = new File(path);
                // Only completed records open a file. Tapping an unfinished task does nothing.
                if (te.isRecord()) {
                    if (FileUtils.isPictureFile(te.getSrcName())) {
                        ArrayList<File> aList = new ArrayList<File>();
                        aList.add(f);
                        // A picture opens in the picture viewer as a one-item list starting at
                        // index 0, while any other file goes to the generic opener.
                        FileUtils.openLocalPicture(transActivity, 0, aList);
                    } else {
                        FileUtils.openLocalFile(transActivity, f);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                return doDelete(position);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                switch (view.getId()) {
                    case R.id.tv_status_action:
                    case R.id.icon_status: {
                        TransferElement te = ((TransferSection) adapter.getItem(position)).t;
                        // A paused task is continued, a running or waiting one is paused, and a
                        // failed one is paused and then continued so the service restarts it.
                        if (te.isDownload()) {
                            if (te.getState() == TransferState.PAUSE) {
                                mTransferService.continueBoxDownload(te.getSrcPath());
                            } else if (te.getState() == TransferState.FAILED) {
                                mTransferService.pauseBoxDownload(te.getSrcPath());
                                mTransferService.continueBoxDownload(te.getSrcPath());
                            } else {
                                mTransferService.pauseBoxDownload(te.getSrcPath());
                            }
                        } else {
                            String pid = te.getPid();
                            if (te.getState() == TransferState.PAUSE) {
                                // Uploads with a pid are controlled by pid and those without by
                                // source path. The same choice repeats for each state below.
                                if (EmptyUtils.isEmpty(pid)) {
                                    mTransferService.continueBoxUpload(te.getSrcPath());
                                } else {
                                    mTransferService.continueBoxUploadByPid(pid);
                                }
                            } else if (te.getState() == TransferState.FAILED) {
                                if (EmptyUtils.isEmpty(pid)) {
                                    mTransferService.pauseBoxUpload(te.getSrcPath());
                                    mTransferService.continueBoxUpload(te.getSrcPath());
                                } else {
                                    mTransferService.pauseBoxUploadByPid(pid);
                                    mTransferService.continueBoxUploadByPid(pid);
                                }
                            } else {
                                if (EmptyUtils.isEmpty(pid)) {
                                    mTransferService.pauseBoxUpload(te.getSrcPath());
                                } else {
                                    mTransferService.pauseBoxUploadByPid(pid);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        });
    }

    /**
     * Returns false for headers and empty sections so the long press is not consumed, and true
     * once the confirmation dialog is shown.
     */
    private boolean doDelete(int position) {
        TransferSection ts = mAdapter.getItem(position);
        if (ts.isHeader) {
            return false;
        }
        final TransferElement te = ts.t;
        if (te == null) {
            return false;
        }
        int titleRes = te.isRecord() ? R.string.tip_delete_transfer_record
                : R.string.tip_delete_transfer_task;
        new LenovoDialog.Builder(transActivity)
                .title(titleRes)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // A record is removed by its row id only. An unfinished task has its row
                        // removed by user, device, source and target path, and is then cancelled
                        // in the service, by pid when an upload has one.
                        if (te.isRecord()) {
                            SafeBoxTransferDao.remove(te.getId());
                        } else {
                            SafeBoxTransferDao.remove(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(), te.getSrcPath(), te.getToPath());
                            if (te.isDownload()) {
                                mTransferService.cancelBoxDownload(te.getSrcPath());
                            } else {
                                String pid = te.getPid();
                                if (EmptyUtils.isEmpty(pid)) {
                                    mTransferService.cancelBoxUpload(te.getSrcPath());
                                } else {
                                    mTransferService.cancelBoxUploadByPid(pid);
                                }
                            }
                        }
                        // Shown after either branch without checking any result from the removal
                        // or cancel calls.
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                })
                .negative(R.string.cancel)
                .show();
        return true;
    }

    /**
     * Builds one entry per TRANS_CONTROL_TITLE item, and its enabled flag uses the same test as
     * its colour. For example, with an active task and no failures, entry 0 is enabled and every
     * later entry is greyed and disabled.
     */
    public ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> generators = new ArrayList<ListItemGenerator>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            int color = R.color.txt_disable;
            // The first command needs an active task; the others also need a failed one
            if (isActive && !(i > 0 && mTransferFailedList.isEmpty())) {
                color = R.color.text_black_80;
            }
            generators.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), color, isActive && !(i > 0 && mTransferFailedList.isEmpty())));
        }
        return generators;
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    /**
     * Runs on the handler's thread once per UIThread tick, and rebuilds both sections from scratch
     * every time.
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        mTransferList.clear();
        mTransferFailedList.clear();

        List<TransferSection> uploadTsdList = new ArrayList<TransferSection>();
        TransferSection tsTitle;

        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Without a session both lists stay cleared and the adapter is told, but the visibility of
        // the list and the empty view is left as it was.
        if (session == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        List<DownloadElement> downloadList = mTransferService.getBoxDownloadList();
        boolean hasDownload = false;
        // Starts true so the header offers resume only when every unfinished task is paused. For
        // example, states PAUSE and FAILED set it false and the header shows pause.
        boolean isPause = true;
        isActive = false;
        if (!EmptyUtils.isEmpty(downloadList)) {
            hasDownload = true;
            for (DownloadElement downloadElement : downloadList) {
                if (downloadElement == null) continue;
                TransferState state = downloadElement.getState();
                // Completed downloads are skipped here because finished items are listed from the
                // stored records in the second section.
                if (state != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection ts = new TransferSection(downloadElement, false);
                    uploadTsdList.add(ts);
                    if (state != TransferState.PAUSE) {
                        isPause = false;
                    }
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(ts);
                    }
                }
            }
        }
        // hasDownload is true whenever the service list is non-empty, even if every element is
        // complete. In that case the header is not added, because it is only added along with at
        // least one item.
        tsTitle = new TransferSection(false, hasDownload, getString(R.string.downloading),
                isPause ? getString(R.string.resume) : getString(R.string.pause));
        if (!uploadTsdList.isEmpty()) {
            mTransferList.add(tsTitle);
            mTransferList.addAll(uploadTsdList);
        }

        List<TransferSection> downloadTsdList = new ArrayList<TransferSection>();
        // Completed entries come from the stored table for this uid and sn, each wrapped as a
        // TransferRecord so the adapter and click handlers treat it as a record.
        List<SafeBoxTrans> safeBoxTransList = SafeBoxTransferDao.all(uid, sn, 1, true);
        boolean hasRecord = false;
        if (!EmptyUtils.isEmpty(safeBoxTransList)) {
            hasRecord = true;
            for (SafeBoxTrans safeBoxTrans : safeBoxTransList) {
                TransferRecord record = new TransferRecord(safeBoxTrans);
                TransferSection ts = new TransferSection(record, false);
                downloadTsdList.add(ts);
            }
        }
        // Built like the first header but with the first flag true and a clear action. It too is
        // only added when there is at least one record.
        tsTitle = new TransferSection(true, hasRecord, getString(R.string.completed),
                getString(R.string.clear));
        if (!downloadTsdList.isEmpty()) {
            mTransferList.add(tsTitle);
            mTransferList.addAll(downloadTsdList);
        }

        mAdapter.notifyDataSetChanged();

        // The empty view replaces the list only when both sections are empty.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Loops until stopThread, posting one refresh message and then sleeping 1200 ms. While paused
     * it blocks on its own monitor.
     */
    public class UIThread extends Thread {
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        /**
         * Set without the lock, so the loop notices it only at its next check, and one more
         * refresh message can be posted after a pause.
         */
        public void pauseThread() {
            this.pause = true;
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                this.pause = false;
                // Uses the same monitor as the wait in run, so the waiting loop wakes, sees pause
                // false and continues posting.
                this.notify();
            }
        }

        @Override
        public void run() {
            while (!this.stop) {
                if (this.pause) {
                    try {
                        synchronized (this) {
                            // The flag is checked again inside the lock and in a loop, so a
                            // wake-up while still paused waits again.
                            while (this.pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt here, which stopThread causes, goes back to the loop test
                        // so the stop flag ends the thread.
                        continue;
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread() {
            this.stop = true;
            // The interrupt breaks an ongoing sleep or wait so the thread ends without waiting out
            // the 1200 ms or a resume.
            this.interrupt();
        }
    }

    private void startRefreshUIThread() {
        // A new thread is made only when none exists or the old one has ended, so repeated calls
        // never run two refresh loops.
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
            // Clearing the reference lets a later startRefreshUIThread create a fresh thread.
            mThread = null;
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment,
     * so refreshTransferList runs there and not on UIThread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                // A refresh that throws is only logged, and the next tick 1200 ms later tries
                // again.
                try {
                    refreshTransferList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

}
