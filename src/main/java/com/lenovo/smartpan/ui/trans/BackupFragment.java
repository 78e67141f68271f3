/*
 * Shows one row for each automatic backup category enabled in the backup settings, with figures
 * read from the shared transfer service, and lets the user pause or continue a category by tapping
 * its status control. onResume fills the list and wakes or starts a background UIThread, which
 * posts MSG_REFRESH_UI to the main-thread handler about once a second. The handler rebuilds the
 * rows through getBackuTrans. onPause parks the thread and onDestroy stops it. mBackupList is the
 * same list object given to the adapter, so it is cleared and refilled in place rather than
 * replaced.
 */
package com.lenovo.smartpan.ui.trans;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.bean.BackupSettings;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.adapter.BackupTransAdapter;
import com.lenovo.smartpan.model.oneos.bean.BackupTrans;
import com.lenovo.smartpan.model.oneos.bean.TransBackupSection;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.EmptyLayout;
import com.lenovo.smartpan.widget.RecyclerLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class BackupFragment extends BaseNavFragment {

    private static final String TAG = "BackupFragment";
    /**
     * The handler acts only on this message code; any other code is ignored.
     */
    private static final int MSG_REFRESH_UI = 10;

    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private BackupTransAdapter mAdapter;

    private OneSpaceService mTransferService = null;
    private LoginSession mLoginSession;
    
    /**
     * Created by startRefreshUIThread on the first resume, and set back to null in onDestroy so
     * that a later resume builds a fresh thread.
     */
    private UIThread mThread = null;

    /**
     * Shared by reference with mAdapter; it holds a header section followed by the item sections
     * of its group, for at most two groups.
     */
    private List<TransBackupSection> mBackupList = new ArrayList<>();
    
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    try {
                        // Exceptions are caught and printed so that one failed refresh does not
                        // crash the app or stop later refreshes.
                        getBackuTrans();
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
        View view = inflater.inflate(R.layout.fragment_trans_backup, null);
        // transActivity must be set before initViews, which passes it to the layout manager and
        // the adapter, and before onResume reads it.
        transActivity = (TransActivity) getActivity();
        mTransferService = MyApplication.getService();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a token refresh is pending, the first load waits 2000 ms and then re-reads the
        // login session, so that getBackuTrans reads settings from the session that is current
        // after that delay.
        if (transActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLoginSession = LoginManage.getInstance().getLoginSession();
                    getBackuTrans();
                    // On the first resume mThread is still null, so this creates and starts the
                    // refresh thread; later resumes only wake it.
                    resumeRefreshUIThread();
                }
            }, 2000);
        } else {
            getBackuTrans();
            resumeRefreshUIThread();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only sets a flag: the loop parks at the top of its next pass, after its current
        // one-second sleep.
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    private void initViews(View view) {
        mEmptyLayout = $(view, R.id.layout_empty);
        // Stays hidden until a refresh finds no row to show.
        mEmptyLayout.setVisibility(View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.empty_custom);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_trans_list);

        mRecyclerView = $(view, R.id.recycler_view);
        RecyclerLinearLayoutManager layoutManager = new RecyclerLinearLayoutManager(transActivity);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new BackupTransAdapter(transActivity, mBackupList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only the status text and the status icon toggle the backup; clicks on any other
                // child view do nothing.
                if (view.getId() == R.id.tv_status_action || view.getId() == R.id.icon_status) {
                    BackupTrans trans = ((TransBackupSection) adapter.getItem(position)).t;
                    // backup types: 1 picture, 2 video, 3 audio, 4 doc, 5 wechat
                    if (trans.getState() == TransferState.PAUSE) {//continue
                        if (trans.getBackupType() == 1) {
                            mTransferService.continueBackup();
                        } else if (trans.getBackupType() == 2) {
                            mTransferService.continueBackupVideo();
                        } else if (trans.getBackupType() == 3) {
                            mTransferService.continueBackupAudio();
                        } else if (trans.getBackupType() == 5) {
                            mTransferService.continueBackupWechat();
                        } else if (trans.getBackupType() == 4) {
                            mTransferService.continueBackupDoc();
                        }
                    } else {//pause
                        if (trans.getBackupType() == 1) {
                            mTransferService.pauseBackup();
                        } else if (trans.getBackupType() == 2) {
                            mTransferService.pauseBackupVideo();
                        } else if (trans.getBackupType() == 3) {
                            mTransferService.pauseBackupAudio();
                        } else if (trans.getBackupType() == 5) {
                            mTransferService.pauseBackupWechat();
                        } else if (trans.getBackupType() == 4) {
                            mTransferService.pauseBackupDoc();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns early while the activity is finishing, the fragment is detached or there is no
     * service, since getString and the views need an attached fragment. Each enabled category
     * yields one BackupTrans made of its name, type code, START or PAUSE from the service's busy
     * flag, speed formatted as a size plus "/s", total count and remaining count. For example,
     * pictures with 3 of 10 left give BackupTrans(name, 1, state, speed, 10, 3) in the in-progress
     * group.
     */
    private void getBackuTrans() {
        if (transActivity.isFinishing() || !isAdded() || mTransferService == null) {
            return;
        }
        List<TransBackupSection> backupingList = new ArrayList<>();
        List<TransBackupSection> completedList = new ArrayList<>();

        BackupSettings settings = mLoginSession.getBackupSettings();

        if (settings.getAutoBackupAlbum()) {
            String name = getString(R.string.item_type_pic);
            int backupList = mTransferService.getAlbumBackupListSize();
            int total = mTransferService.getAblumBackupTotal();
            String speed = FileUtils.fmtFileSize(mTransferService.getAlbumBackupSpeed()) + "/s";
            TransferState state = mTransferService.isAlbumBackuping() ? TransferState.START : TransferState.PAUSE;

            BackupTrans backupTrans = new BackupTrans(name, 1, state, speed, total, backupList);
            // A category with zero files left goes to the completed group even if the service
            // still reports it as busy, since the state is read separately from the count.
            if (backupList == 0) {
                completedList.add(new TransBackupSection(backupTrans));
            } else {
                backupingList.add(new TransBackupSection(backupTrans));
            }
        }
        if (settings.getAutoBackupVideo()) {
            String name = getString(R.string.item_type_video);
            int backupList = mTransferService.getBackupVideoList();
            int total = mTransferService.getBackupVideoTotal();
            String speed = FileUtils.fmtFileSize(mTransferService.getBackupVideoSpeed()) + "/s";
            TransferState state = mTransferService.isBackupingVideo() ? TransferState.START : TransferState.PAUSE;

            BackupTrans backupTrans = new BackupTrans(name, 2, state, speed, total, backupList);
            if (backupList == 0) {
                completedList.add(new TransBackupSection(backupTrans));
            } else {
                backupingList.add(new TransBackupSection(backupTrans));
            }
        }
        if (settings.getAutoBackupAudio()) {
            String name = getString(R.string.item_type_audio);
            int backupList = mTransferService.getBackupAudioList();
            int total = mTransferService.getBackupAudioTotal();
            String speed = FileUtils.fmtFileSize(mTransferService.getBackupAudioSpeed()) + "/s";
            TransferState state = mTransferService.isBackupingAudio() ? TransferState.START : TransferState.PAUSE;

            BackupTrans backupTrans = new BackupTrans(name, 3, state, speed, total, backupList);
            if (backupList == 0) {
                completedList.add(new TransBackupSection(backupTrans));
            } else {
                backupingList.add(new TransBackupSection(backupTrans));
            }
        }
        if (settings.getAutoBackupDoc()) {
            String name = getString(R.string.item_type_doc);
            int backupList = mTransferService.getDocBackupListSize();
            int total = mTransferService.getDocBackupTotal();
            String speed = FileUtils.fmtFileSize(mTransferService.getBackupDocSpeed()) + "/s";
            TransferState state = mTransferService.isDocBackuping() ? TransferState.START : TransferState.PAUSE;

            BackupTrans backupTrans = new BackupTrans(name, 4, state, speed, total, backupList);
            if (backupList == 0) {
                completedList.add(new TransBackupSection(backupTrans));
            } else {
                backupingList.add(new TransBackupSection(backupTrans));
            }
        }
        if (settings.getAutoBackupWechat()) {
            String name = getString(R.string.item_tool_wechat_backup);
            int backupList = mTransferService.getBackupWechatList();
            int total = mTransferService.getBackupWechatTotal();
            String speed = FileUtils.fmtFileSize(mTransferService.getBackupWechatSpeed()) + "/s";
            TransferState state = mTransferService.isBackupingWechat() ? TransferState.START : TransferState.PAUSE;

            BackupTrans backupTrans = new BackupTrans(name, 5, state, speed, total, backupList);
            if (backupList == 0) {
                completedList.add(new TransBackupSection(backupTrans));
            } else {
                backupingList.add(new TransBackupSection(backupTrans));
            }
        }

        // The list is cleared only after both groups are built, so the adapter's list is emptied
        // and refilled within one main-thread pass.
        mBackupList.clear();
        if (!EmptyUtils.isEmpty(backupingList)) {
            // A header is added only when its group has rows. For example, pictures in progress
            // and video done give the order: in-progress header, pictures, completed header,
            // video.
            TransBackupSection section = new TransBackupSection(false, false, getString(R.string.is_backup), "");
            mBackupList.add(section);
            mBackupList.addAll(backupingList);
        }
        if (!EmptyUtils.isEmpty(completedList)) {
            TransBackupSection section = new TransBackupSection(false, false, getString(R.string.backup_completed), "");
            mBackupList.add(section);
            mBackupList.addAll(completedList);
        }
        mAdapter.notifyDataSetChanged();
        // The list is empty when no backup category is enabled; the empty layout then takes the
        // recycler view's place.
        if (mBackupList.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    private void startRefreshUIThread(){
        // A new thread is started only when none exists or the last one has ended, which keeps
        // this path to one live refresh loop.
        if(mThread == null || !mThread.isAlive()) {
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
        }else{
            startRefreshUIThread();
        }
    }

    private void stopRefreshUIThread(){
        if(mThread != null){
            // stopThread sets the stop flag and interrupts, which cuts short a wait or a sleep;
            // clearing mThread lets a later resume start a new thread.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Loop thread that asks the handler for a refresh on each pass. pauseThread parks it,
     * resumeThread wakes it and stopThread ends it.
     */
    public class UIThread extends Thread {

        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {// 每秒刷新一次界面
            while (!stop) {
                // The flag is checked again inside the lock, so that a resumeThread call arriving
                // between the outer check and wait does not leave the loop parked.
                if (pause) {
                    try {
                        synchronized (this) {
                            if (pause) wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    // Only posts the request; the rebuild itself runs on the handler's thread.
                    handler.sendMessage(msg);
                    Thread.sleep(1 * 1000);// 设置休眠时间，单位：毫秒
                } catch (Exception ex) {
                    // A sleep cut short by stopThread ends up here; the while check then ends the
                    // loop because stop was set before the interrupt.
                    ex.printStackTrace();
                }
            }
        }

        public void resumeThread(){
            synchronized(this){
                // The flag is cleared under the same lock that run waits on, and notify wakes the
                // parked loop.
                pause = false;
                notify();
            }
        }

        public void pauseThread(){
            // The flag is set without the lock; the loop only sees it on its next pass.
            pause = true;
        }

        public void stopThread() {
            // stop is set before the interrupt, so the interrupted loop sees it when it rechecks
            // its condition.
            stop = true;
            interrupt();
        }

    }

}
