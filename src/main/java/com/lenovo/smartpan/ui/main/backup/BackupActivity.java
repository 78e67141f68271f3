/*
 * Screen where the user turns automatic phone backup on or off for photos, videos, audio and
 * documents, and sets the Wi-Fi and background options. Each time the screen resumes, initData
 * reads the current session's settings into the cached flags and the switches. A switch the user
 * taps saves the new value through a DAO, starts or stops the matching service backup, and shows
 * or hides that type's directory row. Turning a type off also deletes its transfer history.
 * Turning photo backup on also runs makeDir, then setPrefreDir after a delay, then addPrefre,
 * which creates the server backup folder and registers it with the gallery. Tapping a visible
 * directory row asks for storage permission where needed and then opens the directory picker.
 */
package com.lenovo.smartpan.ui.main.backup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.db.dao.BackupSettingDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileInfoAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSMangeGalleryAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.oneos.bean.OneOSFileType;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

/***
 * 手机备份设置
 */
public class BackupActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "BackupActivity";

    /**
     * The session is captured once in onCreate, and every later read and write of settings goes
     * through this object, except deleteBackup, which fetches the session again from LoginManage.
     */
    private LoginSession mLoginSession;
    /**
     * The shared service returned by MyApplication; the switch handler calls its start and stop
     * methods for each media type.
     */
    private OneSpaceService mBackupService;
    private SwitchButton mPhotoBackupSBtn;
    private SwitchButton mVideoBackupSBtn;
    private SwitchButton mAudioBackupSBtn;
    private SwitchButton mDocBackupSBtn;
    private SwitchButton mWifiBackupSBtn;
    private SwitchButton mBackgroundBackupSBtn;
    private RelativeLayout mPhotoBackupDirLayout;
    private RelativeLayout mVideoBackupDirLayout;
    private RelativeLayout mAudioBackupDirLayout;
    private RelativeLayout mDocBackupDirLayout;


    //开关按钮状态
    private boolean isAutoBackupPhoto = false;
    /**
     * These flags cache the last known switch states, so the handler can tell a real change from a
     * repeated one. If initData returns early they keep these defaults: only isWifiBackup starts
     * true.
     */
    private boolean isWifiBackup = true;
    private boolean isAutoBackupVideo = false;
    private boolean isAutoBackupAudio = false;
    private boolean isAutoBackupDoc = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_backup);

        // The session and service are fetched before initViews. The settings themselves are not
        // read until onResume, because initData runs there.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        mBackupService = MyApplication.getService();
        initViews();
    }


    @Override
    protected void onStart() {
        super.onStart();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Settings are reloaded on every resume, so the switches and rows are refreshed when the
        // user comes back from the directory picker or the contacts screen.
        initData();
    }

    private void initViews() {
        TitleBackLayout layoutTopHead = $(R.id.layout_title);
        layoutTopHead.setLeftTextVisible(false);
        layoutTopHead.setOnClickBack(this);
        layoutTopHead.setTitle(R.string.item_tool_phone_backup);
        //switch控件
        mPhotoBackupSBtn = $(R.id.btn_auto_backup_pic);
        mVideoBackupSBtn = $(R.id.btn_auto_backup_video);
        mAudioBackupSBtn = $(R.id.btn_auto_backup_audio);
        mWifiBackupSBtn = $(R.id.btn_wifi_backup);
        mBackgroundBackupSBtn = $(R.id.btn_auto_backup_background);
        mDocBackupSBtn = $(R.id.btn_auto_backup_doc);
        // One shared listener serves all six switches and tells them apart by view id.
        mPhotoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mVideoBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mAudioBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mWifiBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mBackgroundBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        mDocBackupSBtn.setOnCheckedChangeListener(checkedChangeListener);
        //跳转目录
        mPhotoBackupDirLayout = $(R.id.layout_backup_photo, this);
        mVideoBackupDirLayout = $(R.id.layout_backup_video, this);
        mAudioBackupDirLayout = $(R.id.layout_backup_audio, this);
        mDocBackupDirLayout = $(R.id.layout_backup_doc, this);
        // The contacts row is kept only as a local, because nothing later changes its visibility.
        RelativeLayout mContactsBackupDirLayout = $(R.id.layout_backup_contacts, this);

    }

    private void initData() {

        // With no session or either settings object, the switches keep their layout defaults and
        // the flags keep their field defaults.
        if (mLoginSession == null || mLoginSession.getUserSettings() == null || mLoginSession.getBackupSettings() == null)
            return;
        FL.d(TAG, mLoginSession.getUserSettings().toString());
        FL.d(TAG, mLoginSession.getBackupSettings().toString());
        isAutoBackupPhoto = mLoginSession.getBackupSettings().getAutoBackupAlbum();
        mPhotoBackupSBtn.setChecked(isAutoBackupPhoto);
        isWifiBackup = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
        mWifiBackupSBtn.setChecked(!isWifiBackup);//数据库的值与显示的含义相反 ，即当备份开关开启时，数据库标识关闭
        isAutoBackupVideo = mLoginSession.getBackupSettings().getAutoBackupVideo();
        mVideoBackupSBtn.setChecked(isAutoBackupVideo);
        isAutoBackupAudio = mLoginSession.getBackupSettings().getAutoBackupAudio();
        mAudioBackupSBtn.setChecked(isAutoBackupAudio);
        isAutoBackupDoc = mLoginSession.getBackupSettings().getAutoBackupDoc();
        mDocBackupSBtn.setChecked(isAutoBackupDoc);
        // A directory row is visible only while its media type is enabled, so the row always
        // matches the switch just set above.
        if (isAutoBackupVideo)
            updateButtonView(mVideoBackupDirLayout, true);
        else updateButtonView(mVideoBackupDirLayout, false);

        if (isAutoBackupPhoto)
            updateButtonView(mPhotoBackupDirLayout, true);
        else updateButtonView(mPhotoBackupDirLayout, false);

        if (isAutoBackupAudio)
            updateButtonView(mAudioBackupDirLayout, true);
        else updateButtonView(mAudioBackupDirLayout, false);

        if (isAutoBackupDoc)
            updateButtonView(mDocBackupDirLayout, true);
        else updateButtonView(mDocBackupDirLayout, false);

    }

    /**
     * GONE rather than INVISIBLE, so a disabled type's row takes no layout space.
     */
    private void updateButtonView(RelativeLayout mRBtnSelectDir, boolean enable) {
        if (enable) {
            mRBtnSelectDir.setVisibility(View.VISIBLE);
        } else {
            mRBtnSelectDir.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_backup_photo://选择相册备份目录
                FL.d(TAG, "Click backup photo, isAutoBackupPhoto is " + isAutoBackupPhoto);
                // The row is already hidden when the type is off; this check also blocks the
                // picker if a click arrives after the flag was cleared.
                if (!isAutoBackupPhoto) return;
                // The numbers 1 to 4 passed to checkStoragePermission are the backupType codes
                // listed above gotoSelectActivity.
                checkStoragePermission(1);
                break;
            case R.id.layout_backup_video://选择视频备份目录
                FL.d(TAG, "click backup video, isAutoBackupVideo is " + isAutoBackupVideo);
                if (!isAutoBackupVideo) return;
                checkStoragePermission(2);
                break;
            case R.id.layout_backup_audio: //选择音频备份目录
                FL.d(TAG, "click backup audio, isAutoBackupAudio is " + isAutoBackupAudio);
                if (!isAutoBackupAudio) return;
                checkStoragePermission(3);
                break;
            case R.id.layout_backup_contacts://进入联系人备份
                startActivity(new Intent(BackupActivity.this, BackupContactsActivity.class));
                break;
            case R.id.layout_backup_doc://选择文档备份目录
                FL.d(TAG, "click backup doc, isAutoBackupDoc is " + isAutoBackupDoc);
                if (!isAutoBackupDoc) return;
                checkStoragePermission(4);
                break;
        }
    }

    private void checkStoragePermission(final int backupType) {
        // Runtime permissions exist only from Android M (API 23), so older versions go straight to
        // the picker in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(BackupActivity.this)
                    .withPermissions(
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // If either storage permission is missing, the picker is not opened.
                            // Instead a dialog offers the app's system settings page or Cancel,
                            // and both buttons dismiss it.
                            if (!report.areAllPermissionsGranted()) {
                                new LenovoDialog.Builder(BackupActivity.this)
                                        .title(R.string.permission_denied)
                                        .content(R.string.permission_denied_storage)
                                        .positive(R.string.settings)
                                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                                Utils.gotoAppDetailsSettings(BackupActivity.this);
                                                dialog.dismiss();
                                            }
                                        }).negative(R.string.cancel)
                                        .onNegative(new LenovoDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                gotoSelectActivity(backupType);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The request continues without a custom rationale, so the system
                            // prompt still appears for permissions the user declined before.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            gotoSelectActivity(backupType);
        }
    }

    //backupType: 1.photo, 2.video, 3.audio, 4.doc
    private void gotoSelectActivity(int backupType) {
        // The receiving activity reads the backupType extra as 1 photo, 2 video, 3 audio or 4 doc;
        // for example, the video row sends 2.
        FL.d(TAG, "backup type is " + backupType + ", go to select dir activity...");
        Intent intent = new Intent(BackupActivity.this, SelectPhotoDirActivity.class);
        intent.putExtra("backupType", backupType);
        startActivity(intent);
    }


    /**
     * 查找服务器上的备份目录，并通过addPrefre将其加入相册管理
     */
    private void setPrefreDir() {
        // The same server path is used by makeDir to create the folder and here to look it up.
        String path = Constants.PRE_BANCKUP_PHONE;
        OneOSFileInfoAPI api = new OneOSFileInfoAPI(mLoginSession);
        api.setOnListener(new OneOSFileInfoAPI.OnListListener() {
            @Override
            public void onSuccess(String requestId, ArrayList<OneOSFile> OneOSFiles) {
                // Nothing is registered when the lookup returns no entry; failures are ignored as
                // well, so no gallery entry is added in either case.
                if (EmptyUtils.isEmpty(OneOSFiles)) {
                    return;
                }
                // Only the first returned entry is used, since the request asks about the single
                // path added to the list below.
                int fileId = OneOSFiles.get(0).getId();
                // Every slash is stripped from the path to form the gallery name; for example, a
                // path written as "/x/" would become "x".
                addPrefre(fileId, path.replaceAll("/", ""));
            }

            @Override
            public void onFailure(String requestId, int requestCode, String description) {

            }

            @Override
            public void onStart(String requestId) {

            }
        });
        ArrayList<String> list = new ArrayList<>();
        list.add(path);
        // The request is sent only after the listener is attached, so its results reach onSuccess
        // above.
        api.checkPath(true, list);
    }

    /**
     * 在服务器创建一个新的目录，后通过setPrefreDir处理该目录
     */
    private void makeDir() {
        String path = Constants.PRE_BANCKUP_PHONE;
        OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession);
        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            // On success and on failure alike, the lookup runs after 2000 ms. So a folder that
            // already exists, which can make mkdir fail, is still found and registered. The new
            // Handler binds to the Looper of the thread running this callback.
            @Override
            public void onSuccess(String requestId, FileManageAction action, String requestData) {

                // delay, then look up the new dir
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPrefreDir();
                    }
                }, 2000);
            }

            @Override
            public void onFailure(String requestId, FileManageAction action, int requestCode, String description) {
                // continue the same way on failure
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPrefreDir();
                    }
                }, 2000);
            }

            @Override
            public void onStart(String requestId, FileManageAction action) {

            }
        });
        // The backup folder is created under the root "/"; completion is handled by the listener
        // set above.
        api.mkdir("/", path);
    }


    /**
     * 将服务器上的目录以备份类型加入相册管理
     *
     * @param fileId 目录的文件ID
     * @param path   服务器目录路径
     */
    private void addPrefre(int fileId, String path) {
        // Registers one directory id in the gallery with the type label "pic" and the category
        // "backup", using the name built in setPrefreDir.
        OneOSMangeGalleryAPI api = new OneOSMangeGalleryAPI(mLoginSession);
        ArrayList<Integer> dsts = new ArrayList<>();
        dsts.add(fileId);
        api.add(dsts, "pic", path, "backup");
    }

    /**
     * Handles all six switches. Media switches persist only real changes; the Wi-Fi and background
     * switches write their flag on every user tap.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked calls from initData also fire this listener. This check ignores any
            // change not made by a press, so loading settings never writes them back or starts or
            // stops a backup.
            if (!buttonView.isPressed()) {
                return;
            }
            // Same guard as initData: without settings objects there is nothing to update or save.
            if (mLoginSession == null || mLoginSession.getUserSettings() == null || mLoginSession.getBackupSettings() == null) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.btn_auto_backup_pic:
                    // Acting only when the value differs keeps a duplicate event from starting or
                    // stopping the album backup twice.
                    if (isAutoBackupPhoto != isChecked) {
                        isAutoBackupPhoto = isChecked;
                        mLoginSession.getBackupSettings().setAutoBackupAlbum(isAutoBackupPhoto);
                        // The settings object is changed in memory and then saved, so both the
                        // session and the database hold the new value before the service is
                        // started or stopped.
                        BackupSettingDao.update(mLoginSession.getBackupSettings());
                        if (isAutoBackupPhoto) {
                            updateButtonView(mPhotoBackupDirLayout, true);
                            // After starting the album backup, makeDir runs the folder creation,
                            // the delayed lookup and the gallery registration.
                            mBackupService.startBackupAlbum();

                            //创建目录
                            makeDir();
                        } else {
                            updateButtonView(mPhotoBackupDirLayout, false);
                            mBackupService.stopBackupAlbum();
                            // The history rows removed are those for this user id, this device's
                            // serial number and the server's picture type name, so other media
                            // types and devices are untouched.
                            TransferHistoryDao.deleteBackup(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),
                                    LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                    OneOSFileType.getServerTypeName(OneOSFileType.PICTURE));
                        }
                    }
                    break;

                case R.id.btn_wifi_backup:
                    Log.d(TAG, "onCheckedChanged: wifi = " + isChecked);
                    // The stored flag is the inverse of the switch. For example, turning the
                    // switch on stores false for only-Wi-Fi, which matches the inverted read in
                    // initData.
                    isWifiBackup = isChecked;
                    mLoginSession.getUserSettings().setIsBackupAlbumOnlyWifi(!isWifiBackup);
                    UserSettingDao.update(mLoginSession.getUserSettings());

                    break;

                case R.id.btn_auto_backup_video:
                    Log.d(TAG, "onCheckedChanged: video = " + isChecked);
                    // Unlike the photo branch, video starts or stops the service before changing
                    // the row's visibility, and no server folder is created.
                    if (isAutoBackupVideo != isChecked) {
                        isAutoBackupVideo = isChecked;
                        mLoginSession.getBackupSettings().setAutoBackupVideo(isAutoBackupVideo);
                        BackupSettingDao.update(mLoginSession.getBackupSettings());
                        if (isAutoBackupVideo) {
                            mBackupService.startBackupVideo();
                            updateButtonView(mVideoBackupDirLayout, true);
                        } else {
                            mBackupService.stopBackupVideo();
                            updateButtonView(mVideoBackupDirLayout, false);
                            TransferHistoryDao.deleteBackup(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),
                                    LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                    OneOSFileType.getServerTypeName(OneOSFileType.VIDEO));
                        }
                    }
                    break;
                case R.id.btn_auto_backup_audio:
                    Log.d(TAG, "onCheckedChanged: audio = " + isChecked);
                    // Audio follows the video pattern: persist the change, start or stop the
                    // service, toggle the row, and delete AUDIO history when turned off.
                    if (isAutoBackupAudio != isChecked) {
                        isAutoBackupAudio = isChecked;
                        mLoginSession.getBackupSettings().setAutoBackupAudio(isAutoBackupAudio);
                        BackupSettingDao.update(mLoginSession.getBackupSettings());
                        if (isAutoBackupAudio) {
                            mBackupService.startBackupAudio();
                            updateButtonView(mAudioBackupDirLayout, true);
                        } else {
                            mBackupService.stopBackupAudio();
                            updateButtonView(mAudioBackupDirLayout, false);
                            TransferHistoryDao.deleteBackup(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),
                                    LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                    OneOSFileType.getServerTypeName(OneOSFileType.AUDIO));
                        }
                    }
                    break;
                case R.id.btn_auto_backup_background:
                    Log.d(TAG, "onCheckedChanged: wifi = " + isChecked);
                    // The background switch writes its value directly into the same only-Wi-Fi
                    // flag, and the same isWifiBackup field, that the Wi-Fi switch writes
                    // inverted.
                    isWifiBackup = isChecked;
                    mLoginSession.getUserSettings().setIsBackupAlbumOnlyWifi(isWifiBackup);
                    UserSettingDao.update(mLoginSession.getUserSettings());
                    break;
                case R.id.btn_auto_backup_doc:
                    Log.d(TAG, "onCheckedChanged: dco = " + isChecked);
                    // Document backup keeps the same order as video and audio, and clears DOC
                    // history when turned off.
                    if (isAutoBackupDoc != isChecked) {
                        isAutoBackupDoc = isChecked;
                        mLoginSession.getBackupSettings().setAutoBackupDoc(isAutoBackupDoc);
                        BackupSettingDao.update(mLoginSession.getBackupSettings());
                        if (isAutoBackupDoc) {
                            mBackupService.startBackupDoc();
                            updateButtonView(mDocBackupDirLayout, true);
                        } else {
                            mBackupService.stopBackupDoc();
                            updateButtonView(mDocBackupDirLayout, false);

                            // The session is fetched again from LoginManage here rather than read
                            // from mLoginSession, as in the other disable branches.
                            TransferHistoryDao.deleteBackup(LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),
                                    LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                                    OneOSFileType.getServerTypeName(OneOSFileType.DOC));
                        }
                    }
                    break;
            }
        }
    };
}
