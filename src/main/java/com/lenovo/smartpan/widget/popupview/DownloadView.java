/*
 * Shows a modal progress dialog while the first file of the given list is fetched from the device
 * into a WechatShares folder under the session's download path, then hands the local copy to
 * ShareUtils.shareWechatFriend. doDownload shares at once when that file already exists; otherwise
 * it starts a one-shot HandlerThread whose callback runs downloadFile and then quits its looper.
 * Download callbacks can arrive off the UI thread, so progress goes through updateUI, which posts
 * to the activity's UI thread. dismiss closes the dialog and stops and drops any running download;
 * it is called after sharing, on completion and from the middle button.
 */
package com.lenovo.smartpan.widget.popupview;

import android.app.Dialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.eli.midialog.Utils;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.CircleProgressView;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDownloadFileAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.OnTransferFileListener;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.ShareUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 类说明 下载分享图片对话框
 */
public class DownloadView {

    private static final String TAG = "DownloadView";
    private BaseActivity mContext;
    private Dialog dialog;
    private Button mCancelBtn;
    private TextView mTitleTv;
    private Button mMiddleBtn;
    private Button mConfirmBtn;
    private CircleProgressView progressView;
    private OnItemClickListener mListener;
    private ArrayList<OneOSFile> mFileList = new ArrayList<>();
    /**
     * Created on the first downloadFile call and reused on later ones; the download API is built
     * around this element.
     */
    private DownloadElement downloadElement = null;
    /**
     * Created lazily in downloadFile; dismiss stops it and sets it back to null, so a later
     * downloadFile builds a fresh API around the same element.
     */
    private OneOSDownloadFileAPI downloadFileAPI = null;

    /**
     * Runs on the background thread started in doDownload; message 1 (sent as 0x01) triggers the
     * download.
     */
    private class ChildCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            int action = message.what;
            switch (action) {
                case 1:
                    downloadFile();
                    // Quitting after downloadFile returns lets the one-shot thread end, so
                    // messages sent to childHandler afterwards are not delivered.
                    Looper.myLooper().quitSafely();
                    break;
                default:
                    break;
            }
            return false;
        }

    }

    /**
     * Bound to the HandlerThread's looper and replaced on each doDownload that has to download.
     */
    private Handler childHandler;
    public DownloadView(BaseActivity context, ArrayList<OneOSFile> fileList){
        // With a null activity or an empty list nothing is built, dialog stays null, and dismiss
        // then does nothing.
        if (context != null && !EmptyUtils.isEmpty(fileList)) {
            mContext = context;
            // Copied into this view's own list; only index 0 is ever used.
            mFileList.addAll(fileList);

            View popupView = LayoutInflater.from(context).inflate(R.layout.layout_download_view, null);
            mTitleTv = (TextView) popupView.findViewById(R.id.txt_dialog_title);
            mTitleTv.setText("正在下载，完成后分享");

            mMiddleBtn = (Button) popupView.findViewById(R.id.btn_dialog_mid);
            mMiddleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (downloadFileAPI != null) {
                        downloadFileAPI.stopDownload();

                    }
                    dismiss();
                    // The listener must be set before this button is tapped; it is told only after
                    // the dialog has closed.
                    mListener.onItemClick(mMiddleBtn);
                }
            });
            progressView = (CircleProgressView) popupView.findViewById(R.id.progress_download);
            dialog = new Dialog(context, R.style.LenovoDialogTheme);
            Window window = dialog.getWindow();
            // 38dp padding on each side keeps the full-width window away from the screen edges.
            window.getDecorView().setPadding(Utils.dip2Px(context, 38), 0, Utils.dip2Px(context, 38), 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            dialog.setContentView(popupView);
            dialog.setCancelable(true);
            // Back can cancel the dialog, a tap outside it cannot.
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            // Showing a dialog on a destroyed activity is skipped.
            if (!mContext.isDestroyed()) {
                dialog.show();
            }
        } else {
            Log.d(TAG, "UpgradePopupView: context == null");
        }

    }


    public interface OnItemClickListener {
        void onItemClick(Button btn);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * Can be called more than once: each step is guarded by a null or showing check.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (downloadFileAPI != null) {
            downloadFileAPI.stopDownload();
            downloadFileAPI = null;
        }
    }


    public void doDownload() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSFile oneOSFile = mFileList.get(0);
        // Same path that downloadFile builds, so a file fetched earlier under the same name is
        // found here.
        String saveFilePath = loginSession.getDownloadPath() + "/" + "WechatShares" + "/";
        File file2 = new File(saveFilePath + oneOSFile.getName());
        // An existing copy is shared without downloading; the progress ring is set to full first.
        if (file2.exists()) {
            updateUI(100);
            ShareUtils.shareWechatFriend(mContext, file2);
            dismiss();
        } else {
            // Downloading runs off the UI thread on a dedicated thread named downloadImage.
            HandlerThread childThread = new HandlerThread("downloadImage");
            childThread.start();
            childHandler = new Handler(childThread.getLooper(), new ChildCallback());
            Message msg = new Message();
            msg.what = 0x01;
            childHandler.sendMessage(msg);
        }
    }

    private void downloadFile() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSFile oneOSFile = mFileList.get(0);
        String saveFilePath = loginSession.getDownloadPath() + "/" + "WechatShares" + "/";
        if (downloadElement == null) {
            downloadElement = new DownloadElement(oneOSFile, saveFilePath);
        }
        downloadElement.setCheck(false);
        if (downloadFileAPI == null) {
            downloadFileAPI = new OneOSDownloadFileAPI(loginSession, downloadElement);
        }
        downloadFileAPI.setOnDownloadFileListener(new OnTransferFileListener<DownloadElement>() {
            @Override
            public void onStart(String taskId, DownloadElement transferElement) {
            }

            @Override
            public void onTransmission(String taskId, DownloadElement transferElement) {
                long total = transferElement.getSize();
                // Integer percentage, truncated: 512 of 2048 bytes gives 25; a reported size of 0
                // counts as complete.
                long percent = total == 0 ? 100 : (transferElement.getLength() * 100 / total);
                updateUI((int) percent);
            }

            @Override
            public void onComplete(String taskId, DownloadElement transferElement) {
                long total = transferElement.getSize();
                long percent = total == 0 ? 100 : (transferElement.getLength() * 100 / total);
                // Sharing happens only when the received length reaches the size; otherwise the
                // dialog just closes.
                if (percent == 100) {
                    updateUI(100);
                    File file2 = new File(saveFilePath + oneOSFile.getName());
                    ShareUtils.shareWechatFriend(mContext, file2);
                }
                // Closing also stops the API and clears downloadFileAPI.
                dismiss();
            }
        });
        downloadFileAPI.download();
    }

    /**
     * Progress is reported from the download callbacks, which may run off the UI thread, so the
     * view update is posted to it.
     */
    private void updateUI(final int progress) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
            }
        });
    }

}
