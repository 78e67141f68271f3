package com.lenovo.smartpan.utils;

import android.app.Activity;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.download.QbtManageTaskAPI;
import com.lenovo.smartpan.model.oneos.qbt.QbtContants;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.toast.ToastHelper;

/**
 * Adds BT tasks to the device's qBittorrent after a confirmation dialog.
 */
public class TorrentUtils {

    private TorrentUtils() {
    }

    /**
     * Asks "add this torrent?" and on confirm adds the task:
     * <ul>
     * <li>isLocal: pathOrUrl is a .torrent file on the phone, uploaded as multipart
     * (QbtManageTaskAPI.uploadBtTorrent);</li>
     * <li>isTelecomUrl: pathOrUrl is a link from the Tianyi cloud, added with category
     * "Telecom";</li>
     * <li>otherwise pathOrUrl is a .torrent file on the device, added by its open url with
     * category "".</li>
     * </ul>
     * The result is shown as a toast (and a loading dialog while it runs, on a BaseActivity).
     */
    public static void showAddDialog(final Activity activity, final LoginSession loginSession,
                                     final String pathOrUrl, final boolean isLocal, final boolean isTelecomUrl) {
        if (activity == null || activity.isFinishing() || loginSession == null || EmptyUtils.isEmpty(pathOrUrl)) {
            return;
        }
        new LenovoDialog.Builder(activity)
                .title(R.string.title_add_bt_to_task)
                .content(isTelecomUrl ? pathOrUrl : FileUtils.getFileName(pathOrUrl))
                .positive(R.string.confirm)
                .onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        addTask(activity, loginSession, pathOrUrl, isLocal, isTelecomUrl);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(LenovoDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static void addTask(final Activity activity, LoginSession loginSession, String pathOrUrl,
                                boolean isLocal, boolean isTelecomUrl) {
        QbtManageTaskAPI api = new QbtManageTaskAPI(loginSession);
        api.setOnListener(new QbtManageTaskAPI.OnManageListener() {
            @Override
            public void onStart(String url) {
                showResult(activity, 0);
            }

            @Override
            public void onSuccess(String url) {
                showResult(activity, 1);
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                showResult(activity, -1);
            }
        });
        if (isLocal) {
            api.uploadBtTorrent(pathOrUrl, FileUtils.getFileName(pathOrUrl));
        } else if (isTelecomUrl) {
            showResult(activity, 0);
            api.addUrl(pathOrUrl.trim(), QbtContants.CATEGORY_TIANYI);
        } else {
            showResult(activity, 0);
            api.addUrl(OneOSAPIs.genOpenUrl(loginSession, pathOrUrl), "");
        }
    }

    /**
     * 0 started, 1 added, -1 failed. The multipart upload reports from a worker thread, so this
     * always runs on the UI thread.
     */
    private static void showResult(final Activity activity, final int result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BaseActivity baseActivity = activity instanceof BaseActivity ? (BaseActivity) activity : null;
                if (result == 0) {
                    if (baseActivity != null && !activity.isFinishing()) {
                        baseActivity.showLoading(R.string.loading, true);
                    }
                    return;
                }
                if (baseActivity != null) {
                    baseActivity.dismissLoading();
                }
                if (result == 1) {
                    ToastHelper.showToast(R.string.tips_add_bt_to_task_success);
                } else {
                    ToastHelper.showToast(R.string.tip_aria_add_failed);
                }
            }
        });
    }
}
