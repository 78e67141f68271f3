/*
 * Builds and immediately shows a centred dialog describing a device system upgrade taken from a
 * DeviceVersionInfo: version, formatted size, time and a numbered list of change-log lines. Both
 * buttons close the dialog first and then pass the pressed Button to the listener given to
 * setOnItemClickListener. The click handlers call mListener directly, so a listener must be
 * registered before the user can tap either button. The dialog is shown from the constructor
 * unless the activity is already destroyed.
 */
package com.lenovo.smartpan.widget;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.upgrade.DeviceVersionInfo;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.Utils;

import java.util.ArrayList;

public class SysUpgradePopupView {
    private final static String TAG = "SysUpgradePopupView";

    private BaseActivity mContext;
    private Dialog dialog;
    private LinearLayout mRootLayout;
    private Animation mInAnim;
    private Animation mOutAnim;
    private TextView mVersionTv;
    private TextView mSizeTv;
    private TextView mTimeTv;
    private Button mCancelBtn;
    private TextView mContentTv;
    private Button mConfirmBtn;
    private SysUpgradePopupView.OnItemClickListener mListener;

    public SysUpgradePopupView(BaseActivity context, DeviceVersionInfo info) {
        // On a null activity or info the constructor stops here, leaving dialog null so later
        // dismiss calls do nothing.
        if (context == null || info == null) {
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }

        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_sys_upgrade, null);
        TextView txt_dialog_title = (TextView) view.findViewById(R.id.txt_dialog_title);
        txt_dialog_title.setText(R.string.txt_check_sys_update);
        mRootLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        mInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
        mOutAnim.setDuration(300);

        mVersionTv = (TextView) view.findViewById(R.id.txt_ver);
        mSizeTv = (TextView) view.findViewById(R.id.txt_size);
        mTimeTv = (TextView) view.findViewById(R.id.txt_time);
        mContentTv = (TextView) view.findViewById(R.id.txt_content);
        mCancelBtn = (Button) view.findViewById(R.id.btn_dialog_left);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before notifying means the listener runs with the dialog already
                // closed; the confirm handler below keeps the same order.
                dismiss();
                mListener.onItemClick(mCancelBtn);
            }
        });
        mConfirmBtn = (Button) view.findViewById(R.id.btn_dialog_right);

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.onItemClick(mConfirmBtn);
            }
        });
        // Each log entry becomes a line numbered from 1 ending in a semicolon; e.g. ["Fix A", "Add
        // B"] gives "1.Fix A;\n2.Add B;\n". An empty list leaves the content blank, since the
        // fallback text is used only for null.
        StringBuffer buffer = new StringBuffer();
        ArrayList<String> logs = info.getLog();
        if (logs == null) {
            mContentTv.setText("未添加新特性描述");
        } else {
            for (int i = 0; i < logs.size(); i++) {
                buffer.append((i + 1) + "." + logs.get(i) + ";" + "\n");
            }

            mContentTv.setText(buffer);
        }
        // Each string resource is a format pattern with one placeholder, filled with the version,
        // the size as formatted by Utils.formatSize, and the time as given.
        String version = String.format(mContext.getResources().getString(R.string.txt_upgrade_version), info.getVer());
        String size = String.format(mContext.getResources().getString(R.string.txt_upgrade_size), Utils.formatSize(info.getSize()));
        String time = String.format(mContext.getResources().getString(R.string.txt_upgrade_time), info.getTime());
        mVersionTv.setText(version);
        mSizeTv.setText(size);
        mTimeTv.setText(time);

        dialog = new Dialog(context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        // 38 dp of left and right padding on the decor view keeps the full-width dialog away from
        // the screen edges.
        window.getDecorView().setPadding(com.eli.midialog.Utils.dip2Px(context, 38), 0, com.eli.midialog.Utils.dip2Px(context, 38), 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(view);
        // The back key cancels the dialog, but touches outside it do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // When the activity is already destroyed the dialog is built but never shown.
        if (!mContext.isDestroyed()) {
            dialog.show();
        }
    }

    public void dismiss() {
        // The null and isShowing checks let this run repeatedly, or after an early constructor
        // return, with no effect.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setOnItemClickListener(SysUpgradePopupView.OnItemClickListener listener) {
        this.mListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Button view);
    }
}
