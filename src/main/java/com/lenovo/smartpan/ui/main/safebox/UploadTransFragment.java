/*
 * Shows the safe box upload transfer list: uploads still in progress or failed come from the
 * transfer service, and finished uploads come from stored records. A background UIThread posts a
 * refresh message about every 1200 ms, and the Handler rebuilds the list on its own thread. The
 * lifecycle pauses, resumes and stops that thread. Taps open finished files, the status button
 * pauses or continues a task, and a long press deletes a task or a record after the user confirms.
 * isActive and mTransferFailedList are rebuilt on each refresh and read by getCmdList to enable or
 * disable menu commands.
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

/**
 * <p>
 * 上传文件传输页面
 */

public class UploadTransFragment extends BaseNavFragment {
    private static final String TAG = "UploadTransFragment";

    /**
     * Read from MyApplication in initTransferService; when it is null the refresh thread is never
     * started, so the list is never filled.
     */
    private OneSpaceService mTransferService = null;

    private static final int MSG_REFRESH_UI = 10;
    private UIThread mThread = null;
    /**
     * Backing list passed to the adapter and rebuilt in place on every refresh, so the adapter
     * always sees the same list object.
     */
    private List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Failed uploads from the latest refresh; getCmdList reads it to decide whether the commands
     * after the first are enabled.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList<>();

    private TransferAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EmptyLayout mEmptyLayout;
    private BoxTransActivity transActivity;
    //正在执行传输任务
    private boolean isActive = false;


    /**
     * uid and sn are read once when the view is created and used to query completed records;
     * doDelete reads the session again instead.
     */
    private long uid;
    private String sn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The session is read before initViews and initTransferService run, so uid and sn are set
        // for the first refresh; with no session or no device info they keep their defaults.
        View view = inflater.inflate(R.layout.fragment_trans_upload, null);
        transActivity = (BoxTransActivity) getActivity();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null && loginSession.getDeviceInfo() != null) {
            uid = loginSession.getUserInfo().getUid().intValue();
            sn = loginSession.getDeviceInfo().getSn();
        }
        // initViews builds the adapter before initTransferService assigns mTransferService, so the
        // adapter is built with the field's value at that moment.
        initViews(view);
        initTransferService();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only sets the thread's pause flag; the loop blocks at its next check, so one more
        // refresh may still be posted.
        pauseRefreshUIThread();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing before the thread exists; the first time, the thread is already running,
        // since startRefreshUIThread never pauses it.
        resumeRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the thread and drops the reference, so a later startRefreshUIThread would create a
        // new one.
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mEmptyLayout = (EmptyLayout) $(view, R.id.layout_empty);
        // Starts hidden; refreshTransferList decides whether the empty view or the list is shown.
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
        LinearLayoutManager layoutManager = new LinearLayoutManager(transActivity, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new TransferAdapter(getContext(), mTransferService, mTransferList);
        mAdapter.setUpload(true);
        mAdapter.setSafeBox(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Headers and empty rows are ignored, and only finished records open a file; running tasks
        // do nothing on tap.
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TransferSection section = (TransferSection) adapter.getItem(position);
                if (section.isHeader) {
                    return;
                }
                TransferElement element = section.t;
                if (element == null) {
                    return;
                }
                String cloudPath;
                // A download's local file is its target folder plus the source name, while an
                // upload's local file is its source path.
                if (element.isDownload()) {
                    cloudPath = element.getToPath() + File.separator + element.getSrcName();
                } else {
                    cloudPath = element.getSrcPath();
                }
                // 点击传输记录，打开文件
                File file = new File(cloudPath);
                if (element.isRecord()) {
                    // Pictures open in the picture viewer as a one-item list starting at index 0;
                    // other files go to the general opener.
                    if (FileUtils.isPictureFile(element.getSrcName())) {
                        ArrayList<File> pictureList = new ArrayList<>();
                        pictureList.add(file);
                        FileUtils.openLocalPicture(transActivity, 0, pictureList);
                    } else {
                        FileUtils.openLocalFile(transActivity, file);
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
                // Reacts only to the status text or icon. PAUSE continues the task, FAILED pauses
                // then continues it so it starts again, and any other state pauses it.
                if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                    TransferSection section = (TransferSection) adapter.getItem(position);
                    TransferElement element = section.t;
                    if (element.isDownload()) {
                        if (element.getState() == TransferState.PAUSE) {
                            mTransferService.continueBoxDownload(element.getSrcPath());
                        } else if (element.getState() == TransferState.FAILED) {
                            mTransferService.pauseBoxDownload(element.getSrcPath());
                            mTransferService.continueBoxDownload(element.getSrcPath());
                        } else {
                            mTransferService.pauseBoxDownload(element.getSrcPath());
                        }
                    } else {
                        // Uploads are keyed by pid when it is non-empty and by source path
                        // otherwise. For example, a failed upload with pid "7" calls
                        // pauseBoxUploadByPid("7") and then continueBoxUploadByPid("7").
                        String pid = element.getPid();
                        if (element.getState() == TransferState.PAUSE) {
                            if(EmptyUtils.isEmpty(pid))
                                mTransferService.continueBoxUpload(element.getSrcPath());
                            else
                                mTransferService.continueBoxUploadByPid(pid);
                        } else if (element.getState() == TransferState.FAILED) {
                            if(EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseBoxUpload(element.getSrcPath());
                                mTransferService.continueBoxUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseBoxUploadByPid(pid);
                                mTransferService.continueBoxUploadByPid(pid);
                            }
                        } else {
                            if(EmptyUtils.isEmpty(pid))
                                mTransferService.pauseBoxUpload(element.getSrcPath());
                            else
                                mTransferService.pauseBoxUploadByPid(pid);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns false for headers and empty rows, so the long press is not consumed. For real rows
     * it shows a confirm dialog and returns true.
     */
    private boolean doDelete(int positon) {
        TransferSection section = mAdapter.getItem(positon);
        if (section.isHeader) {
            return false;
        }
        TransferElement element = section.t;
        if (element == null) {
            return false;
        }
        int contentResId;
        // The dialog title depends on the item: deleting a finished record or cancelling a running
        // task.
        if (element.isRecord()) {
            contentResId = R.string.tip_delete_transfer_record;
        } else {
            contentResId = R.string.tip_delete_transfer_task;
        }
        new LenovoDialog.Builder(transActivity).title(contentResId).positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        Log.d(TAG, "onClick: element is " + element.getTmpName());
                        // A finished record is removed from storage by its id only; the file it
                        // points to is left alone.
                        if (element.isRecord()) {
                            SafeBoxTransferDao.remove(element.getId());
                        } else {
                            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                            // A running task is removed by user, device serial, source and target
                            // path, and the service transfer is then cancelled. Uploads are
                            // cancelled by pid when one is set, otherwise by source path.
                            SafeBoxTransferDao.remove(loginSession.getUserInfo().getUid().intValue(), loginSession.getDeviceInfo().getSn(),
                                    element.getSrcPath(), element.getToPath());
                            if (element.isDownload()) {
                                mTransferService.cancelBoxDownload(element.getSrcPath());
                            } else {
                                if(EmptyUtils.isEmpty(element.getPid()))
                                    mTransferService.cancelBoxUpload(element.getSrcPath());
                                else
                                    mTransferService.cancelBoxUploadByPid(element.getPid());
                            }
                            ArrayList<String> filePaths = new ArrayList<>();
                            // The target path and temp name are joined with no separator, so the
                            // device file deleted is exactly toPath followed by tmpName.
                            filePaths.add(element.getToPath() + element.getTmpName() );
                            OneOSFileManageAPI fileManageAPI = new OneOSFileManageAPI(loginSession);
                            fileManageAPI.deleteByPath(filePaths,true);
                        }
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                }).negative(R.string.cancel).show();
        return true;
    }

    /**
     * Runs on the Handler's thread every tick. It clears both lists first, so with no login
     * session the adapter is refreshed with an empty list and nothing else is built.
     */
    private synchronized void refreshTransferList() {
        Log.e(TAG, "#######################");
        mTransferList.clear();
        mTransferFailedList.clear();

        List<TransferSection> uploadingList = new ArrayList<>();
        List<TransferSection> completeUploadList = new ArrayList<>();

        if (LoginManage.getInstance().getLoginSession() == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        // Reset before scanning; set true again only if an upload not yet COMPLETE is found.
        this.isActive = false;

        boolean uploadIsEmpty = true;
        // Stays true only if every non-complete upload is PAUSE; the header's action label is then
        // resume, otherwise pause. For example, one paused upload and one failed upload give
        // pause.
        boolean uploadAllPaused = true;
        // 正在上传列表
        List<UploadElement> dataList = mTransferService.getBoxUploadList();
        if (!EmptyUtils.isEmpty(dataList)) {
            uploadIsEmpty = false;
            for (UploadElement element : dataList) {
                if (element == null) {
                    continue;
                }
                TransferState state = element.getState();
                // COMPLETE uploads are left out here; finished uploads are shown only from the
                // stored records below.
                if (state != TransferState.COMPLETE) {
                    this.isActive = true;
                    TransferSection uploadingSection = new TransferSection(element, false);
                    uploadingList.add(uploadingSection);
                    if (state != TransferState.PAUSE) {
                        uploadAllPaused = false;
                    }
                    // A failed upload appears both in the visible list and in mTransferFailedList.
                    if (state == TransferState.FAILED) {
                        mTransferFailedList.add(uploadingSection);
                    }
                }
            }
        }
        // The header is built on every refresh but added only when at least one upload is not
        // complete, so no empty section heading is shown.
        TransferSection uploadingTitleSection = new TransferSection(false, !uploadIsEmpty,
                getString(R.string.uploading), uploadAllPaused ? getString(R.string.resume) : getString(R.string.pause));
        if (!uploadingList.isEmpty()) {
            mTransferList.add(uploadingTitleSection);
            mTransferList.addAll(uploadingList);
        }

        boolean completeUploadIsEmpty = true;
        // 完成的上传
        List<SafeBoxTrans> safeBoxTranses = SafeBoxTransferDao.all(uid, sn,2, true);
        if (!EmptyUtils.isEmpty(safeBoxTranses)) {
            completeUploadIsEmpty = false;
            for (SafeBoxTrans safeBoxTrans : safeBoxTranses) {
                TransferRecord record = new TransferRecord(safeBoxTrans);
                TransferSection completeUploadSection = new TransferSection(record, false);
                completeUploadList.add(completeUploadSection);
            }
        }
        TransferSection completeUploadTitleSection = new TransferSection(true, !completeUploadIsEmpty,
                getString(R.string.completed), getString(R.string.clear));
        // The completed section goes after the uploading section, with its own header whose action
        // label is clear.
        if (!completeUploadList.isEmpty()) {
            mTransferList.add(completeUploadTitleSection);
            mTransferList.addAll(completeUploadList);
        }

        mAdapter.notifyDataSetChanged();

        // With neither section present the list is hidden and the empty layout shown; otherwise
        // the reverse.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one menu item per entry of TRANS_CONTROL_TITLE from the last refresh's state. With no
     * active upload, every item is disabled. The first item is enabled whenever an upload is
     * active, and later items also need at least one failed upload. For example, with three
     * entries and active uploads but none failed, the result is enabled, disabled, disabled.
     */
    public ArrayList<ListItemGenerator> getCmdList() {


        ArrayList<ListItemGenerator> itemList = new ArrayList<>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean isEnable;
            int colorId;
            if(!this.isActive){
                isEnable = false;
                colorId = R.color.txt_disable;
            }else{
                if(i>0&&mTransferFailedList.isEmpty()){
                    colorId = R.color.txt_disable;
                    isEnable = false;
                }else {
                    isEnable = true;
                    colorId = R.color.text_black_80;
                }
            }
            ListItemGenerator item = new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]),colorId,isEnable);
            itemList.add(item);
        }
        return itemList;
    }

    private void startRefreshUIThread() {
        // Starts a new thread only if none exists or the old one has finished, so repeated calls
        // never run two refresh loops.
        if (!(mThread != null && mThread.isAlive())) {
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
            // Clearing the field makes later pause and resume calls do nothing until a new thread
            // is started.
            mThread = null;
        }
    }

    /**
     * Loops until stopped, posting a refresh message and then sleeping 1200 ms. While paused, it
     * waits on its own monitor until resumeThread calls notify.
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
                            // Waits in a loop rather than once, so a wake-up while pause is still
                            // true goes back to waiting.
                            while (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    // Only a message is sent from this thread; the list and views are changed in
                    // handleMessage on the Handler's thread.
                    handler.sendMessage(msg);
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                // The flag is changed while holding the monitor the run loop waits on, then notify
                // wakes that wait.
                pause = false;
                this.notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            // The interrupt breaks out of wait or sleep, whose exceptions are caught, so the loop
            // reaches its stop check without a full sleep.
            stop = true;
            this.interrupt();
        }
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    try {
                        // Exceptions are caught and printed, so a failed refresh is skipped and
                        // the next tick tries again.
                        refreshTransferList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
