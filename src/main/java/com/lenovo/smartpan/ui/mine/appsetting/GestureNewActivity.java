/*
 * Runs a gesture-pattern setup screen that either creates a new pattern or replaces the stored
 * one, depending on the isCreateGesture intent extra. The lock view reports each finished pattern
 * to one listener, which advances a step counter (trys) and keeps the pending pattern in safemm.
 * Create mode takes two steps (draw, confirm), and modify mode takes three (match the stored
 * pattern, draw a new one, confirm it). Only a matching confirmation writes the pattern under the
 * "gesture" preference key and closes the screen. In modify mode, a forget link offers to clear
 * the stored pattern and log out.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.db.SharedPreferencesHelper;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.painter.JDFinancePainter;

/**
 * 手势：创建 修改
 */
public class GestureNewActivity extends BaseActivity {

    private static final String TAG = "GestureActivity";

    private GestureLockView mGestureLockView;
    private TextView mErrorInfoTv;
    private TextView mActionTv;
    private TextView mForgetTv;

    /**
     * Holds the pattern being compared: in modify mode the stored one while verifying, then the
     * first draw of the new pattern while it waits for confirmation.
     */
    private String safemm;
    /**
     * Step counter for the current flow; it only advances on a good draw, so a failed confirmation
     * keeps the user on the same step with the first pattern still held.
     */
    private int trys = 0;
    // false:为修改手势密码  true:为创建手势密码
    private boolean isCreateGesture = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_new);
        // initViews must run first because it reads isCreateGesture and, in modify mode, loads
        // safemm before any pattern can be drawn.
        initViews();
        initPainter();
        initGestureView();
    }


    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to create mode when the extra is absent.
            isCreateGesture = intent.getBooleanExtra("isCreateGesture", true);
        }
        TitleBackLayout title = (TitleBackLayout) $(R.id.layout_title);
        title.setLeftTextVisible(false);
        title.setOnClickBack(this);
        mErrorInfoTv = (TextView) $(R.id.tip_error_info, View.INVISIBLE);
        mActionTv = (TextView) $(R.id.tip_gesture_action);
        mForgetTv = (TextView) $(R.id.tv_forget_gesture);

        if (isCreateGesture) {
            title.setTitle(R.string.title_create_gesture);
            mActionTv.setText("1." + getString(R.string.tip_please_create_gesture));

        } else {
            // Loads the saved pattern for the verify step; if nothing is saved it is the empty
            // string, which no draw can match because empty patterns return early in onComplete.
            safemm = SharedPreferencesHelper.get("gesture", "");
            title.setTitle(R.string.title_update_gesture);
            mActionTv.setText("1." + getString(R.string.tip_please_input_old_gesture));
            // The forget link is only shown in modify mode and is hidden again once the old
            // pattern is verified.
            mForgetTv.setVisibility(View.VISIBLE);
        }
        mForgetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //退出到登录界面
                showLoginOutView();
            }
        });
    }

    /**
     * 退出登录去登录界面
     */
    private void showLoginOutView() {
        String title = getResources().getString(R.string.txt_forget_gesture);
        String mess = title + ", " + getResources().getString(R.string.tip_login_again_info_gesture);
        new LenovoDialog.Builder(this).title(R.string.title_forget_gesture)
                .content(mess)
                .positive(R.string.txt_login_again)// 重新登录
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Clears the saved pattern, which is the empty value SafeSettingActivity
                        // reads as gesture unlock off, and flags that the account must be entered
                        // again before logging out.
                        SharedPreferencesHelper.put("gesture", "");
                        SharedPreferencesHelper.put("needInpuntAccount", true);
                        showLoading(R.string.loading_logout);
                        doLoginOut();
                    }
                }).negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
        
    }

    private void initPainter() {
        // 创建自定义patterCell
        Paint patterCell = new Paint();
        patterCell.setAntiAlias(true);
        patterCell.setDither(true);
        patterCell.setColor(getResources().getColor(R.color.title_bottom_line));//设置圆点的颜色
        //创建自定义patternLine
        Paint patterLine = new Paint();
        patterLine.setAntiAlias(true);
        patterLine.setDither(true);
        patterLine.setColor(getResources().getColor(R.color.bg_title_gray));//设置连线的颜色
    }

    /**
     * Binds the lock view to mGestureLockLIstener and sets its drawing style: 2dp lines drawn
     * above the dots, a JDFinancePainter and a radius ratio of 1.
     */
    private void initGestureView() {
        mGestureLockView = (GestureLockView) $(R.id.view_gestureLockView);
        mGestureLockView.setGestureLockListener(mGestureLockLIstener);
        mGestureLockView.setLineThickness(Utils.dipToPx(2.0F));
        JDFinancePainter jdPainter = new JDFinancePainter();
        mGestureLockView.setPainter(jdPainter);
        mGestureLockView.setLineTop(true);
        mGestureLockView.setRadiusRatio(1.0F);
    }

    private OnGestureLockListener mGestureLockLIstener = new OnGestureLockListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(String progress) {

        }

        /***
         * 流程为：
         * 创建时先输入一次，然后再确认一次。
         * 修改时先验证老密码，然后输入新密码，然后再输入一次。
         */
        @Override
        public void onComplete(String password) {
            // An empty pattern is ignored without touching the step counter.
            if (password.isEmpty()) {
                return;
            }
            if (isCreateGesture) {
                if (trys == 0) {
                    // Patterns shorter than five characters are rejected and trys stays at 0; the
                    // error stays visible for 1.5 seconds, then it is hidden and the view cleared.
                    if (password.length() < 5) {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_gesture_point_less);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    } else {
                        // Keeps the first draw and moves to the confirmation step; for example,
                        // drawing "01258" sets safemm to it and trys to 1.
                        safemm = password;
                        trys++;
                        mActionTv.setText("2." + getString(R.string.tip_please_sure_gesture));
                        mGestureLockView.clearView();
                    }
                } else if (trys == 1) {
                    // Only an exact string match saves; a different draw shows the mismatch error
                    // and leaves trys at 1, so the user can retry the confirmation against the
                    // same first pattern.
                    if (safemm.equals(password)) {
                        SharedPreferencesHelper.put("gesture", safemm);
                        ToastHelper.showToast(R.string.setting_success);
                        GestureNewActivity.this.finish();
                    } else {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_input_gesture_not_same);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    }
                }
            } else {
                // Modify flow, step 0: the draw must equal the stored pattern loaded in initViews;
                // on a mismatch the counter stays at 0.
                if (trys == 0) {
                    //先验证老密码
                    if (safemm.equals(password)) {
                        // 表示验证成功，进行下一步
                        mActionTv.setText("2." + getString(R.string.tip_please_set_new_gesture));
                        mForgetTv.setVisibility(View.INVISIBLE);
                        // 清空密码，接下来输入新密码
                        safemm = "";
                        // Example: with "01258" stored, drawing "01258" sets safemm to "" and trys
                        // to 1; "0125" is then rejected as too short, "03678" is kept with trys at
                        // 2, and a second "03678" saves it.
                        trys++;
                    } else {
                        // 提示老密码不对
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_input_gesture_error);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    }
                } else if (trys == 1) {
                    // The new pattern has the same five-character minimum as in create mode.
                    if (password.length() < 5) {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_gesture_point_less);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    } else {
                        // 记录新密码，进行下一步
                        safemm = password;
                        mActionTv.setText("3." + getString(R.string.tip_please_sure_new_gesture));
                        trys++;
                        mGestureLockView.clearView();
                    }
                } else if (trys == 2) {
                    // Confirming the new pattern overwrites the "gesture" preference and finishes;
                    // a mismatch keeps trys at 2 with the new pattern still held.
                    if (safemm.equals(password)) {
                        SharedPreferencesHelper.put("gesture", safemm);
                        ToastHelper.showToast(R.string.tip_update_gesture_success);
                        GestureNewActivity.this.finish();
                    } else {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_input_gesture_not_same);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    }
                }
            }
            // Runs after every non-empty pattern whatever the branch, so the view is cleared at
            // once; the delayed runnables clear it a second time when they hide the error.
            mGestureLockView.clearView();

        }
    };
}
