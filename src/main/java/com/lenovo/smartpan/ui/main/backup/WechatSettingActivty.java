/*
 * Shows and edits the WeChat backup settings for the logged-in user on the current device.
 * initData loads or creates four WechatBackup rows, keyed by type codes 1 to 4 for pictures,
 * videos, documents and other files, then sets the switches from them. One shared listener writes
 * each user toggle back to the database and tells OneSpaceService to start or stop backups.
 * Turning the master switch on also creates the "/来自：微信备份/" folder on the device, then two seconds
 * later looks it up and adds it to the gallery with a backup tag. The per-type switches are
 * refused while the master switch is off.
 */
package com.lenovo.smartpan.ui.main.backup;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.db.bean.WechatBackup;
import com.lenovo.smartpan.db.dao.BackupSettingDao;
import com.lenovo.smartpan.db.dao.UserSettingDao;
import com.lenovo.smartpan.db.dao.WechatBackupDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileInfoAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSFileManageAPI;
import com.lenovo.smartpan.model.oneos.api.file.OneOSMangeGalleryAPI;
import com.lenovo.smartpan.model.oneos.bean.FileManageAction;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.service.OneSpaceService;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.widget.SwitchButton;
import com.lenovo.smartpan.widget.TitleBackLayout;
import com.lenovo.smartpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The listener changes the in-memory backup rows held here and writes them back with
 * WechatBackupDao.update, so these fields must hold the rows loaded in initData.
 */
public class WechatSettingActivty extends BaseActivity {
    private static final String TAG = WechatSettingActivty.class.getSimpleName();
    private TitleBackLayout mTitleBackLayout;
    private OneSpaceService mService;
    private LoginSession mLoginSession;
    private SwitchButton mAutoBackupSwitch;
    private SwitchButton mBackupPicSwitch;
    private SwitchButton mBackupVideoSwitch;
    private SwitchButton mBackupDocSwitch;
    private SwitchButton mBackupOtherSwitch;
    private SwitchButton mBackupWifiSwitch;
    private LinearLayout mSelectLayout;
    private WechatBackup mPicBackupInfo;
    private WechatBackup mVideoBackupInfo;
    private WechatBackup mDocBackupInfo;
    private WechatBackup mOtherBackupInfo;

    /**
     * initData replaces this default with the user's only-Wi-Fi setting; after a user toggle it
     * holds the switch state instead.
     */
    private boolean isWifiBackup = true;
    private List<WechatBackup> backupLists = new ArrayList<>();
    /**
     * Mirrors the master switch; the four type cases read it to decide whether a toggle is
     * allowed.
     */
    private boolean isAutoBackup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_wechat_setting);
        // The service is fetched once here, and the listener calls it on every start or stop, so
        // it is expected to be non-null.
        mService = MyApplication.getService();
        initViews();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    /**
     * Looks up the views and registers one shared listener on all six switches. This must run
     * before initData, which calls setChecked on these switches; the listener ignores those calls
     * because the buttons are not pressed.
     */
    private void initViews() {
        mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setTitle(R.string.wechat_backup_setting);
        mTitleBackLayout.setOnClickBack(this);

        // The selection panel starts hidden; initData shows it only if auto backup is already on.
        mSelectLayout = $(R.id.layout_select_backup, View.GONE);
        mAutoBackupSwitch = $(R.id.switch_auto_backup);
        mAutoBackupSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mBackupPicSwitch = $(R.id.switch_backup_pic);
        mBackupPicSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mBackupVideoSwitch = $(R.id.switch_backup_video);
        mBackupVideoSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mBackupDocSwitch = $(R.id.switch_backup_doc);
        mBackupDocSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mBackupOtherSwitch = $(R.id.switch_backup_other);
        mBackupOtherSwitch.setOnCheckedChangeListener(checkedChangeListener);

        mBackupWifiSwitch = $(R.id.switch_backup_net);
        mBackupWifiSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * For each type code, a stored row is looked up by user id, device serial and code; if none
     * exists, a default row is built, inserted and read back. On the first visit this can mean
     * four inserts, and none on later visits. Requires a login session that holds user info,
     * device info, user settings and backup settings.
     */
    private void initData() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        long uid = mLoginSession.getUserInfo().getUid();
        String sn = mLoginSession.getDeviceInfo().getSn();
        mPicBackupInfo = WechatBackupDao.query(uid, sn, 1);
        if (mPicBackupInfo == null){
            // New rows start with open set to false, which getOpen reads later, a time of 0 and
            // the default WeChat download path.
            mPicBackupInfo = new WechatBackup(
                    uid, sn,
                    Constants.WECHATPATH_DOWNLOAD, 1, 2, 0L, false);
            long id = WechatBackupDao.insert(mPicBackupInfo);
            Log.d(TAG, "initData: mPicBackupInfo id is "+id);
            // A positive id means the insert stored a row, so the row is read back to get the
            // saved copy; on failure the unsaved object is kept and still drives the switch.
            if (id > 0){
             mPicBackupInfo = WechatBackupDao.query(uid, sn, 1);
            }else{
                Log.d(TAG, "wechat addBackupFile: failed id is "+id);
            }
        }
        Log.d(TAG, "initData mPicBackupInfo : "+mPicBackupInfo.toString());
        // Same load-or-create steps for code 2 (video); codes 3 and 4 below cover documents and
        // other files.
        mVideoBackupInfo = WechatBackupDao.query(uid, sn, 2);
        if (mVideoBackupInfo == null){
            mVideoBackupInfo = new WechatBackup(
                    uid, sn,
                    Constants.WECHATPATH_DOWNLOAD, 2, 2, 0L, false);
            long id = WechatBackupDao.insert(mVideoBackupInfo);
            Log.d(TAG, "initData: mVideoBackupInfo id is "+id);
            if (id > 0){
             mVideoBackupInfo = WechatBackupDao.query(uid, sn, 2);
            }else{
                Log.d(TAG, "wechat addBackupFile: failed id is "+id);
            }
        }
        mDocBackupInfo = WechatBackupDao.query(uid, sn, 3);
        if (mDocBackupInfo == null){
            mDocBackupInfo = new WechatBackup(
                    uid, sn,
                    Constants.WECHATPATH_DOWNLOAD, 3, 2, 0L, false);
            long id = WechatBackupDao.insert(mDocBackupInfo);
            Log.d(TAG, "initData: mDocBackupInfo id is "+id);
            if (id > 0){
             mDocBackupInfo = WechatBackupDao.query(uid, sn, 3);
            }else{
                Log.d(TAG, "wechat addBackupFile: failed id is "+id);
            }
        }
        mOtherBackupInfo = WechatBackupDao.query(uid, sn, 4);
        if (mOtherBackupInfo == null){
            mOtherBackupInfo = new WechatBackup(
                    uid, sn,
                    Constants.WECHATPATH_DOWNLOAD, 4, 2, 0L, false);
            long id = WechatBackupDao.insert(mOtherBackupInfo);
            Log.d(TAG, "initData: mOtherBackupInfo id is "+id);
            if (id > 0){
             mOtherBackupInfo = WechatBackupDao.query(uid, sn, 4);
            }else{
                Log.d(TAG, "wechat addBackupFile: failed id is "+id);
            }
        }
        // The network switch is the inverse of the stored flag: only-Wi-Fi true leaves the switch
        // unchecked, and false checks it.
        isWifiBackup = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
        mBackupWifiSwitch.setChecked(!isWifiBackup);
        isAutoBackup = mLoginSession.getBackupSettings().getAutoBackupWechat();
        mAutoBackupSwitch.setChecked(isAutoBackup);

        // Panel visibility follows the master flag, the same rule the listener applies.
        mSelectLayout.setVisibility(isAutoBackup ? View.VISIBLE : View.GONE);
        // The listener's isPressed guard stops these setChecked calls from writing to the database
        // or calling the service.
        mBackupPicSwitch.setChecked(mPicBackupInfo.getOpen());
        mBackupVideoSwitch.setChecked(mVideoBackupInfo.getOpen());
        mBackupDocSwitch.setChecked(mDocBackupInfo.getOpen());
        mBackupOtherSwitch.setChecked(mOtherBackupInfo.getOpen());
    }

    /**
     * Sets all four type switches to one value on the UI thread; going through runOnUiThread lets
     * a background callback call it.
     */
    private void initSwitch(final boolean open){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBackupPicSwitch.setChecked(open);
                mBackupVideoSwitch.setChecked(open);
                mBackupDocSwitch.setChecked(open);
                mBackupOtherSwitch.setChecked(open);
            }
        });


    }
    /**
     * Shared by every switch and dispatches on the view id. Each branch saves the new state before
     * calling the service, so the stored setting changes whatever the service does with the call.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only react to changes made by the user, not to programmatic setChecked calls
            if (!buttonView.isPressed()) {
                return;
            }

            switch (buttonView.getId()) {
                // Master switch: stores the flag in backup settings, shows or hides the type
                // panel, and starts or stops all WeChat backup; turning it on also starts folder
                // creation.
                case R.id.switch_auto_backup:
                    isAutoBackup = isChecked;
                    mSelectLayout.setVisibility(isAutoBackup ? View.VISIBLE : View.GONE);
                    mLoginSession.getBackupSettings().setAutoBackupWechat(isChecked);
                    BackupSettingDao.update(mLoginSession.getBackupSettings());
                    if(isChecked)
                    {
                        mService.startBackupWechat();
                        makeDir();

                    }else{
                        mService.stopBackupWechat();
                    }

                    break;

                case R.id.switch_backup_pic:
                    // Type toggles are refused while master backup is off: the switch is set back
                    // to its old state and a toast asks the user to turn on WeChat backup first.
                    if (!isAutoBackup){
                        mBackupPicSwitch.setChecked(!isChecked);
                        ToastHelper.showToast("请先开启微信备份");
                        return ;
                    }
                    mPicBackupInfo.setOpen(isChecked);
                    // Turning a type off resets its stored time to 0, so that row's time starts
                    // from zero when the type is turned on again.
                    if (!isChecked){
                        mPicBackupInfo.setTime(0L);
                    }
                    WechatBackupDao.update(mPicBackupInfo);
                    // Turning on adds the picture type to the running service; turning off stops
                    // only that type and leaves the others running.
                    if(isChecked)
                    {
                        mService.addBackupWechatType(LocalFileType.PICTURE);
                    }else{
                        mService.stopBackupWechat(LocalFileType.PICTURE);
                    }
                    break;
                // Same check, save, then start or stop steps as the picture case, for the video
                // row and LocalFileType.VIDEO.
                case R.id.switch_backup_video:
                    if (!isAutoBackup){
                        mBackupVideoSwitch.setChecked(!isChecked);
                        ToastHelper.showToast("请先开启微信备份");
                        return ;
                    }
                    mVideoBackupInfo.setOpen(isChecked);
                    if (!isChecked){
                        mVideoBackupInfo.setTime(0L);
                    }
                    WechatBackupDao.update(mVideoBackupInfo);
                    if(isChecked)
                    {
                        mService.addBackupWechatType(LocalFileType.VIDEO);
                    }else{
                        mService.stopBackupWechat(LocalFileType.VIDEO);
                    }
                    break;
                // Same steps for the document row and LocalFileType.DOC.
                case R.id.switch_backup_doc:
                    if (!isAutoBackup){
                        mBackupDocSwitch.setChecked(!isChecked);
                        ToastHelper.showToast("请先开启微信备份");
                        return ;
                    }
                    mDocBackupInfo.setOpen(isChecked);
                    if (!isChecked){
                        mDocBackupInfo.setTime(0L);
                    }
                    WechatBackupDao.update(mDocBackupInfo);
                    if(isChecked)
                    {
                        mService.addBackupWechatType(LocalFileType.DOC);
                    }else{
                        mService.stopBackupWechat(LocalFileType.DOC);
                    }
                    break;
                // Same steps for the other-files row and LocalFileType.OTHER.
                case R.id.switch_backup_other:
                    if (!isAutoBackup){
                        mBackupOtherSwitch.setChecked(!isChecked);
                        ToastHelper.showToast("请先开启微信备份");
                        return ;
                    }
                    mOtherBackupInfo.setOpen(isChecked);
                    if (!isChecked){
                        mOtherBackupInfo.setTime(0L);
                    }
                    WechatBackupDao.update(mOtherBackupInfo);
                    if(isChecked)
                    {
                        mService.addBackupWechatType(LocalFileType.OTHER);
                    }else{
                        mService.stopBackupWechat(LocalFileType.OTHER);
                    }
                    break;
                // This switch does not depend on the master switch. It stores the inverse of the
                // switch: checked saves only-Wi-Fi false and unchecked saves true, matching how
                // initData set it.
                case R.id.switch_backup_net:
                    isWifiBackup = isChecked;
                    mLoginSession.getUserSettings().setIsBackupAlbumOnlyWifi(!isWifiBackup);
                    UserSettingDao.update(mLoginSession.getUserSettings());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks for the backup folder on the device; on success it takes the id of the first returned
     * entry and registers it with the gallery. Failure is ignored and nothing retries it.
     */
    private void setPrefreDir() {
        OneOSFileInfoAPI oneOSFileInfoAPI = new OneOSFileInfoAPI(mLoginSession);
        oneOSFileInfoAPI.setOnListener(new OneOSFileInfoAPI.OnListListener() {

            @Override
            public void onStart(String pathTag) {

            }

            @Override
            public void onSuccess(String pathTag, ArrayList<OneOSFile> fileList) {
                if (!EmptyUtils.isEmpty(fileList)) {
                    int fileId = fileList.get(0).getId();

                    // replaceAll strips the slashes, so the tag is "来自：微信备份", the folder name
                    // without separators.
                    addPrefre(fileId, "/来自：微信备份/".replaceAll("/", ""));
                }
            }

            @Override
            public void onFailure(String pathTag, int error, String msg) {
            }
        });

        // checkPath gets a one-entry list; the listener sees a non-empty fileList only if that
        // path resolved.
        ArrayList<String> filePathList = new ArrayList<>();
        filePathList.add("/来自：微信备份/");
        oneOSFileInfoAPI.checkPath(true, filePathList);
    }

    /**
     * Creates the backup folder under the root. Success and failure are handled the same way,
     * because the folder may already exist from an earlier run; in both cases the gallery step
     * runs two seconds later.
     */
    private void makeDir() {
        OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession);
        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String srcPath, FileManageAction action) {

            }

            @Override
            public void onSuccess(String key, FileManageAction action, String srcPath) {
                // new Handler() binds to the Looper of the thread running this callback, and
                // postDelayed waits 2000 ms before the path lookup.
                Handler handler  = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setPrefreDir();
                    }
                };
                handler.postDelayed(runnable, 2*1000);
            }

            @Override
            public void onFailure(String key, FileManageAction action, int error, String msg) {
                // Same delayed lookup as on success, so a folder that already exists still gets
                // registered.
                Handler handler  = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        setPrefreDir();
                    }
                };
                handler.postDelayed(runnable, 2*1000);
            }
        });
        api.mkdir("/", "/来自：微信备份/");
    }
    /**
     * Sends a one-id list to the gallery API with the "pic" and "backup" arguments and the given
     * tag; no listener is set, so the result is never observed here.
     */
    private void addPrefre(int prefreId, String tag) {
        OneOSMangeGalleryAPI api = new OneOSMangeGalleryAPI(mLoginSession);
        ArrayList<Integer> idList = new ArrayList<>();
        idList.add(prefreId);
        api.add(idList, "pic", tag, "backup");
    }

}
