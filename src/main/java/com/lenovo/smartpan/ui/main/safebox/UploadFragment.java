/*
 * Shows the safe-box upload transfer list. Unfinished uploads come from the transfer service and
 * completed ones come from stored records. A background UIThread posts a refresh message every
 * 1200 ms to a Handler, which rebuilds the shared list and redraws the adapter. onPause, onResume
 * and onDestroy pause, wake and stop that thread. Taps open completed files, status taps pause or
 * resume tasks, and long presses delete after a confirmation dialog. getCmdList reads the isActive
 * flag and the failed list left by the most recent refresh.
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
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.bean.TransferSection;
import com.lenovo.smartpan.model.transfer.TransferElement;
import com.lenovo.smartpan.model.transfer.TransferRecord;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.trans.BaseNavFragment;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends BaseNavFragment {

    private static final String TAG = UploadFragment.class.getSimpleName();

    /**
     * Taken from the application in initTransferService; when it is null no refresh thread is
     * started, so the list is never filled.
     */
    private OneSpaceService mTransferService = null;

    private BoxTransActivity transActivity;

    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private TransferAdapter mAdapter;

    /**
     * Backing list handed to the adapter; refreshTransferList clears and refills this same
     * instance so the adapter keeps seeing the current rows.
     */
    private List<TransferSection> mTransferList = new ArrayList<>();

    /**
     * Failed upload sections found by the last refresh; getCmdList uses it to decide whether the
     * entries after the first are enabled.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList<>();

    private UIThread mThread = null;
    private static final int MSG_REFRESH_UI = 10;

    /**
     * Set by refreshTransferList when at least one upload element is not COMPLETE.
     */
    private boolean isActive = false;

    /**
     * uid and sn are read once when the view is created and used to query completed records; they
     * keep their defaults (0 and null) when there is no session or device info.
     */
    private long uid;
    private String sn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.lenovo.smartpan.R.layout.fragment_trans_upload, null);
        transActivity = (BoxTransActivity) getActivity();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Only the session and its device info are checked before reading the user id.
        if (null != loginSession && null != loginSession.getDeviceInfo()) {
            uid = loginSession.getUserInfo().getUid();
            sn = loginSession.getDeviceInfo().getSn();
        }
        initViews(view);
        initTransferService();
        return view;
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        if (mTransferService != null) {
            // The refresh loop is started only once a service is available.
            startRefreshUIThread();
        }else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);
        initAdapter(view);
    }

    private void initAdapter(View view) {
        mRecyclerView = $(view, R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(transActivity, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(true);
        mAdapter.setSafeBox(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Header rows carry no element, so taps on them are ignored.
                TransferSection section = (TransferSection)adapter.getItem(position);
                if(section.isHeader) {
                    return;
                }
                TransferElement element = section.t;
                if(element == null) {
                    return;
                }
                // Downloads are found at the target folder plus the source name, e.g.
                // "/sdcard/Box" and "a.jpg" give "/sdcard/Box/a.jpg"; uploads use their local
                // source path directly.
                String path;
                if(element.isDownload()) {
                    path = element.getToPath() + File.separator + element.getSrcName();
                } else {
                    path = element.getSrcPath();
                }
                File file = new File(path);

                // Only finished records are opened; taps on running tasks do nothing. Pictures go
                // to the picture viewer as a one-item list starting at index 0.
                if(element.isRecord()) {
                    String fileName = element.getSrcName();
                    if (FileUtils.isPictureFile(fileName)) {
                        ArrayList<File> pictures = new ArrayList<>();
                        pictures.add(file);
                        FileUtils.openLocalPicture(transActivity, 0, pictures);
                    } else {
                        FileUtils.openLocalFile(transActivity, file);
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position){
                // Returning true consumes the long press only when a delete dialog was shown.
                return doDelete(position);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                int id = view.getId();
                // Only the status text or status icon acts on the task.
                if(id == R.id.tv_status_action || id == R.id.icon_status) {
                    TransferSection section = (TransferSection) adapter.getItem(position);
                    TransferElement element = section.t;
                    // PAUSE resumes the task, FAILED pauses and then resumes it to restart it, and
                    // any other state pauses it.
                    if(element.isDownload()) {
                        if(element.getState() == TransferState.PAUSE) {
                            mTransferService.continueBoxDownload(element.getSrcPath());
                        } else if(element.getState() == TransferState.FAILED) {
                            mTransferService.pauseBoxDownload(element.getSrcPath());
                            mTransferService.continueBoxDownload(element.getSrcPath());
                        } else {
                            mTransferService.pauseBoxDownload(element.getSrcPath());
                        }
                    } else {
                        // Uploads with a non-empty pid are controlled by pid; otherwise the source
                        // path identifies them.
                        String pid = element.getPid();
                        if (element.getState() == TransferState.PAUSE) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.continueBoxUpload(element.getSrcPath());
                            } else {
                                mTransferService.continueBoxUploadByPid(pid);
                            }
                        } else if(element.getState() == TransferState.FAILED) {
                            if(EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseBoxUpload(element.getSrcPath());
                                mTransferService.continueBoxUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseBoxUploadByPid(pid);
                                mTransferService.continueBoxUploadByPid(pid);
                            }
                        } else {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseBoxUpload(element.getSrcPath());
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
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * refreshTransferList runs there and not on UIThread.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_REFRESH_UI) {
                try {
                    // Exceptions are caught so that one failed rebuild is only logged and the next
                    // tick tries again.
                    refreshTransferList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Loops until stopped, posting one refresh per cycle; pause and resume use wait/notify on the
     * thread object itself.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;
        public void pauseThread() {
            pause = true;
        }

        /**
         * The flag change and notify happen under the same monitor that run waits on, so a waiting
         * loop is released.
         */
        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        @Override
        public void run() {
            while (!stop) {
                // The pause flag is checked once per loop, and again under the lock before waiting.
                // After being woken, the thread posts one refresh straight away.
                if(pause) {
                    try {
                        synchronized (this) {
                            if(pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Each pass posts a single MSG_REFRESH_UI and then sleeps 1200 ms, giving
                    // roughly one rebuild every 1.2 seconds.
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
            // interrupt breaks a sleep or wait in progress; the exception is caught, and the loop
            // then sees stop and exits.
            stop = true;
            interrupt();
        }
    }

    /**
     * Rebuilds the rows in order: an "uploading" header followed by the unfinished uploads, then a
     * "completed" header followed by the stored records. Each header is added only when its group
     * is non-empty.
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        mTransferList.clear();
        mTransferFailedList.clear();
        List<TransferSection> uploading = new ArrayList<>();
        // Without a session the list is shown empty; isActive keeps the value from the previous
        // run.
        if(LoginManage.getInstance().getLoginSession() == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        isActive = false;
        boolean hasUploadElement = false;
        // Starts true; any unfinished element not in PAUSE clears it. Example: states PAUSE and
        // FAILED give false, so the header offers "pause"; if all are PAUSE it offers "resume".
        boolean hasAllPause = true;
        List<UploadElement> uploadElements = mTransferService.getBoxUploadList();
        if (!EmptyUtils.isEmpty(uploadElements)) {
            hasUploadElement = true;
            for (UploadElement element : uploadElements) {
                if (null == element) {
                    continue;
                }
                TransferState state = element.getState();
                // COMPLETE elements from the service are skipped here; finished uploads appear
                // only through the stored records below.
                if (state != TransferState.COMPLETE) {
                    isActive = true;
                    TransferSection section = new TransferSection(element, false);
                    uploading.add(section);
                    if (state != TransferState.PAUSE) {
                        hasAllPause = false;
                    }
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(section);
                    }
                }
            }
        }
        // Built on every pass but added to the list only when there are unfinished uploads.
        TransferSection headSection = new TransferSection(false, hasUploadElement, getString(R.string.uploading),
                hasAllPause ? getString(R.string.resume) : getString(R.string.pause));
        // add head
        if (!uploading.isEmpty()) {
            mTransferList.add(headSection);
            mTransferList.addAll(uploading);
        }
        List<TransferSection> uploadCompletedList = new ArrayList<>();
        boolean hasCompleted = false;
        // Completed records for the uid and sn captured in onCreateView, each wrapped as a
        // TransferRecord section.
        List<SafeBoxTrans> trans = SafeBoxTransferDao.all(uid, sn, 2, true);
        if (!EmptyUtils.isEmpty(trans)) {
            hasCompleted = true;
            for (SafeBoxTrans safeBoxTrans : trans) {
                TransferRecord transferRecord = new TransferRecord(safeBoxTrans);
                TransferSection section = new TransferSection(transferRecord, false);
                uploadCompletedList.add(section);
            }
        }
        TransferSection headCompleteSection = new TransferSection(true, hasCompleted, getString(R.string.completed),
                getString(R.string.clear));
        // add completed head
        if (!uploadCompletedList.isEmpty()) {
            mTransferList.add(headCompleteSection);
            mTransferList.addAll(uploadCompletedList);
        }
        mAdapter.notifyDataSetChanged();

        // The empty layout replaces the list whenever neither group produced rows.
        if(mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void startRefreshUIThread() {
        // A new thread is created only when none exists or the previous one has finished, so two
        // loops never post at once.
        if(mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void resumeRefreshUIThread() {
        // Resume only wakes an existing thread; it does not create one.
        if(mThread != null) {
            mThread.resumeThread();
        }
    }

    private void pauseRefreshUIThread() {
        if(mThread != null) {
            mThread.pauseThread();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping here and nulling mThread ends the loop with the fragment and lets
        // startRefreshUIThread create a fresh thread later.
        stopRefreshUIThread();
    }

    private void stopRefreshUIThread() {
        if(mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing while hidden stops the periodic rebuilds until onResume wakes the thread again.
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRefreshUIThread();
    }

    /**
     * Builds one menu item per TRANS_CONTROL_TITLE entry. The first is enabled whenever uploads
     * are active, and the others only when there are also failed uploads. Example: active uploads
     * with none failed enable only item 0; with nothing active, every item is disabled.
     */
    public ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> gList = new ArrayList<>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            int color = R.color.txt_disable;
            boolean enable = false;
            if (isActive && (i == 0 || !mTransferFailedList.isEmpty())) {
                color = R.color.text_black_80;
                enable = true;
            }
            ListItemGenerator item = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), color, enable);
            gList.add(item);
        }
        return gList;
    }

    private boolean doDelete(int position) {
        TransferSection section = mAdapter.getItem(position);
        // Headers and rows without an element return false, so no dialog appears and the press is
        // not consumed.
        if(section.isHeader) {
            return false;
        }
        TransferElement element = section.t;
        if(element == null) {
            return false;
        }
        // The dialog wording depends on whether the row is a finished record or a running task.
        int dialogTitle = element.isRecord() ? R.string.tip_delete_transfer_record :
                R.string.tip_delete_transfer_task;
        new LenovoDialog.Builder(transActivity).title(dialogTitle).positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Log.d(TAG, "onClick: element is " + element.getTmpName());
                        // A record only has its stored row removed by id. A running task has its
                        // stored row removed, is cancelled in the service, and then has its
                        // temporary remote file deleted.
                        if(element.isRecord()) {
                            SafeBoxTransferDao.remove(element.getId());
                        } else {
                            // The session is read again at confirm time instead of using the uid
                            // and sn cached in onCreateView.
                            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                            int uid = loginSession.getUserInfo().getUid();
                            String sn = loginSession.getDeviceInfo().getSn();
                            SafeBoxTransferDao.remove(uid, sn, element.getSrcPath(), element.getToPath());
                            if(element.isDownload()) {
                                mTransferService.cancelBoxDownload(element.getSrcPath());
                            } else {
                                String pid = element.getPid();
                                // As with pause and resume, an upload with a pid is cancelled by
                                // pid, and otherwise by source path.
                                if(EmptyUtils.isEmpty(pid)) {
                                    mTransferService.cancelBoxUpload(element.getSrcPath());
                                } else {
                                    mTransferService.cancelBoxUploadByPid(element.getPid());
                                }
                            }
                            ArrayList<String> paths = new ArrayList<>();
                            // The remote path is the target folder concatenated directly with the
                            // temporary name.
                            paths.add(element.getToPath() + element.getTmpName());
                            OneOSFileManageAPI fileAPI = new OneOSFileManageAPI(loginSession);
                            fileAPI.deleteByPath(paths, true);
                        }
                        // The toast is shown after the calls above; the row disappears on the next
                        // periodic refresh.
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                }).negative(R.string.cancel).show();
        return true;
    }

}
