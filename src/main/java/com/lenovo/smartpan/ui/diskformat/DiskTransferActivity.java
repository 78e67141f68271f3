/*
 * Runs a disk transfer on the device after the user types a confirmation phrase, then shows its
 * progress until the device reports completion or an error. doTransfer sends the request through
 * OneOSDiskTransferAPI; on success the progress area replaces the confirm layout and a background
 * UIThread starts. Service event messages on the sys channel set step, errorCode and the target
 * mCurProgress. UIThread walks its own counter toward that target and posts each value through
 * handler to updateUI. updateUI keeps the circle from moving backward and, on step 3 or a negative
 * error code, shows a dialog that leads back to the device list.
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.glide.CircleProgressView;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.model.oneos.api.system.OneOSDiskTransferAPI;
import com.lenovo.smartpan.model.oneos.bean.EventMsgType;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.ui.start.DeviceListActivity;
import com.lenovo.smartpan.widget.ReboundScrollView;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import net.valnerel.cmapi.CMAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：硬盘转换
 */
public class DiskTransferActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DiskTransferActivity";
    private TitleBackLayout mTitleBackLayout;
    private TextView mContentTv;
    private ReboundScrollView mReboundScrollViewFormatting;
    private LinearLayout mConfirmLayout;
    private ImageView mIvFormatComplete;
    private CircleProgressView progressView1;
    private OneSpaceService oneSpaceService;

    /**
     * Becomes true only when the transfer request succeeds and false when it fails; onResume reads
     * it to decide whether to query the transfer state.
     */
    private boolean isFormatting = false;

    private String uuid;
    /**
     * Last step reported by a transfer event, 0 to 3; updateUI treats 3 as finished, whatever
     * progress value it is called with.
     */
    private int step = 0;
    /**
     * Last err_code from an event; a negative value makes updateUI show the failure dialog.
     */
    private int errorCode = 0;
    private UIThread mThread = null;

    /**
     * Target percentage derived from the latest event; written on the event callback and read by
     * UIThread as the value to catch up to.
     */
    private int mCurProgress;
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject json) {
            Log.d(TAG, "onEventMsg: json is " + json.toString());
            String channel;
            try {
                // Events from other channels, and sys events with other actions, are ignored,
                // although sys events still overwrite step and errorCode before the action check.
                channel = json.getString("channel");
                if (channel.equals("sys")) {
                    String action = json.getString("action");
                    JSONObject content = json.getJSONObject("content");
                    step = content.getInt("step");
                    errorCode = content.getInt("err_code");
                    if (action.equals("transfer")) {
                        // Each of the three steps is worth a third: step 1 gives 100/3 = 33, step
                        // 2 gives 66, and step 3 is pinned to 100.
                        mCurProgress = step * 100 / 3;
                        if (step == 3) {
                            mCurProgress = 100;
                        }
                        updateUI(mCurProgress);
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        @Override
        public void onEventAction(EventMsgType eventType) {
        }
    };
    /**
     * Created with the activity on the main thread, so the what 0 messages that UIThread sends,
     * carrying an Integer percentage, are handled there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int progress = (Integer) msg.obj;
                    updateUI(progress);
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate; this activity registers its own listener with the service
        // in onResume instead.
        setNeedAddMsgListener(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_transfer);
        oneSpaceService = MyApplication.getService();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onDestroy, so the listener stays registered while the
        // activity exists, including while it is in the background.
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
        if (isFormatting) {
            getTransferStat();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering and stopping the thread here ends event updates and progress ticks once
        // the activity is gone.
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        stopRefreshUIThread();
        super.onDestroy();
    }

    /**
     * 方法描述：初始化视图控件
     */
    private void initViews() {
        Intent intent = getIntent();
        if (null != intent) {
            // The disk uuid sent later by doTransfer; it stays null if the launching intent lacks
            // the extra.
            uuid = intent.getStringExtra("uuid");
        }
        mTitleBackLayout = (TitleBackLayout) $(R.id.title_layout);
        mTitleBackLayout.setBackVisible(false);
        mTitleBackLayout.setShadowRadius(0f);
        mTitleBackLayout.setVisibility(View.VISIBLE);
        mTitleBackLayout.setTitle(R.string.txt_disk_transfer);

        $(R.id.btn_transfer, this);

        // format
        mContentTv = (TextView) $(R.id.content);
        mReboundScrollViewFormatting = (ReboundScrollView) $(
                R.id.layout_format_progress, View.GONE);
        mIvFormatComplete = (ImageView) $(
                R.id.iv_progress_complete, View.GONE);
        progressView1 = (CircleProgressView) $(R.id.progressView1);
        // mConfirmLayout and mContentTv are swapped with the progress area by initProgerssViews.
        mConfirmLayout = (LinearLayout) $(R.id.layout_button);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_transfer:
                showTransferDialog();
                break;
        }
    }

    /**
     * 开启线程
     */
    private void startRefreshUIThread() {
        // A new thread starts only if none exists or the previous one has ended, so repeated calls
        // never run two refresh loops.
        if (null == mThread || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * 暂停线程
     */
    private void pauseRefreshUIThread() {
        if (null != mThread) {
            mThread.pauseThread();
        }
    }

    /**
     * 重启线程
     */
    private void resumeRefreshUIThread() {
        if (null != mThread) {
            mThread.resumeThread();
        }
    }

    /**
     * 停止线程
     */
    private void stopRefreshUIThread() {
        if (null != mThread) {
            mThread.stopThread();
            // Cleared so a later startRefreshUIThread creates a fresh thread rather than reusing a
            // stopped one.
            mThread = null;
        }
    }

    private void updateUI(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int progresstemp = progressView1.getProgress();
                // Progress never moves backward. A value below what the view already shows is
                // ignored, unless an error code has arrived, which the check below must report.
                if (progresstemp <= progress || errorCode < 0) {
                    // Below 100 the circle is also made visible; at 100 only the value changes,
                    // because the completion branch hides it.
                    if (progress < 100) {
                        progressView1.setVisibility(View.VISIBLE);
                        progressView1.setProgress(progress);
                    } else {
                        progressView1.setProgress(progress);
                    }
                    // The check uses the event's step, not the progress argument, so any call
                    // after step 3 arrives, thread tick or event, can start completion.
                    if (step == 3) {
                        if(!dialogIsShow) {
                            // Marking the flag before the delay stops later step-3 updates within
                            // the 5 seconds from scheduling a second completion dialog.
                            dialogIsShow=true;
                            // This Handler is built on the main thread inside runOnUiThread, so
                            // after 5000 ms the thread is stopped, the circle is replaced by the
                            // completion icon and the success dialog opens.
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    stopRefreshUIThread();
                                    mIvFormatComplete.setVisibility(View.VISIBLE);
                                    progressView1.setVisibility(View.GONE);
                                    showDialog(true);
                                }
                            }, 5000);
                        }
                    } else if (errorCode < 0) {
                        HttpErrorNo.getDeviceMsg(errorCode, "");
                        // On a negative error code the failure dialog opens at once and the thread
                        // stops, so no further ticks reach the circle.
                        showDialog(false);
                        stopRefreshUIThread();
                    }
                }
            }
        });
    }

    private boolean dialogIsShow = false;
    /**
     * 方法描述：显示弹出对话框
     */
    private void showDialog(boolean success) {
        dismissLoading();
        // Stays true while either dialog is open; the dismiss listener resets it.
        dialogIsShow=true;
        int resId = success ? R.string.disk_transfer_after_finish : R.string.disk_transfer_failed;
        new LenovoDialog.Builder(this)
                .title(resId)
                .neutral(R.string.confirm)
                .setCancelable(false)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog lenovoDialog, DialogAction which) {
                        // Both outcomes leave through the same button: the device list is started
                        // with isChangeDevice false and this activity finishes.
                        lenovoDialog.dismiss();
                        Intent intent = new Intent(DiskTransferActivity.this, DeviceListActivity.class);
                        intent.putExtra("isChangeDevice", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialogIsShow=false;
                    }
                })
                .show();
    }

    /**
     * 硬盘转换弹出框
     */
    private void showTransferDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.disk_transfer_ok)
                .content(R.string.tip_disk_transfer_ok)
                .contentGravity(DialogGravity.LEFT)
                .positive(R.string.confirm).negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .input(getResources().getString(R.string.hint_disk_transfer_ok), "", false, new LenovoDialog.InputCallback() {
                    @Override
                    public void onInput(LenovoDialog dialog, CharSequence input) {
                        // The dialog is dismissed first in both branches, so a wrong entry means
                        // opening the dialog again from the button.
                        dialog.dismiss();
                        if (input.toString().equals(getResources().getString(R.string.hint_disk_transfer_ok))) {
                            doTransfer();
                        } else {
                            ToastHelper.showToast(R.string.error_input);
                        }
                    }
                })
                .show();
    }

    /**
     * 方法描述：初始化进度条视图控件 flag true to show progress, false to show
     * format
     */
    private void initProgerssViews(boolean flag) {
        if (flag) {
            mConfirmLayout.setVisibility(View.GONE);
            mContentTv.setVisibility(View.GONE);
            mReboundScrollViewFormatting.setVisibility(View.VISIBLE);
        } else {
            mReboundScrollViewFormatting.setVisibility(View.GONE);
            mConfirmLayout.setVisibility(View.VISIBLE);
            mContentTv.setVisibility(View.VISIBLE);
        }

    }

    private void doTransfer() {
        // Unsubscribes the inherited observer from CMAPI before the transfer request is built.
        CMAPI.getInstance().unsubscribe(observer);
        OneOSDiskTransferAPI diskTransferAPI = new OneOSDiskTransferAPI(mLoginSession);
        diskTransferAPI.setOnListener(new OneOSDiskTransferAPI.OnTransferListener() {
            @Override
            public void onStart(String uuid) {
                showLoading(R.string.disk_transferring, false);
            }

            @Override
            public void onSuccess(String data) {
                // The loading indicator gives way to the progress view, and the refresh thread
                // starts.
                isFormatting = true;
                dismissLoading();
                initProgerssViews(true);
                startRefreshUIThread();
            }

            @Override
            public void onFailure(String uuid, int errno, String msg) {
                // On failure the progress views are never shown and no thread starts, leaving the
                // confirm button available for another try.
                isFormatting = false;
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getDeviceMsg(errno, msg));
            }
        });
        // The listener's onStart shows the loading indicator; onSuccess or onFailure then decides
        // whether progress tracking begins.
        diskTransferAPI.check(uuid);
    }

    /**
     * Background loop that animates the percentage shown, holding its own counter separate from
     * the event-driven target.
     */
    public class UIThread extends Thread {
        private boolean pause = false;

        private boolean stop = false;
        /**
         * Value last sent to the UI; it rises by one per tick and is compared against mCurProgress
         * each pass.
         */
        private int timeProgress = 0;

        @Override
        public void run() {

            while (!stop) {
                // While paused the thread waits on its own monitor until resumeThread notifies it
                // or stopThread interrupts it.
                if (pause) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // Catching up is fast: with a target of 33 and a counter at 0, 33 ticks at 100
                    // ms take about 3.3 seconds.
                    if (timeProgress < mCurProgress) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = timeProgress;
                        handler.sendMessage(msg);
                        timeProgress += 1;
                        Thread.sleep(100);
                    } else if ((mCurProgress < 100) && (timeProgress == 100)) {
                        getTransferStat();
                        Thread.sleep(2000);
                    } else {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = timeProgress;
                        handler.sendMessage(msg);
                        timeProgress += 1;
                        Thread.sleep(800);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        /**
         * 方法描述：resumeThread
         */
        public void resumeThread() {
            // Holding the monitor is required for notify, and it is the same object the run loop
            // waits on.
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        /**
         * 方法描述：pauseThread
         */
        public void pauseThread() {
            pause = true;
        }

        /**
         * 方法描述：stopThread
         */
        public void stopThread() {
            // Setting the flag alone could leave the loop asleep for up to 2 seconds; the
            // interrupt wakes a sleep or wait so the exit happens promptly.
            this.stop = true;
            interrupt();
        }
    }

    /**
     * Called from onResume while a transfer is in progress and from the refresh thread while its
     * counter sits at 100 ahead of the reported progress.
     */
    private void getTransferStat() {
    }
}
