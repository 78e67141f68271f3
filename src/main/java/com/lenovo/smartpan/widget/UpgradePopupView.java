/*
 * Shows an app-update dialog filled from the Bugly Beta upgrade info, and on confirm downloads the
 * new APK and installs it once the download completes. The constructor wires the buttons, then
 * initUpgrade reads Beta.getUpgradeInfo(); when there is none, the dialog is never created or
 * shown. Cancel only closes the dialog. Confirm closes it, starts the Beta download and registers
 * mDownloadListener, whose onCompleted hands the saved file to Beta.installApk.
 */
package com.lenovo.smartpan.widget;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eli.midialog.Utils;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.FileUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

public class UpgradePopupView {
    private final static String TAG = "UpgradePopupView";

    private Context mContext;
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
    private PopupWindow mPopupMenu;

    public UpgradePopupView(Context context) {
        // With a null context construction stops here, dialog stays null and dismiss does nothing.
        if (context == null) {
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }

        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_sys_upgrade, null);
        TextView txt_dialog_title = (TextView)view.findViewById(R.id.txt_dialog_title);
        // Uses the same layout as the system-upgrade dialog; only the title string differs.
        txt_dialog_title.setText(R.string.txt_check_app_update);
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
                dismiss();
            }
        });
        mConfirmBtn = (Button) view.findViewById(R.id.btn_dialog_right);

        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // mDownloadListener is set by its field initialiser before the constructor body
                // runs, so it already exists when this handler can fire.
                Beta.startDownload();
                Beta.registerDownloadListener(mDownloadListener);
            }
        });

        // Without upgrade info the constructor returns before the Dialog exists, so nothing is
        // shown even though the buttons were wired.
        if (!initUpgrade()) {
            return;
        }

        dialog = new Dialog(context, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(Utils.dip2Px(context, 38), 0, Utils.dip2Px(context, 38), 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();
    }

    /**
     * Returns false without touching any view when Beta reports no pending upgrade; otherwise
     * fills the four text views and returns true.
     */
    private boolean initUpgrade() {
        UpgradeInfo info = Beta.getUpgradeInfo();
        if (info == null) {
            Log.d(TAG, "initUpgrade: 无升级信息");
            return false;
        }
        String version = String.format(mContext.getResources().getString(R.string.txt_upgrade_version), info.versionName);
        // The size is formatted by FileUtils.fmtFileSize, not the Utils.formatSize used by the
        // system-upgrade dialog.
        String size = String.format(mContext.getResources().getString(R.string.txt_upgrade_size), FileUtils.fmtFileSize(info.fileSize));
        // publishTime is divided by 1000 before being formatted with the pattern yyyy-MM-dd;
        // integer division drops the remainder, e.g. 1,700,000,123 becomes 1,700,000.
        String time = String.format(mContext.getResources().getString(R.string.txt_upgrade_time), FileUtils.fmtTimeByZone(info.publishTime / 1000, "yyyy-MM-dd"));

        mVersionTv.setText(version);
        mSizeTv.setText(size);
        mTimeTv.setText(time);
        // The new-feature text is shown as delivered, with no numbering or fallback for empty
        // text.
        mContentTv.setText(info.newFeature);
        return true;
    }


    public void dismiss() {
        // The same guard as in the system-upgrade dialog makes repeated or early calls do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * onReceive and onFailed are empty, so download progress and failures show nothing in this
     * dialog; only completion has an effect.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onReceive(DownloadTask downloadTask) {

        }

        @Override
        public void onCompleted(DownloadTask downloadTask) {
            Log.d(TAG, "onCompleted: downloadTast = " + downloadTask.getSaveFile().getPath());
            // The file the download task saved is passed directly to the installer.
            Beta.installApk(downloadTask.getSaveFile());
        }

        @Override
        public void onFailed(DownloadTask downloadTask, int i, String s) {
        }
    };
}
