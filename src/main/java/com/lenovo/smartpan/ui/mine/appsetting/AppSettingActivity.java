/*
 * Shows the app settings screen and writes the user's choices back into the logged-in session's
 * settings. onCreate loads the session and sets up the views. onResume then refreshes the download
 * switch, the download path label and the Glide cache size each time the screen comes back. Two
 * switches share one listener that saves changes through UserSettingDao, and row taps go through
 * onClick, where four of the entries first require a login. The download path label is refreshed
 * by a self-rescheduling Handler task that waits while a token refresh is pending, and onDestroy
 * drops those pending tasks.
 */
package com.lenovo.smartpan.ui.mine.appsetting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.glide.GlideCatchUtil;
import com.lenovo.smartpan.model.phone.LocalFileManage;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.io.File;

/**
 * describe:应用设置界面
 */

public class AppSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AppSettingActivity";
    private SwitchButton mDownloadSwitcher;
    private SwitchButton mSwitchBackupSBtn;
    private TitleBackLayout mTitleBackLayout;
    private LoginSession mLoginSession;


    private TextView mCacheSizeText;

    private TextView mSavePathTv;
    private boolean isWifiBackup = true;
    /**
     * Main-thread handler that carries the delayed getDownloadPath retries; keeping one instance
     * lets onDestroy cancel all of them in a single call.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_of_app);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
        // The switch shows the inverse of the stored only-Wi-Fi flag, so a stored true leaves it
        // unchecked. This setChecked saves nothing, because the shared listener ignores changes
        // that do not come from a press.
        isWifiBackup = mLoginSession.getUserSettings()
                .getIsBackupAlbumOnlyWifi();
        mSwitchBackupSBtn.setChecked(!isWifiBackup);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the title back button, so leaving this screen always
        // uses the slide-to-right animation.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All three refreshes run on each resume, so values changed on screens opened from here,
        // such as the save path, show up on return.
        setCurrentUserInfo();
        getDownloadPath();
        getCacheSize();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending getDownloadPath retry so no posted task touches this screen's views
        // after it is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initViews() {
        initTitleLayout();
        Button btnLock = (Button) $(R.id.btn_app_setting_lock, this);
        LinearLayout layoutSetSavePath = (LinearLayout) $(R.id.layout_set_download_path, this);
        Button btnLan = (Button) $(R.id.btn_app_setting_lan, this);
        Button btnCleanCash = (Button) $(R.id.btn_app_setting_clean_cash, this);
        Button btnUpdate = (Button) $(R.id.btn_app_setting_update, this);

        mDownloadSwitcher = (SwitchButton) $(R.id.switch_download);
        mDownloadSwitcher.setOnCheckedChangeListener(mListener);

        mSavePathTv = (TextView) $(R.id.download_save_path);
        mCacheSizeText = (TextView) $(R.id.cache_size);

        mSwitchBackupSBtn = (SwitchButton) $(R.id.switch_backup_net);
        mSwitchBackupSBtn.setOnCheckedChangeListener(mListener);
        Button btnDownloadUrl = (Button) $(R.id.btn_app_download_url, this);
        ImageView imDownloadUrl = (ImageView) $(R.id.im_app_download_url, this);
    }

    private void initTitleLayout() {
        mTitleBackLayout = (TitleBackLayout) $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.tool_app_setting);
        mTitleBackLayout.addBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setSavePath hands mRootView to LocalFileManage, so it must point at the title layout
        // before the save path row can be used.
        mRootView = mTitleBackLayout;
        mTitleBackLayout.setContentLayoutVisible(false);
        mTitleBackLayout.setLeftTextVisible(false);
    }

    @Override
    public void onClick(View v) {
        // Save path, LAN, cache cleaning and update require a login and show a toast otherwise;
        // the lock, download-link and share entries open without that check.
        switch (v.getId()) {
            case R.id.btn_app_download_url: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://app-download.example"));
                startActivity(intent);
                break;
            }
            case R.id.btn_app_setting_lock:
                startActivity(new Intent(this, SafeSettingActivity.class));
                break;
            case R.id.layout_set_download_path:
                if (isLogin(true)) {
                    setSavePath();
                }
                break;
            case R.id.btn_app_setting_lan:
                if (isLogin(true)) {
                    startActivity(new Intent(this, LanSettingActivity.class));
                }
                break;
            case R.id.btn_app_setting_clean_cash:
                if (isLogin(true)) {
                    showCleanCashDialog();
                }
                break;

            case R.id.btn_app_setting_update:
                if (isLogin(true)) {
                    startActivity(new Intent(this, AppUpdateActivity.class));
                }
                break;
            case R.id.im_app_download_url:
                startActivity(new Intent(this, ShareAppDownloadActivity.class));
                break;
            default:
                break;
        }
    }

    private void showCleanCashDialog() {
        new LenovoDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.txt_sure_clean_cash)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).onPositive(new LenovoDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                        // Clearing happens only when the label does not read exactly "0 MB";
                        // getCacheSize writes that text when Glide reports no cache, so confirming
                        // then just dismisses. Example: with "12.5 MB" shown, the Glide caches,
                        // hidden download files and log files are removed and the label is set to
                        // "0 MB" without measuring again.
                        if(!mCacheSizeText.getText().equals("0 MB")){
                            GlideCatchUtil.getInstance().clearCacheDiskSelf();
                            GlideCatchUtil.getInstance().clearCacheMemory();
                            mCacheSizeText.setText("0 MB");
                            File downloadPathFile = new File(LoginManage.getInstance().getLoginSession()
                                    .getDownloadPath());
                            // Only regular files directly inside the download folder whose names
                            // start with a dot are deleted; visible files and subfolders stay, and
                            // a null listing is replaced by an empty array.
                            if (downloadPathFile.exists()) {
                                File[] files = downloadPathFile.listFiles();
                                if (files == null || files.length < 1) {
                                    files = new File[0];
                                }
                                for (File file : files) {
                                    String fileName = file.getName();
                                    boolean isFile = file.isFile();
                                    if (fileName.startsWith(".") & isFile) {
                                        new File(file.getAbsolutePath()).delete();
                                    }
                                }
                            }
                            // Every entry in the log directory goes to File.delete, which removes
                            // files and empty subdirectories only, since it does not recurse.
                            File logDir = new File(Constants.LOG_DIR);
                            if (logDir.exists() && logDir.isDirectory()) {
                                File[] logList = logDir.listFiles();
                                for (File f : logList) {
                                    f.delete();
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * 判断是否登陆
     */
    private boolean isLogin(boolean showToastTip) {
        // The login state is read from LoginManage on each call, not from the cached
        // mLoginSession; showToastTip decides whether a refusal is reported to the user.
        if (LoginManage.getInstance().isLogin()) {
            return true;
        }
        if (showToastTip) {
            ToastHelper.showToast(R.string.please_login_lenovo);
        }
        return false;
    }


    private void getCacheSize() {
        String cacheSize = GlideCatchUtil.getInstance().getCacheSize();
        // Only the exact text "0.0 Byte" is rewritten, which keeps the label in the "0 MB" form
        // that the clean-cache confirm handler compares against.
        if (cacheSize.equals("0.0 Byte")){
            cacheSize = "0 MB";
        }
        mCacheSizeText.setText(cacheSize);
    }

    private void setCurrentUserInfo() {
        // When logged out, the download switch keeps its layout state and is not enabled here.
        if (!isLogin(false)) {
            return;
        }
        mDownloadSwitcher.setEnabled(true);
        // The switch is checked when the stored tip-on-non-Wi-Fi flag is off, the same inversion
        // the listener writes.
        boolean isOpen = !mLoginSession.getUserSettings().getIsTipTransferNotWifi();
        mDownloadSwitcher.setChecked(isOpen);
    }

    public void setSavePath() {
        // The label is read again from the session once the path picker finishes, whether or not
        // it reported success.
        LocalFileManage fileManage = new LocalFileManage(this, mRootView, new LocalFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean isSucc, String msg) {
                getDownloadPath();
            }
        });
        fileManage.setDownloadPath();
    }

    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed filters out the setChecked calls made in onCreate and setCurrentUserInfo,
            // so only a user's tap writes settings to UserSettingDao.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.switch_backup_net: {
                    // Stores the inverse of the switch: checking it sets the only-Wi-Fi flag to
                    // false, then the whole settings object is saved.
                    isWifiBackup = isChecked;
                    mLoginSession.getUserSettings()
                            .setIsBackupAlbumOnlyWifi(!isWifiBackup);
                    UserSettingDao.update(mLoginSession.getUserSettings());
                    break;
                }
                case R.id.switch_download: {
                    // Checking the download switch turns the tip flag off, matching what
                    // setCurrentUserInfo reads back on resume.
                    mLoginSession.getUserSettings().setIsTipTransferNotWifi(!isChecked);
                    UserSettingDao.update(mLoginSession.getUserSettings());
                }
                break;
            }


        }
    };

    private void getDownloadPath() {
        // While a token refresh is needed, this retries every 2000 ms on the main looper until the
        // screen is destroyed. The path label changes only once no refresh is needed.
        if (isNeedRefreshToken()) {//刷新token
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDownloadPath();
                }
            }, 2000);
            return;
        }
        // The session is fetched again if it is still null here, before its download path is read.
        if (mLoginSession == null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
        }
        String downPath = mLoginSession.getUserSettings().getDownloadPath();
        mSavePathTv.setText(downPath);
    }

}
