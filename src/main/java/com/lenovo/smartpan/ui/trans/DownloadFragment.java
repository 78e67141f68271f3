/*
 * Shows the download side of the transfer screen as one sectioned list: a header and the
 * unfinished downloads from the transfer service, then a header and the completed entries read
 * from transfer history. A background UIThread posts MSG_REFRESH_UI about every 1.2 seconds to the
 * main-thread handler, which calls refreshTransferList to clear and refill mTransferList, the list
 * the adapter holds. The fragment lifecycle drives that thread: it starts once the service is
 * found in onCreateView, pauses in onPause, resumes in onResume and stops in onDestroy. Row taps
 * open finished files, status taps pause, resume or retry tasks through the service, and a long
 * press asks before deleting a record or cancelling a task. getCmdList turns the isActive flag and
 * the failed list left by the last refresh into enabled or disabled menu items.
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
import com.lenovo.smartpan.model.oneos.bean.TransferSection;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.TransferElement;
import com.lenovo.smartpan.model.transfer.TransferRecord;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载
 */
public class DownloadFragment extends BaseNavFragment {
    private static final String TAG = DownloadFragment.class.getSimpleName();
    /**
     * Taken from the application in initTransferService; the refresh thread is started only when
     * this is non-null.
     */
    private OneSpaceService mTransferService = null;
    /**
     * The single refresh thread: startRefreshUIThread creates a new one only when this is null or
     * finished, and stopRefreshUIThread sets it back to null.
     */
    private UIThread mThread = null;
    private RecyclerView mRecyclerView;
    private TransferAdapter mAdapter;
    /**
     * The adapter holds this same list, so refreshTransferList clears and refills it in place
     * rather than replacing it.
     */
    private List<TransferSection> mTransferList = new ArrayList<>();
    /**
     * Unfinished downloads in FAILED state found by the last refresh; getCmdList checks whether it
     * is empty to enable every item after the first.
     */
    private List<TransferSection> mTransferFailedList = new ArrayList<>();
    private EmptyLayout mEmptyLayout;
    /**
     * uid and sn keep their default values when there is no session or device info at creation;
     * they select which history rows are shown as completed.
     */
    private long uid;
    private String sn;
    /**
     * Set by each refresh to true when at least one non-null download is not COMPLETE.
     */
    private boolean isActive = false;

    private static final int MSG_REFRESH_UI = 10;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    try {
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_trans_upload, null);

        // transActivity is the context for the layout manager, the dialogs and opening files, so
        // it must be set before initViews runs.
        this.transActivity = (TransActivity) getActivity();

        // uid and sn are read only once here; refreshTransferList keeps using these cached values.
        LoginSession currentLoginSession = LoginManage.getInstance().getLoginSession();
        if (currentLoginSession != null && null != currentLoginSession.getDeviceInfo()) {
            uid = currentLoginSession.getUserInfo().getUid().intValue();
            sn = currentLoginSession.getDeviceInfo().getSn();
        }

        initViews(inflate);
        // Runs after the views exist because the thread it starts will soon call
        // refreshTransferList, which uses mAdapter, mRecyclerView and mEmptyLayout.
        initTransferService();
        return inflate;
    }

    @Override
    public void onPause() {
        super.onPause();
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
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mEmptyLayout = (EmptyLayout) $(view, R.id.layout_empty);
        // Stays hidden until a refresh chooses between the list and the empty view.
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);

        initAdapter(view);
    }

    private void initTransferService() {
        mTransferService = MyApplication.getService();
        if (null != mTransferService) {
            startRefreshUIThread();
        } else {
            Log.e(TAG, "Get transfer service is null");
        }
    }

    private void initAdapter(View view) {
        mRecyclerView = (RecyclerView) $(view, R.id.recycler_view);
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets mTransferList itself, so in-place edits followed by
        // notifyDataSetChanged are what update the rows.
        mAdapter = new TransferAdapter(getContext(), MyApplication.getService(), mTransferList);
        mAdapter.setUpload(false);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                TransferSection elementSection = (TransferSection) adapter.getItem(position);
                // Header rows carry no element and are ignored.
                if (elementSection.isHeader) {
                    return;
                }
                final TransferElement element = elementSection.t;
                if (element == null)
                    return;

                // For a download the local file is the target folder joined with the source name,
                // e.g. toPath /sdcard/Download and srcName a.jpg give /sdcard/Download/a.jpg;
                // otherwise the source path is used.
                String path = element.isDownload() ? (element.getToPath() + File.separator + element.getSrcName()) : element.getSrcPath();
                File file = new File(path);
                // Only history records open; tapping an unfinished task does nothing.
                if (element.isRecord()) {
                    // Pictures go to the picture viewer as a one-item list starting at index 0;
                    // other files go to openLocalFile.
                    if (FileUtils.isPictureFile(element.getSrcName())) {
                        ArrayList<File> files = new ArrayList<>();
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
                return DownloadFragment.this.doDelete(position);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the status text or status icon acts; other child views are ignored.
                if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                    TransferSection elementSection = (TransferSection) adapter.getItem(position);

                    final TransferElement element = elementSection.t;

                    // The state picks the action: PAUSE continues, FAILED is sent a pause and then
                    // a continue, and any other state is paused.
                    if (element.isDownload()) {
                        if (element.getState() == TransferState.PAUSE) {//恢复
                            mTransferService.continueDownload(element.getSrcPath());
                        } else if (element.getState() == TransferState.FAILED) {
                            mTransferService.pauseDownload(element.getSrcPath());
                            mTransferService.continueDownload(element.getSrcPath());
                        } else {//暂停
                            mTransferService.pauseDownload(element.getSrcPath());
                        }
                    } else {
                        // Uploads are addressed by pid when it is non-empty and by source path
                        // otherwise, in each of the three state cases.
                        String pid = element.getPid();

                        if (element.getState() == TransferState.PAUSE) {//恢复
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.continueUpload(element.getSrcPath());
                            } else {
                                mTransferService.continueUploadByPid(pid);
                            }
                        } else if (element.getState() == TransferState.FAILED) {
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(element.getSrcPath());
                                mTransferService.continueUpload(element.getSrcPath());
                            } else {
                                mTransferService.pauseUploadByPid(pid);
                                mTransferService.continueUploadByPid(pid);
                            }
                        } else {//暂停
                            if (EmptyUtils.isEmpty(pid)) {
                                mTransferService.pauseUpload(element.getSrcPath());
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
     * 参数 position 实际就是 数组的位置信息，不需要对header-item整体进行平移
     *
     * @param position
     * @return
     */
    private boolean doDelete(int position) {
        TransferSection elementSection = mAdapter.getItem(position);
        if (elementSection.isHeader) {
            return false;
        }
        final TransferElement element = elementSection.t;
        if (element == null) {
            return false;
        }
        // Records and live tasks get different prompts because confirming does different things to
        // them.
        int tipStrId = element.isRecord() ? R.string.tip_delete_transfer_record : R.string.tip_delete_transfer_task;
        new LenovoDialog.Builder(transActivity)
                .title(tipStrId)
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // A record is removed from history by its id; a live task has its history
                        // row removed by user, device, source and target, and is then cancelled in
                        // the service.
                        if (element.isRecord()) {
                            TransferHistoryDao.remove(element.getId());
                        } else {
                            TransferHistoryDao.remove(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),
                                    LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                    element.getSrcPath(), element.getToPath());
                            if (element.isDownload()) {
                                mTransferService.cancelDownload(element.getSrcPath());
                            } else {
                                String pid = element.getPid();
                                if (EmptyUtils.isEmpty(pid)) {
                                    mTransferService.cancelUpload(element.getSrcPath());
                                } else {
                                    mTransferService.cancelUploadByPid(element.getPid());
                                }
                            }
                        }
                        ToastHelper.showToast(R.string.tip_delete_success);
                    }
                })
                .negative(R.string.cancel)
                .show();
        // Returning true marks the long press as handled, even though the delete itself waits for
        // the dialog.
        return true;
    }

    /**
     * Rebuilds both sections from scratch on every tick.
     */
    private synchronized void refreshTransferList() {
        //Current
        mTransferList.clear();
        mTransferFailedList.clear();
        List<TransferSection> active = new ArrayList<>();
        // Without a session the list stays empty and the adapter is told so; the visibility of the
        // list and the empty layout is left unchanged.
        if (LoginManage.getInstance().getLoginSession() == null) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        List<DownloadElement> mDownloadList = mTransferService.getDownloadList();

        boolean currentItemHasHead = false;
        // isActive and allPause are reset on each refresh; allPause starts true and stays true
        // only if every unfinished download is PAUSE.
        isActive = false;
        boolean allPause = true;
        if (!EmptyUtils.isEmpty(mDownloadList)) {
            currentItemHasHead = true;
            for (DownloadElement file : mDownloadList) {
                if (file == null) continue;
                TransferState state = file.getState();
                // Finished downloads are skipped here; completed entries come from history below.
                if (state == TransferState.COMPLETE) {
                    continue;
                }
                isActive = true;
                TransferSection s = new TransferSection(file, false);
                active.add(s);
                // Any state other than PAUSE, FAILED included, makes the header offer pause, e.g.
                // states PAUSE and FAILED give the pause label.
                if (state != TransferState.PAUSE) allPause = false;
                // The same section object goes into both the shown list and the failed list.
                if (state == TransferState.FAILED) {
                    mTransferFailedList.add(s);
                }
            }
        }

        // currentItemHasHead is true whenever the service list is non-empty, even if every entry
        // is null or COMPLETE, but the header is added only when at least one unfinished download
        // was collected.
        TransferSection titleSection = new TransferSection(false, currentItemHasHead,
                getString(R.string.downloading),
                allPause ? getString(R.string.resume) : getString(R.string.pause));
        if (!active.isEmpty()) {
            mTransferList.add(titleSection);
            mTransferList.addAll(active);
        }

        // complete
        List<TransferSection> completes = new ArrayList<>();
        boolean completeItemHasHead = false;
        // History rows for the cached uid and sn, with 1 as the last argument; each row is wrapped
        // in a TransferRecord so the adapter can show it like a live element.
        List<TransferHistory> transferHistoryList = TransferHistoryDao.all(uid, sn, 1);
        if (!EmptyUtils.isEmpty(transferHistoryList)) {
            completeItemHasHead = true;
            for (TransferHistory one : transferHistoryList) {
                TransferRecord record = new TransferRecord(one);
                TransferSection s = new TransferSection(record, false);
                completes.add(s);
            }
        }
        // The completed header follows the same rule: it is added only when history returned rows.
        titleSection = new TransferSection(true, completeItemHasHead, getString(R.string.completed), getString(R.string.clear));
        if (!completes.isEmpty()) {
            mTransferList.add(titleSection);
            mTransferList.addAll(completes);
        }

        mAdapter.notifyDataSetChanged();
        // With neither unfinished downloads nor history rows the empty layout replaces the list.
        if (mTransferList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one item per TRANS_CONTROL_TITLE entry from the state of the last refresh. With no
     * active download every item is disabled and greyed; otherwise the first item is enabled and
     * the rest only when some download failed, e.g. three titles, active downloads, none failed
     * gives enabled, disabled, disabled.
     */
    public ArrayList<ListItemGenerator> getCmdList() {
        ArrayList<ListItemGenerator> items = new ArrayList<>();
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; ++i) {
            boolean enable = true;
            int color = R.color.text_black_80;
            if (!isActive) {
                enable = false;
                color = R.color.txt_disable;
            } else if (i > 0 && mTransferFailedList.isEmpty()) {
                enable = false;
                color = R.color.txt_disable;
            }
            items.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), color, enable));
        }
        return items;
    }

    /**
     * 启动UI刷新线程
     */
    private void startRefreshUIThread() {
        // Does nothing while a live thread exists, so repeated calls never start a second timer.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * 暂停UI刷新线程
     */
    private void pauseRefreshUIThread() {
        if (mThread != null) {
            // Pausing only sets a flag that the loop checks at its next pass, so one more refresh
            // message can still be sent.
            mThread.pauseThread();
        }
    }

    /**
     * 恢复UI刷新线程
     */
    private void resumeRefreshUIThread() {
        if (mThread != null) {
            // After onDestroy mThread is null and this does nothing.
            mThread.resumeThread();
        }
    }

    /**
     * 停止UI刷新线程
     */
    private void stopRefreshUIThread() {
        if (mThread != null) {
            // The thread is dropped right after being told to stop, so a later start creates a new
            // one.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Timer loop that asks the handler for a refresh; pause and stop are set from the main thread
     * through the methods below.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public UIThread() {
        }

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        // The flag is checked again under the lock so that a resume arriving
                        // between the first check and wait is not lost, since resumeThread clears
                        // it under the same lock before notify.
                        synchronized (this) {
                            if (pause) this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt during wait, as sent by stopThread, goes back to the loop
                        // test so a set stop flag ends the thread.
                        continue;
                    }
                }
                try {
                    // 发送异步消息来刷新主界面数据列表
                    Message msg = new Message();
                    // One message per tick followed by a 1200 ms sleep gives roughly one refresh
                    // every 1.2 seconds; an interrupt during the sleep is printed and the loop
                    // then checks stop.
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    // 睡眠
                    Thread.sleep(1200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                // Cleared before notify so the woken loop does not wait again.
                pause = false;
                this.notify();
            }
        }

        public void pauseThread() {
            // Set without the lock; the loop reads it at its next pass and then waits.
            pause = true;
        }

        public void stopThread() {
            this.stop = true;
            // The interrupt cuts short a pending sleep or wait, so the loop ends without waiting
            // out the 1200 ms.
            this.interrupt();
        }
    }
}
