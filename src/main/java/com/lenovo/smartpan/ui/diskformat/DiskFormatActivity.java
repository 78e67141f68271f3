/*
 * Runs a disk-format screen: it reads the format options from the launching intent, optionally
 * asks the user to confirm, then sends the format request and shows a circular progress view until
 * a result dialog appears. Progress comes from two sources that meet in shared fields. Device
 * "sys/format" events set step, state and mCurProgress, and a UIThread turns mCurProgress into a
 * smooth count posted through handler to updateUI. When the animation has reached 100 but no event
 * has said the format is done, the thread polls getFormatStat every two seconds. Either path ends
 * in showDialog, whose only button restarts the app at DeviceListActivity.
 */
package com.lenovo.smartpan.ui.diskformat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.glide.CircleProgressView;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.model.oneos.api.system.OneOSFormatStatAPI;
import com.lenovo.smartpan.model.oneos.api.system.OneOSHdFormatAPI;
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

/***
 * 硬盘初始化
 */
public class DiskFormatActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = DiskFormatActivity.class.getSimpleName();

    private TitleBackLayout mTitleBackLayout;
    private ReboundScrollView mReboundScrollViewFormatStart;
    private ReboundScrollView mReboundScrollViewFormatting;
    private CircleProgressView progressView1;
    private TextView mCancelBtn;
    private TextView mConfirmBtn;
    private LinearLayout mInitLayout;
    private LinearLayout mLayoutFormatStartBtn;
    private ImageView mIvFormatComplete;
    private EditText mConfirmEditText;

    /**
     * Set true only when the format request reports success; while true, Back is ignored and
     * onResume resumes the refresh thread and re-queries the device.
     */
    private boolean isFormatting = false;
    /**
     * Format type passed unchanged to OneOSHdFormatAPI.start.
     */
    private String mFormatType;
    /**
     * When false, initViews starts formatting at once with no confirmation screen.
     */
    private boolean needSure = false;
    /**
     * Chooses which confirmation layout is shown, and lets the confirm button skip the typed-text
     * check.
     */
    private boolean isInit = false;
    /**
     * Only matters together with needSure: onCreate then formats without waiting for the confirm
     * button.
     */
    private boolean isAuto = false;
    /**
     * Guards against opening a second result dialog; set in showDialog and in the success branch
     * of updateUI, and cleared when the dialog is dismissed.
     */
    private boolean dialogIsShow = false;


    private OneSpaceService oneSpaceService;

    /**
     * Registered in onResume and removed in onDestroy; only events whose channel is "sys" and
     * action is "format" change any state.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {

        @Override
        public void onEventMsg(JSONObject msg) {
            try {
                String channel = msg.getString("channel");
                if (channel.equals("sys")) {
                    String action = msg.getString("action");
                    if (action.equals("format")) {
                        // If a key is missing, getInt throws JSONException, which is caught below;
                        // any fields already assigned in this event keep their new values.
                        step = msg.getInt("step");
                        state = msg.getInt("state");
                        // Each step is worth ten percent, except step 6, which means finished and
                        // maps to 100; for example step 3 gives 30.
                        mCurProgress = step * 10;
                        if (step == 6) {
                            mCurProgress = 100;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEventAction(EventMsgType msgAction) {

        }
    };
    /**
     * Target percentage written by the event listener and read by UIThread as the level the
     * display should catch up to.
     */
    private int mCurProgress;
    private String model;
    private int step = 0;
    /**
     * Device-reported format state. updateUI treats 0 at step 6 as success and any value above 1
     * as failure.
     */
    private int state = 0;

    /**
     * Background loop that produces the displayed percentage one unit at a time. It never touches
     * views itself and sends each value to handler as a what == 0 message.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;
        private int timeProgress = 0;

        @Override
        public void run() {
            while (!stop) {
                // Blocks on this thread's own monitor until resumeThread calls notify.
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
                    // Catch-up phase, one percent every 100 ms. If an event sets mCurProgress to
                    // 30 while timeProgress is 0, the display reaches 30 in about three seconds.
                    if (timeProgress < mCurProgress) {
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = timeProgress;
                        handler.sendMessage(msg);
                        timeProgress++;
                        sleep(100);
                    } else {
                        // Once the display reaches 100 before the device has reported step 6, the
                        // counter stops and the device is queried every 2 s instead.
                        if (mCurProgress < 100) {
                            if (timeProgress == 100) {
                                // 发送消息，从后台获取当前的进度
                                getFormatStat();
                                sleep(2000);
                                continue;
                            }
                        }
                        // Past the reported target the counter keeps creeping at one percent per
                        // 800 ms, so moving from 30 to 100 takes about 56 s without new events.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = timeProgress;
                        handler.sendMessage(msg);
                        timeProgress++;
                        sleep(800);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        /**
         * Setting stop and then interrupting makes the thread exit promptly even in the middle of
         * a 2 s sleep.
         */
        public void stopThread() {
            stop = true;
            interrupt();
        }

    }

    /**
     * At most one refresh thread is kept here; stopRefreshUIThread clears the field so
     * startRefreshUIThread can create a new one.
     */
    private UIThread mThread = null;

    // 更新UI
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is handled, and its obj is the boxed int produced by UIThread.
            if (msg.what == 0) {
                int tmp = (int) msg.obj;
                updateUI(tmp);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNeedAddMsgListener(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disk_format_start);
        // The device model read here later decides whether initProgerssViews changes the title.
        oneSpaceService = MyApplication.getService();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        model = mLoginSession.getDeviceInfo().getModel();
        initViews();

        // initViews has already started formatting when needSure is false, so this branch covers
        // only the auto-confirmed case.
        if (isAuto && needSure) {
            format();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    /**
     * The event listener is added on every resume and the session is refreshed; during a format
     * the refresh thread is woken and the device is asked for its status straight away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (isFormatting) {
            resumeRefreshUIThread();
            getFormatStat();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before stopping the thread means no further event can change progress
        // while the screen closes.
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        stopRefreshUIThread();
        super.onDestroy();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            mFormatType = intent.getStringExtra("formatType");
            needSure = intent.getBooleanExtra("needSure", false);
            isInit = intent.getBooleanExtra("isInit", false);
            isAuto = intent.getBooleanExtra("isAuto", false);
            Log.d(TAG, "mFormatType is " + mFormatType);

        }
        initTitleLayout();
        mRootView = mTitleBackLayout;
        mReboundScrollViewFormatStart = $(R.id.layout_format_start_tips, View.GONE);
        mLayoutFormatStartBtn = $(R.id.layout_format_start_btn);
        mIvFormatComplete = $(R.id.iv_progress_complete, View.GONE);
        mCancelBtn = $(R.id.layout_cancel, this);
        mConfirmBtn = $(R.id.layout_confirm, this);
        mConfirmEditText = $(R.id.edit_input_confirm);
        mInitLayout = $(R.id.layout_format_first, View.GONE);
        mReboundScrollViewFormatting = $(R.id.layout_format_progress);
        progressView1 = (CircleProgressView) findViewById(R.id.progressView1);

        // 判断是否需要二次确认
        Log.d(TAG, "initViews: needSure is " + needSure);
        Log.d(TAG, "initViews: isInit is " + isInit);
        // No confirmation means formatting starts during onCreate. Otherwise the init layout or
        // the tips layout is shown, depending on isInit.
        if (!needSure) {// 不需要二次确认
            mReboundScrollViewFormatStart.setVisibility(View.GONE);
            mInitLayout.setVisibility(View.GONE);
            format();
        } else {
            if (isInit) {
                mInitLayout.setVisibility(View.VISIBLE);
            } else {
                mReboundScrollViewFormatStart.setVisibility(View.VISIBLE);
            }
        }
        TextView mTextViewFormatDesc = $(R.id.layout_format_start_desc);
        mTextViewFormatDesc.setText(R.string.disk_format_desc_t1);
    }

    private void initTitleLayout() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.disk_format_start_title);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setBackBtnVisible(false);
        mTitleBackLayout.setShadowRadius(0);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a format is in progress so the screen cannot be left
        // mid-operation.
        if (isFormatting) return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_cancel:
                finish();
                break;
            case R.id.layout_confirm:
                // Outside the init flow, the user must type text exactly matching the
                // disk_format_start_tips2 string before formatting starts.
                if (isInit || mConfirmEditText.getText().toString().equals(getResources().getString(R.string.disk_format_start_tips2))) {
                    format();
                } else {
                    ToastHelper.showToast(R.string.error_input);
                }
                break;
        }
    }

    private void initProgerssViews(boolean isShow) {
        if (isShow) {
            // The "L-SSC101" model keeps its starting title; every other model switches to the
            // formatting title.
            if (!model.equalsIgnoreCase("L-SSC101")) {
                mTitleBackLayout.setTitle(R.string.disk_formatting_title);
            }
            mReboundScrollViewFormatStart.setVisibility(View.GONE);
            mInitLayout.setVisibility(View.GONE);
            mLayoutFormatStartBtn.setVisibility(View.GONE);
            mReboundScrollViewFormatting.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Repeats the UI update on the main thread, then checks state and step to decide whether a
     * result dialog is due.
     */
    private void updateUI(final int progress) {
        runOnUiThread(new Runnable() {
            public void run() {

                // Values below what is already shown are dropped, so the ring never moves
                // backward.
                if (progressView1.getProgress() > progress) {
                    return;
                }
                if (progress < 100) {
                    progressView1.setVisibility(View.VISIBLE);
                }
                progressView1.setProgress(progress);

                // On success the completion image and dialog are delayed by 5 s. dialogIsShow is
                // set first so later ticks do not schedule the delay again.
                if (state == 0 && step == 6 && !dialogIsShow) {
                    dialogIsShow = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshUIThread();
                            mIvFormatComplete.setVisibility(View.VISIBLE);
                            progressView1.setVisibility(View.GONE);
                            showDialog(true);
                        }
                    }, 5000);
                } else if (state > 1) {
                    // A state above 1 is treated as failure: the failure dialog opens and the
                    // refresh thread stops.
                    showDialog(false);
                    stopRefreshUIThread();
                }
            }
        });
    }

    private void format() {
        // The inherited observer is detached from CMAPI before formatting begins.
        CMAPI.getInstance().unsubscribe(observer);
        // The animation thread and progress views start before the session check, so with a null
        // session the screen shows progress but no request is sent.
        startRefreshUIThread();
        initProgerssViews(true);
        if (mLoginSession == null) {
            return;
        }
        OneOSHdFormatAPI onework = new OneOSHdFormatAPI(mLoginSession);
        onework.setListener(new OneOSHdFormatAPI.OnFormatListener() {
            @Override
            public void onStart(String str) {
            }

            @Override
            public void onSuccess(String api) {
                // isFormatting is set only here, when the request is accepted, which is what
                // enables onResume's status re-query.
                isFormatting = true;
                initProgerssViews(true);
            }

            @Override
            public void onFailure(String api, int oneSpaceNetError, String errorMsg) {
                // A rejected request ends the animation and shows the failure dialog straight
                // away.
                stopRefreshUIThread();
                showDialog(false);
            }
        });
        if ("L-SSC101".equalsIgnoreCase(LoginManage.getInstance().getLoginSession().getDeviceInfo().getModel())) {
            onework.start(mFormatType);
        } else {
            onework.start(mFormatType);
        }
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it shows a dialog that cannot be
     * cancelled by touch, showing success or failure text.
     */
    private void showDialog(boolean isSuccess) {
        if (isFinishing()) {
            return;
        }

        dialogIsShow = true;
        int msgText = isSuccess ? R.string.disk_format_after_finish : R.string.disk_format_failed;
        new LenovoDialog.Builder(this)
                .title(msgText)
                .neutral(R.string.confirm)
                .setTouchCancelable(false)
                .onNeutral(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        Intent i = new Intent(DiskFormatActivity.this, DeviceListActivity.class);
                        i.putExtra("isChangeDevice", false);
                        // NEW_TASK together with CLEAR_TASK replaces the whole task, so the user
                        // cannot navigate back into this screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the flag on dismiss allows a later dialog to be shown again.
                        dialogIsShow = false;
                    }
                })
                .show();
    }

    /**
     * A thread is created only if none exists or the previous one has ended, so repeated format
     * calls do not start parallel counters.
     */
    private void startRefreshUIThread() {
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

    /**
     * Asks the device whether formatting is still running. The call is skipped without session or
     * device info, and for firmware whose numeric version is below 5020001. A non-numeric version
     * makes parseInt throw NumberFormatException.
     */
    private void getFormatStat() {
        if (null == mLoginSession || null == mLoginSession.getDeviceInfo()) {
            return;
        }
        if (Integer.parseInt(mLoginSession.getDeviceInfo().getVerno()) < 5020001)
            return;
        OneOSFormatStatAPI api = new OneOSFormatStatAPI(mLoginSession);
        api.setListener(new OneOSFormatStatAPI.OnFormatListener() {
            @Override
            public void onStart(String api) {
            }

            @Override
            public void onSuccess(String api, boolean isFormatting, boolean isSuccess) {
                Log.e(TAG, "isFormatting ===" + isFormatting);
                Log.e(TAG, "isSuccess ===" + isSuccess);
                // While the device is still formatting, nothing changes and the thread's next
                // two-second poll will ask again.
                if (isFormatting)
                    return;

                // When formatting has ended and no dialog is up yet, the thread stops and the
                // result dialog opens; on success the completion image replaces the ring.
                if (!dialogIsShow) {
                    stopRefreshUIThread();
                    if (isSuccess) {
                        mIvFormatComplete.setVisibility(View.VISIBLE);
                        progressView1.setVisibility(View.GONE);
                    }
                    showDialog(isSuccess);
                }
            }

            @Override
            public void onFailure(String api, int oneSpaceNetError, String errorMsg) {
            }
        });
        api.getStat();
    }
}
