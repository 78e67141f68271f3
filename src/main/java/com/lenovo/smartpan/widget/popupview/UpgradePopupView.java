/*
 * Builds and shows a centered upgrade dialog from the Beta upgrade info. The constructor inflates
 * the layout, wires both buttons and fills the texts through initUpgrade. It creates and shows the
 * dialog only when upgrade info exists and isContextExisted accepts the context. Confirm closes
 * the dialog, starts the Beta download and registers a listener whose completion callback passes
 * the saved file to Beta.installApk. isContextExisted relies on isServiceExisted when the context
 * is a Service.
 */
package com.lenovo.smartpan.widget.popupview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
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
import android.widget.TextView;

import com.eli.midialog.Utils;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.utils.FileUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

import java.util.List;

public class UpgradePopupView {

    private static final String TAG = "UpgradePopupView";
    private Context mContext;

    /**
     * Stays null when the context is null or there is no upgrade info, which is why dismiss checks
     * for null first.
     */
    private Dialog dialog;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private TextView mVersionTv;
    private TextView mSizeTv;
    private TextView mTimeTv;
    private TextView mContentTv;

    private Animation mInAnim;
    private Animation mOutAnim;

    /**
     * Registered only from the confirm button, and only onCompleted acts.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onReceive(DownloadTask downloadTask) {
            //下载进度的回调
        }

        @Override
        public void onCompleted(DownloadTask downloadTask) {
            //下载完成的回调
            Log.d(TAG, "onCompleted: downloadTast = " + downloadTask.getSaveFile().getPath());
            Beta.installApk(downloadTask.getSaveFile());
        }

        @Override
        public void onFailed(DownloadTask downloadTask, int i, String s) {
            //下载失败的回调
        }
    };

    public UpgradePopupView(Context context) {

        // With a null context every field stays null, and dismiss remains harmless because dialog
        // is null.
        if (context == null) {
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }
        mContext = context;

        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_sys_upgrade, null);

        ((TextView) view.findViewById(R.id.txt_dialog_title)).setText(R.string.txt_check_app_update);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.layout_root);

        mInAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom);
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_bottom);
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
                // Closes the prompt first, then starts the Beta download and attaches the listener
                // that reacts to its completion.
                dismiss();
                Beta.startDownload();
                Beta.registerDownloadListener(mDownloadListener);
            }
        });

        // On false the constructor returns before any Dialog is created, so nothing is shown.
        boolean ret = initUpgrade();
        if (!ret) {
            return;
        }

        dialog = new Dialog(mContext, R.style.LenovoDialogTheme);
        Window window = dialog.getWindow();
        // Sets 38dp padding on each side of the decor view, so with MATCH_PARENT width the dialog
        // spans the screen minus 76dp.
        window.getDecorView().setPadding(Utils.dip2Px(mContext, 38.0F), 0, Utils.dip2Px(mContext, 38.0F), 0);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        // The back key can cancel the dialog, but a touch outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        // A finishing Activity or a stopped Service skips show, while the fields stay filled.
        if (isContextExisted(mContext)) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private boolean initUpgrade() {

        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();

        // Returning false tells the constructor to skip building the dialog.
        if (upgradeInfo == null) {
            Log.d(TAG, "initUpgrade: 无升级信息");
            return false;
        }

        String verString = String.format(mContext.getResources().getString(R.string.txt_upgrade_version), upgradeInfo.versionName);
        String sizeString = String.format(mContext.getResources().getString(R.string.txt_upgrade_size), FileUtils.fmtFileSize(upgradeInfo.fileSize));
        // publishTime is divided by 1000 with integer division before formatting as yyyy-MM-dd, so
        // 1700000000123 becomes 1700000000.
        String timeString = String.format(mContext.getResources().getString(R.string.txt_upgrade_time), FileUtils.fmtTimeByZone(upgradeInfo.publishTime / 1000, "yyyy-MM-dd"));
        mVersionTv.setText(verString);
        mSizeTv.setText(sizeString);
        mTimeTv.setText(timeString);
        // The feature text is shown as Beta supplies it, with no format string.
        mContentTv.setText(upgradeInfo.newFeature);

        return true;
    }

    /**
     * 判断服务是否存在
     */
    public static boolean isServiceExisted(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries, so the limit does not cut the list; a match
        // needs exact equality with the fully qualified class name.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        // An empty list gives false without looping.
        if (serviceList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(serviceName) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断Context是否仍可用于弹窗
     */
    public static boolean isContextExisted(Context context) {
        if (context != null) {
            // Activity passes unless finishing; Service passes only if a running service has its
            // class name; Application always passes. Any other Context type, or null, logs an
            // error and returns false.
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing()) {
                    return true;
                }
            } else if (context instanceof Service) {
                if (isServiceExisted(context, context.getClass().getName())) {
                    return true;
                }
            } else if (context instanceof Application) {
                return true;
            }
        }
        Log.e("UpgradePopupView", "==== context 挂了 无法弹窗 ====");
        return false;
    }

}
