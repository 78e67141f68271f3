/*
 * Shows a non-cancelable two-stage dialog for a device system upgrade, built from a
 * DeviceVersionInfo. The first stage lists version, formatted size, time and a numbered change
 * log; a forced upgrade (force == 1) shows only the middle button, otherwise cancel and confirm.
 * Confirming calls doUpdateNext, which either finishes at once or switches the same dialog to a
 * second stage of numbered tips followed by warnings in red, where the middle button finishes.
 * Every finishing path closes the dialog and then tells the listener which button ended it, so the
 * listener must be set before any tap.
 */
package com.lenovo.smartpan.widget.popupview;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.upgrade.DeviceVersionInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;

/**
 * 类说明 系统版本升级确认对话框
 */
public class SysUpgradePopupView {
    private static final String TAG = "SysUpgradePopupView";
    private BaseActivity mContext;
    private Dialog dialog;

    /**
     * mInfoLayout holds the first stage and mOtherLayout the second; only one is visible at a
     * time.
     */
    private RelativeLayout mInfoLayout, mOtherLayout;

    private TextView mTitleTv;
    private Button mCancelBtn;
    private Button mMiddleBtn;
    private Button mConfirmBtn;

    private TextView mVersionTv;
    private TextView mSizeTv;
    private TextView mTimeTv;
    private TextView mTipsTv;
    private TextView mWarningsTv;
    private TextView mContentTv;

    private OnItemClickListener mListener;
    private Animation mInAnim;
    private Animation mOutAnim;
    private LinearLayout mRootLayout;

    /**
     * Kept so doUpdateNext can read tips and warnings after the first stage.
     */
    private DeviceVersionInfo versionInfo;
    public interface OnItemClickListener {
        void onItemClick(Button btn);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    public SysUpgradePopupView(BaseActivity context, DeviceVersionInfo mVersionInfo){
        if (context != null && mVersionInfo != null) {
            this.versionInfo = mVersionInfo;
            mContext = context;
            View popupView = LayoutInflater.from(context).inflate(R.layout.layout_sys_upgrade, null);
            mTitleTv = (TextView) popupView.findViewById(R.id.txt_dialog_title);
            mTitleTv.setText(R.string.txt_check_sys_update);
            mRootLayout = (LinearLayout) popupView.findViewById(R.id.layout_root);
            mInfoLayout = (RelativeLayout) popupView.findViewById(R.id.layout_info);
            mOtherLayout = (RelativeLayout) popupView.findViewById(R.id.layout_other_info);
            // Start on the first stage.
            mOtherLayout.setVisibility(View.GONE);
            mInfoLayout.setVisibility(View.VISIBLE);
            mInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
            mInAnim.setDuration(300);
            mOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
            mOutAnim.setDuration(300);
            mVersionTv = (TextView) popupView.findViewById(R.id.txt_ver);
            mSizeTv = (TextView) popupView.findViewById(R.id.txt_size);
            mTimeTv = (TextView) popupView.findViewById(R.id.txt_time);
            mTipsTv = (TextView) popupView.findViewById(R.id.txt_tips);
            mWarningsTv = (TextView) popupView.findViewById(R.id.txt_warning);
            mContentTv = (TextView) popupView.findViewById(R.id.txt_content);
            mCancelBtn = (Button) popupView.findViewById(R.id.btn_dialog_left);
            mCancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Cancel finishes without showing the second stage.
                    mListener.onItemClick(mCancelBtn);
                }
            });
            mConfirmBtn = (Button) popupView.findViewById(R.id.btn_dialog_right);
            mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doUpdateNext();
                }
            });
            mMiddleBtn = (Button) popupView.findViewById(R.id.btn_dialog_mid);
            // Hidden by default; the force check below decides which buttons are actually shown.
            mMiddleBtn.setVisibility(View.GONE);
            mMiddleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isShown turns true only after doUpdateNext switches to the second stage, so
                    // the same button means upgrade now first and confirm afterwards.
                    if (mOtherLayout.isShown()) {
                        dismiss();
                        mListener.onItemClick(mMiddleBtn);
                    } else {
                        doUpdateNext();
                    }
                }
            });

            ArrayList<String> log = versionInfo.getLog();
            // A null log shows a no-update text; an empty one gives an empty change list.
            if (log == null) {
                mContentTv.setText(context.getString(R.string.txt_no_new_update));
            } else {
                mContentTv.setText(changeContent(log, 0));
            }

            // Each string resource is a format pattern taking one value.
            String ver_info = String.format(mContext.getResources().getString(R.string.txt_upgrade_version), versionInfo.getVer());
            String size_info = String.format(mContext.getResources().getString(R.string.txt_upgrade_size), Utils.formatSize(versionInfo.getSize()));
            String date_info = String.format(mContext.getResources().getString(R.string.txt_upgrade_time), versionInfo.getTime());

            mVersionTv.setText(ver_info);
            mSizeTv.setText(size_info);
            mTimeTv.setText(date_info);

            // Any force value other than 1 lets the user cancel.
            if (versionInfo.getForce() != 1) {
                mMiddleBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.VISIBLE);
                mConfirmBtn.setVisibility(View.VISIBLE);
            } else {
                mMiddleBtn.setVisibility(View.VISIBLE);
                mMiddleBtn.setText(R.string.upgrade_app_now);
                mCancelBtn.setVisibility(View.GONE);
                mConfirmBtn.setVisibility(View.GONE);
            }

            dialog = new Dialog(context, R.style.LenovoDialogTheme);
            Window window = dialog.getWindow();
            // Uses the dialog library's dip2Px by full name because the simple name Utils refers
            // to the app's own class in this file.
            window.getDecorView().setPadding(com.eli.midialog.Utils.dip2Px(context, 38), 0, com.eli.midialog.Utils.dip2Px(context, 38), 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            dialog.setContentView(popupView);
            // Neither back nor an outside tap closes the dialog; only the buttons do.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            if (!mContext.isDestroyed()) {
                dialog.show();
            }
        } else {
            Log.d(TAG, "UpgradePopupView: context == null");
        }

    }

    /**
     * 将ArrayList的内容转换为带编号的文本
     * @param arrayList 传入ArrayList
     * @param startNum 开始编号
     * @return StringBuffer
     */
    private StringBuffer changeContent(ArrayList<String> arrayList, int startNum) {
        // Numbers entries from startNum + 1: entries a and b with startNum 2 give 3.a; and 4.b;,
        // each followed by a line break; null or empty input gives an empty buffer.
        StringBuffer stringBuffer = new StringBuffer();
        if (!EmptyUtils.isEmpty(arrayList)) {
            for (int i = 0; i < arrayList.size(); i++) {
                stringBuffer.append(startNum + i + 1 + "." + arrayList.get(i) + ";\n");
            }
        }
        return stringBuffer;
    }

    /**
     * With neither tips nor warnings the dialog closes and the listener receives mConfirmBtn, even
     * when the middle button of a forced upgrade was tapped.
     */
    private void doUpdateNext() {
        ArrayList<String> warning = versionInfo.getWarning();
        ArrayList<String> tip = versionInfo.getTip();

        if (EmptyUtils.isEmpty(warning) && EmptyUtils.isEmpty(tip)) {
            dismiss();
            mListener.onItemClick(mConfirmBtn);
        } else {
            mOtherLayout.setVisibility(View.VISIBLE);
            mInfoLayout.setVisibility(View.GONE);
            mMiddleBtn.setVisibility(View.VISIBLE);
            mCancelBtn.setVisibility(View.GONE);
            mConfirmBtn.setVisibility(View.GONE);
            mTitleTv.setText(R.string.txt_upgrade_tip);
            mMiddleBtn.setText(R.string.confirm);

            StringBuffer tipBuffer = new StringBuffer();
            if (!EmptyUtils.isEmpty(tip)) {
                tipBuffer.append(changeContent(tip, 0));
            }
            // Where the tips end and the warnings begin; 0 when there are no tips, which makes all
            // the text red.
            int length = tipBuffer.length();
            if (!EmptyUtils.isEmpty(warning)) {
                // Warning numbers continue after the tips: two tips make the warnings start at 3.
                int tipSize = 0;
                if (!EmptyUtils.isEmpty(tip)) {
                    tipSize = tip.size();
                }
                tipBuffer.append(changeContent(warning, tipSize));
            }
            SpannableString spannableString = new SpannableString(tipBuffer);
            // Colors everything from length to the end, which is exactly the warning part, in red.
            ForegroundColorSpan yellowSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
            // Tips x and y give 1.x; and 2.y; each with a line break, 10 characters, so coloring
            // starts at index 10.
            spannableString.setSpan(yellowSpan, length, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTipsTv.setText(spannableString);

        }
    }

    /**
     * Only closes the dialog; the listener is not called.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
