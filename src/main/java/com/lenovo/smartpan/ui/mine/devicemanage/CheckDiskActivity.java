/*
 * Runs a disk health check on the logged-in device and shows the result. On creation it sends a
 * "read" request. If a check is still running, it shows the spinning status view and starts a
 * UIThread, which asks the main-thread handler to send "read" again every 30 seconds until the
 * device reports the check finished. A finished check with a positive time value triggers a SMART
 * query, and the returned disks fill the A and B result panels using the pass/fail strings saved
 * from the read. The button sends "run" and shows the running state at once; onPause, onResume and
 * onDestroy pause, resume and stop the poller.
 */
package com.lenovo.smartpan.ui.mine.devicemanage;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.oneos.api.system.OneOSDiskCheckAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdSmartAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSHardDisk;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

public class CheckDiskActivity extends BaseActivity {
    private static final String TAG = CheckDiskActivity.class.getSimpleName();
    /**
     * Value of Message.what that the poller sends to handler; handleMessage reacts only to this
     * value, by sending a new "read".
     */
    private static final int MSG_REFRESH_UI = 10; // 刷新界面
    private Button mActionBtn;
    private TextView mTitleCheckTv;
    private TextView mDescCheckTv;
    private TextView mLastTimeTv;
    private LinearLayout mStatusLayout;
    private LinearLayout mResultLayout;
    private LinearLayout mResultBLayout;
    private ImageView mStatusIv;
    private TextView mDiskANameTv, mDiskASizeTv, mDiskATimeTv, mDiskASnTv,mDiskAStatusTv,mDiskASlotTv;
    private ImageView mDiskAStatusIv;
    private TextView mDiskBNameTv, mDiskBSizeTv, mDiskBTimeTv, mDiskBSnTv,mDiskBStatusTv,mDiskBSlotTv;
    private ImageView mDiskBStatusIv;
    /**
     * Time value from the last finished "read" reply, stored only when it is above zero and later
     * formatted by FileUtils.fmtTimeByZone for the last-check line.
     */
    private int lastCheckTime;
    /**
     * Current poller, or null when none has been started or the last one was stopped;
     * startRefreshUIThread reuses it while it is alive instead of starting a second one.
     */
    private UIThread mThread = null;
    /**
     * Set in onDestroy so that a network reply arriving afterwards cannot start a new poller
     * through startRefreshUIThread.
     */
    private boolean mDestroyed = false;
    /**
     * Used only for the delayed SMART retries in getSmartInfo; onDestroy clears its pending
     * callbacks so no retry fires once the screen is destroyed.
     */
    private final Handler mHandler = new Handler();
    /**
     * Pass/fail strings for the two slots, copied from the last finished read before getSmartInfo
     * runs and compared with "pass" in initResult.
     */
    private String hostAStatus;
    private String hostBStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_disk);
        // The session must be set before initViews, because its final checkStatus call builds the
        // API from it.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wakes a poller that onPause parked; does nothing before the first poller exists.
        resumeRefreshUIThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Parks the poller in wait() before its next send, so no status reads go out while the
        // screen is in the background.
        pauseRefreshUIThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Raised first, so an API reply still in flight cannot restart polling after the thread is
        // stopped below.
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        stopRefreshUIThread();
        stopAnimator();
    }

    private void initViews() {
        TitleBackLayout titlebackLayout = $(R.id.layout_title);
        titlebackLayout.setOnClickBack(this);
        titlebackLayout.setTitle(R.string.check_hd);

        mStatusIv = $(R.id.iv_check_status);
        mStatusIv.setImageResource(R.drawable.icon_check_tip);

        // Sends "run" and switches to the running view immediately, without waiting for the reply;
        // the reply then starts the poller, whose first message re-reads the status at once.
        mActionBtn = $(R.id.btn_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStatus(false);
                initStatus(true);
            }
        });
        // The button and both texts stay hidden until the first read reply picks a state.
        mActionBtn.setVisibility(View.INVISIBLE);

        mTitleCheckTv = $(R.id.title_check);
        mTitleCheckTv.setVisibility(View.INVISIBLE);

        mDescCheckTv = $(R.id.tv_desc);
        mDescCheckTv.setVisibility(View.INVISIBLE);

        mLastTimeTv = $(R.id.last_check_time, View.GONE);
        mStatusLayout = $(R.id.layout_status, View.GONE);
        mResultLayout = $(R.id.layout_result, View.GONE);
        mResultBLayout = $(R.id.layout_result_b, View.GONE);

        mDiskAStatusIv = $(R.id.iv_a_disk_status);
        mDiskASlotTv = $(R.id.a_disk_slot);
        mDiskAStatusTv = $(R.id.tv_a_disk_status);
        mDiskANameTv = $(R.id.tv_a_disk_name);
        mDiskASizeTv = $(R.id.tv_a_disk_size);
        mDiskATimeTv = $(R.id.tv_a_disk_time);
        mDiskASnTv = $(R.id.tv_a_disk_sn);

        mDiskBStatusIv = $(R.id.iv_b_disk_status);
        mDiskBSlotTv = $(R.id.b_disk_slot);
        mDiskBStatusTv = $(R.id.tv_b_disk_status);
        mDiskBNameTv = $(R.id.tv_b_disk_name);
        mDiskBSizeTv = $(R.id.tv_b_disk_size);
        mDiskBTimeTv = $(R.id.tv_b_disk_time);
        mDiskBSnTv = $(R.id.tv_b_disk_sn);

        checkStatus(true);
    }

    /**
     * isRead true sends "read" to query the current state, and false sends "run" to start a new
     * check. On a read reply, a running check shows the running view and makes sure a poller
     * exists. A finished check with a value above zero saves both slot statuses and the time, then
     * loads SMART details. A finished check with a value of zero or less shows the start view.
     */
    private void checkStatus(boolean isRead) {
        OneOSDiskCheckAPI diskCheckAPI = new OneOSDiskCheckAPI(mLoginSession);
        diskCheckAPI.setListener(new OneOSDiskCheckAPI.OnDiskListener() {
            @Override
            public void onStart(String savePath) {
            }

            @Override
            public void onSuccess(String url, boolean isRunning,String bStatus,String aStatus, int value) {
                if (isRead) {
                    if (!isRunning){
                        if (value>0){
                            hostAStatus = aStatus;
                            hostBStatus = bStatus;
                            lastCheckTime = value;
                            getSmartInfo();
                        } else {
                            initStatus(isRunning);
                        }
                        // Reached from both finished branches: the check is over, so polling ends.
                        stopRefreshUIThread();
                    } else {
                        initStatus(isRunning);
                        startRefreshUIThread();
                    }

                } else {
                    // A "run" reply only starts polling; the poller's immediate first read moves
                    // the view along.
                    startRefreshUIThread();
                }
            }

            @Override
            public void onFailure(String url, int error, String msg) {
                String errorStrings = HttpErrorNo.getDeviceMsg(error, msg);
                // This error means no check has ever run, so the start view is shown instead of a
                // toast.
                if (error == HttpErrorNo.ERR_CHECK_DISK_NO_TEST){
                    initStatus(false);
                } else {
                    ToastHelper.showToast(errorStrings);
                }
            }
        });

        String action = isRead ? "read" : "run";
        diskCheckAPI.check(action);
    }

    /**
     * Shows the status panel and hides the results. While checking, the button is disabled and the
     * icon spins; otherwise the button offers a new check and the spin stops.
     */
    private void initStatus(boolean isChecking) {
        mStatusLayout.setVisibility(View.VISIBLE);
        mResultLayout.setVisibility(View.GONE);
        // Disabled while checking, so a second "run" cannot be sent from this screen; the selected
        // state follows the same flag.
        mActionBtn.setEnabled(!isChecking);
        mActionBtn.setSelected(!isChecking);

        if (isChecking) {
            mStatusIv.setImageResource(R.drawable.icon_loading);
            mActionBtn.setText(R.string.check_running);
            mActionBtn.setVisibility(View.VISIBLE);
            mDescCheckTv.setText(R.string.check_running_tip);
            mDescCheckTv.setVisibility(View.VISIBLE);
            mTitleCheckTv.setText(R.string.check_disk_running);
            mTitleCheckTv.setVisibility(View.VISIBLE);
            startAnimator();
        } else {
            mActionBtn.setText(R.string.check_start);
            mActionBtn.setVisibility(View.VISIBLE);
            mStatusIv.setImageResource(R.drawable.icon_check_tip);
            mDescCheckTv.setText(R.string.check_disk_desc);
            mDescCheckTv.setVisibility(View.VISIBLE);
            mTitleCheckTv.setText(R.string.check_start_desc);
            mTitleCheckTv.setVisibility(View.VISIBLE);
            stopAnimator();
        }
    }

    private void getSmartInfo() {
        // While isNeedRefreshToken reports true, the SMART query is retried every 2 seconds (2 *
        // 1000 ms) instead of being sent, until the screen is destroyed.
        if (isNeedRefreshToken()){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSmartInfo();
                }
            }, 2 * 1000);
        } else {
            OneOSHdSmartAPI oneOSHdSmartAPI = new OneOSHdSmartAPI(mLoginSession);
            oneOSHdSmartAPI.setOnListener(new OneOSHdSmartAPI.OnSmartListener() {
                @Override
                public void onStart(String url) {
                    showLoading(R.string.loading);
                }

                @Override
                public void onSuccess(String url, OneOSHardDisk aDisk, OneOSHardDisk bDisk) {
                    dismissLoading();
                    mStatusLayout.setVisibility(View.GONE);
                    mResultLayout.setVisibility(View.VISIBLE);
                    // Disk A counts as the sole disk when B is missing or unnamed, so initResult
                    // puts it in the A panel even if its slot is not 1.
                    if (aDisk != null && !EmptyUtils.isEmpty(aDisk.getName())){
                        initResult(aDisk,bDisk==null||EmptyUtils.isEmpty(bDisk.getName())?true:false);
                    }
                    // The B panel is shown only for a named second disk and hidden otherwise.
                    if (bDisk != null && !EmptyUtils.isEmpty(bDisk.getName())) {
                        initResult(bDisk, false);
                        mResultBLayout.setVisibility(View.VISIBLE);
                    } else {
                        mResultBLayout.setVisibility(View.GONE);
                    }
                    mActionBtn.setVisibility(View.VISIBLE);
                    mActionBtn.setText(R.string.check_start_again);
                    mActionBtn.setEnabled(true);
                    mActionBtn.setSelected(true);
                    mLastTimeTv.setVisibility(View.VISIBLE);
                    // The time shown comes from the earlier read reply, not from this SMART reply.
                    mLastTimeTv.setText(String.format(getString(R.string.disk_check_last_time), FileUtils.fmtTimeByZone(lastCheckTime)));
                }

                @Override
                public void onFailure(String url, int error, String msg) {
                    dismissLoading();
                    ToastHelper.showToast(HttpErrorNo.getDeviceMsg(error, msg));
                    // Restores the start view so a new check can be requested.
                    initStatus(false);
                }
            });
            oneOSHdSmartAPI.getInfo();
        }
    }

    /**
     * Fills the A panel for a disk in slot 1 or for the only disk, and the B panel otherwise.
     * Health is the saved host status compared with "pass"; any other value shows the error icon
     * and red text. Example: a single disk reported in slot 2 with bStatus "pass" goes to the A
     * panel, reads hostBStatus because its slot is not 1, shows disk_b_slot_name and gets the
     * normal icon.
     */
    private void initResult(OneOSHardDisk disk,boolean isSoleDisk) {
        if (disk != null) {
            if (disk.getSlot() == 1 || isSoleDisk) {
                boolean isAOK = (disk.getSlot()==1?hostAStatus:hostBStatus).equals("pass");
                // Model L-SSC101 uses the label disk_a_slot_name_a1 in whichever panel is filled.
                if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")){
                    mDiskASlotTv.setText(R.string.disk_a_slot_name_a1);
                } else {
                    mDiskASlotTv.setText(disk.getSlot()==1?R.string.disk_a_slot_name:R.string.disk_b_slot_name);
                }
                mDiskAStatusIv.setImageResource(isAOK ? R.drawable.icon_disk_normal : R.drawable.icon_disk_error);
                mDiskAStatusTv.setText(isAOK ? R.string.disk_status_normal : R.string.disk_status_error);
                mDiskAStatusTv.setTextColor(isAOK?getResources().getColor(R.color.green):getResources().getColor(R.color.red));
                mDiskANameTv.setText(String.format(getString(R.string.disk_name_format), disk.getName()));
                mDiskASizeTv.setText(String.format(getString(R.string.disk_size_format), disk.getCapacity()));
                mDiskATimeTv.setText(String.format(getString(R.string.disk_usetime_format), String.valueOf(disk.getTime())));
                mDiskASnTv.setText(String.format(getString(R.string.disk_sn_format), disk.getSerial()));
            }
            else {
                // The B panel always reads hostBStatus and, outside model L-SSC101, the B slot
                // label.
                boolean isBOK = hostBStatus.equals("pass");
                if (mLoginSession.getDeviceInfo().getModel().equalsIgnoreCase("L-SSC101")){
                    mDiskBSlotTv.setText(R.string.disk_a_slot_name_a1);
                } else {
                    mDiskBSlotTv.setText(R.string.disk_b_slot_name);
                }
                mDiskBStatusIv.setImageResource(isBOK ? R.drawable.icon_disk_normal : R.drawable.icon_disk_error);
                mDiskBStatusTv.setText(isBOK ? R.string.disk_status_normal : R.string.disk_status_error);
                mDiskBStatusTv.setTextColor(isBOK?getResources().getColor(R.color.green):getResources().getColor(R.color.red));
                mDiskBNameTv.setText(String.format(getString(R.string.disk_name_format), disk.getName()));
                mDiskBSizeTv.setText(String.format(getString(R.string.disk_size_format), disk.getCapacity()));
                mDiskBTimeTv.setText(String.format(getString(R.string.disk_usetime_format), String.valueOf(disk.getTime())));
                mDiskBSnTv.setText(String.format(getString(R.string.disk_sn_format), disk.getSerial()));
            }
        }
    }
    /**
     * Rotates the status icon at constant speed with R.anim.rotate_anim while a check runs.
     */
    private void startAnimator() {
        mStatusIv.setImageResource(R.drawable.icon_loading);
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnim.setInterpolator(lin);
        if (rotateAnim != null) {
            mStatusIv.startAnimation(rotateAnim);
        } else {
            mStatusIv.setAnimation(rotateAnim);
            mStatusIv.startAnimation(rotateAnim);
        }
    }

    private void stopAnimator() {
        mStatusIv.clearAnimation();
    }

    /**
     * Created on the main thread when the activity is built, so handleMessage runs on the UI
     * thread; the poller sends messages here so that checkStatus is started from the UI thread,
     * not from the poller thread.
     */
    @SuppressLint("HandlerLeak")
    final android.os.Handler handler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    checkStatus(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sends MSG_REFRESH_UI as soon as it starts, then again after each 30-second sleep (30 * 1000
     * ms). pauseThread makes the loop block in wait() before its next send. resumeThread clears
     * the flag and notifies the loop. stopThread sets stop and interrupts the thread, which ends a
     * sleep or wait early, after which the stop checks end the loop.
     */
    public class UIThread extends Thread {
        // 控制线程暂停和停止
        private volatile boolean pause = false;
        private volatile boolean stop = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // Keeps waiting after a wakeup while still paused, and stops waiting
                            // once stop is set.
                            while (pause && !stop) {
                                wait();
                            }
                        }
                    } catch (InterruptedException er) {
                        er.printStackTrace();
                    }
                }
                // Checked again so that a thread stopped while paused exits without sending one
                // more read.
                if (stop) {
                    break;
                }
                try {
                    Message m = new Message();
                    m.what = MSG_REFRESH_UI;
                    handler.sendMessage(m);
                    // An interrupt from stopThread lands in the catch below, and the while
                    // condition then ends the loop.
                    Thread.sleep(30 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                pause = false;
                // notify is called under the same monitor the loop waits on, which wait and notify
                // require.
                notify();
            }
        }

        public void pauseThread() {
            synchronized (this) {
                pause = true;
            }
        }

        public void stopThread() {
            stop = true;
            this.interrupt();
        }
    }

    /**
     * Starts a poller only when none is alive, so read replies arriving every 30 seconds during a
     * running check reuse the existing one; ignored after onDestroy.
     */
    private void startRefreshUIThread() {
        if (mDestroyed) {
            return;
        }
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
            // Cleared so the next startRefreshUIThread creates a fresh thread, since a Java Thread
            // cannot be started twice.
            mThread = null;
        }
    }
}
