/*
 * Backs up the phone's contacts to the cloud account and shows the local contact count, the cloud
 * contact count and the last backup time. In onStart, a listener is registered on the manager
 * returned by BackupInfoManager.getInstance(). It receives start, step, progress and completion
 * callbacks for both backup and recovery, and updates the start button and status label on the UI
 * thread. The start button and each onStart go through checkBackupPermissions, which either
 * launches a backup or only recounts phone contacts. onResume and each successful completion
 * reload the newest server record through getBackupRecords, which retries by posting itself on a
 * shared Handler that onDestroy clears along with the listener.
 */
package com.lenovo.smartpan.ui.main.backup;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eli.midialog.DialogAction;
import com.eli.midialog.LenovoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.lenovo.smartpan.R;
import com.lenovo.smartpan.constant.HttpErrorNo;
import com.lenovo.smartpan.db.bean.BackupContactsInfo;
import com.lenovo.smartpan.db.dao.BackupContactsDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.backup.comcontacts.BackupRecordsItem;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoException;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoManager;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoStep;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoType;
import com.lenovo.smartpan.model.backup.contacts.OnBackupInfoListener;
import com.lenovo.smartpan.model.oneos.api.contacts.OneOSContactsRecordsAPI;
import com.lenovo.smartpan.ui.BaseActivity;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.SystemUtil;
import com.lenovo.smartpan.utils.Utils;
import com.lenovo.smartpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupContactsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG="BackupContactsActivity";
    /**
     * Both type fields are enum constants compared by identity in the listener, so a callback for
     * any other BackupInfoType falls through every branch and changes nothing.
     */
    private BackupInfoType mBackupContactsType = BackupInfoType.BACKUP_CONTACTS;
    private BackupInfoType mRecoveryContactsType = BackupInfoType.RECOVERY_CONTACTS;
    /**
     * Start button; it is disabled by onStart and onTransferring and re-enabled by onComplete, so
     * this screen cannot launch a second backup or recovery while one reports progress.
     */
    private ImageView mStartLayout;
    /**
     * Null until onStart assigns it; checkBackupPermissions(true) from a click dereferences it,
     * which relies on onStart having run before the user can tap the start button.
     */
    private BackupInfoManager mBackupInfoManager = null;
    private TextView mCloudContactsTv;
    private TextView mPhoneContactsTv;
    private TextView mLastBackupTimeTv;
    /**
     * Created while the activity is constructed on the main thread, so the delayed retries in
     * getBackupRecords run on the main looper; onDestroy removes all of them.
     */
    private final Handler mHandler = new Handler();

    /**
     * Each handler wraps its view changes in runOnUiThread, so views are only touched on the main
     * thread whatever thread the manager calls from.
     */
    private OnBackupInfoListener mListener = new OnBackupInfoListener() {
        @Override
        public void onStart(BackupInfoType type) {
            // The button is locked for both backup and recovery, not just backup.
            if (type == mBackupContactsType || type == mRecoveryContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartLayout.setEnabled(false);
                    }
                });
            }
        }

        @Override
        public void onBackup(final BackupInfoType type, final BackupInfoStep step, final int errCode) {
            // Only backup steps are shown here; EXPORT and UPLOAD each replace the last-backup
            // label with a phase message, which stays until getBackupRecords or a failure dialog
            // follows.
            if (type == mBackupContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (step == BackupInfoStep.EXPORT) {
                            mLastBackupTimeTv.setText(getResources().getString(R.string.exporting));
                            Log.d(TAG, "run: onBackup====================================");
                        } else if (step == BackupInfoStep.UPLOAD) {
                            mLastBackupTimeTv.setText(getResources().getString(R.string.tips_uploading));
                        }
                    }
                });

            }
        }

        @Override
        public void onComplete(final BackupInfoType type, final BackupInfoException error) {
            // Re-enables start, then on success reloads the server record so the cloud count and
            // time reflect the new backup; on failure a dialog chosen by notifyFailedInfo is shown
            // and the label keeps its last progress text.
            if (type == mBackupContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartLayout.setEnabled(true);
                        boolean isSuccess = error == null ? true : false;
                        if (type == BackupInfoType.BACKUP_CONTACTS) {
                            if (isSuccess) {
                                mStartLayout.setEnabled(true);
                               getBackupRecords();
                                Log.d(TAG, "run: onComplete==========================");

                            } else {
                                notifyFailedInfo(type, error);
                            }
                        }
                    }
                });
            } else if (type==mRecoveryContactsType) {
                // Recovery completion follows the same pattern; notifyFailedInfo picks recovery
                // titles and messages for this type.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartLayout.setEnabled(true);
                        boolean isSuccess = error != null ? false :true;
                        if (isSuccess) {
                            getBackupRecords();
                        } else {
                            notifyFailedInfo(type, error);
                        }
                    }
                });
            }
        }

        @Override
        public void onTransferring(final BackupInfoType type, final BackupInfoStep step, final Long total, final Long curr) {
            // Export progress is shown as the is_backup text followed by curr/total, e.g. curr 12
            // and total 50 give the prefix then "12/50"; the button is disabled again on each
            // progress tick.
            if (type == mBackupContactsType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartLayout.setEnabled(false);
                        if (step == BackupInfoStep.EXPORT && type == BackupInfoType.BACKUP_CONTACTS) {
                            String exports=getResources().getString(R.string.is_backup)+ String.valueOf(curr)+"/"+String.valueOf(total);
                            mLastBackupTimeTv.setText(exports);
                            Log.d(TAG, "run: onTransferring=========================");
                        }

                    }
                });

            } else if (type == mRecoveryContactsType) {
                // Recovery progress is shown only during the IMPORT step, with the recovering
                // prefix and the same curr/total form.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartLayout.setEnabled(false);
                        if (step==BackupInfoStep.IMPORT){
                            String recover=getResources().getString(R.string.recovering)+ String.valueOf(curr)+"/"+String.valueOf(total);
                            mLastBackupTimeTv.setText(recover);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_contacts);
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.main_color).init();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in each onStart reattaches the listener when the screen comes back to the
        // foreground; onDestroy detaches it by passing null.
        mBackupInfoManager = BackupInfoManager.getInstance();
        mBackupInfoManager.setOnBackupInfoListener(mListener);
        // With false, a fully granted check only recounts phone contacts and never starts a
        // backup.
        checkBackupPermissions(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both counts refresh each time the screen becomes visible; getPhoneContacts also runs
        // from the permission check in onStart, so the phone count can be queried twice in a row.
        getBackupRecords();
        getPhoneContacts();
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener stops the manager from calling into this destroyed activity;
        // removing all handler messages cancels any pending getBackupRecords retry.
        if (mBackupInfoManager != null) {
            mBackupInfoManager.setOnBackupInfoListener(null);
        }
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }




    private void initViews(){
        TitleBackLayout titleBackLayout=(TitleBackLayout)$(R.id.layout_title);
        titleBackLayout.setTitle(R.string.title_backup_contacts);
        titleBackLayout.setTitleColor(this.getResources().getColor(R.color.white));
        titleBackLayout.setShadowRadius(0);
        titleBackLayout.setBackBtnRes(R.drawable.nav_back_white);
        titleBackLayout.setBackground(R.color.main_color);
        titleBackLayout.setRightTxtColor(R.color.white);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setRightTxt(R.string.backup_contacts_history);
        titleBackLayout.addRightTxtClickListener(this);
        mStartLayout=(ImageView)$(R.id.layout_nav_start,this);
        mPhoneContactsTv=(TextView)$(R.id.phone_contacts_count);
        mCloudContactsTv=(TextView)$(R.id.cloud_contacts_count);
        mLastBackupTimeTv=(TextView)$(R.id.last_backup_time);



    }

    @Override
    public void onClick(View v) {
        // The history text opens ContactsHistoryActivity; the start button runs the permission
        // check with isBackup true, so a granted check begins the backup.
        switch (v.getId()){
            case R.id.tv_title_right:
                Log.d(TAG, "onClick: history");
                Intent intent_history=new Intent(this, ContactsHistoryActivity.class);
                startActivity(intent_history);
                break;
            case R.id.layout_nav_start:
                Log.d(TAG, "onClick: start backup");
                checkBackupPermissions(true);
                break;
        }
    }
    /**
     * On API 23 and later, contacts and phone-state permissions are requested at runtime through
     * Dexter; below that they are granted at install time, so the action runs directly. Once all
     * are granted, isBackup picks the action: true starts a backup via mBackupInfoManager, false
     * only refreshes the phone contact count.
     */
    private void checkBackupPermissions(final boolean isBackup) {
        String[] permissions = new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS,
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "checkBackupPermissions: =============================");
            Dexter.withActivity(BackupContactsActivity.this)
                    .withPermissions(
                            Manifest.permission.READ_CONTACTS,
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // If any one permission is denied, neither action runs; the dialog's
                            // settings button opens the app's system details page so the user can
                            // grant them by hand.
                            if (!report.areAllPermissionsGranted()) {
                                new LenovoDialog.Builder(BackupContactsActivity.this)
                                        .title(R.string.permission_denied)
                                        .content(R.string.permission_denied_backup_contact)
                                        .positive(R.string.settings)
                                        .onPositive(new LenovoDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull LenovoDialog dialog, @NonNull DialogAction which) {
                                                Utils.gotoAppDetailsSettings(BackupContactsActivity.this);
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
                                if (isBackup) {
                                    mBackupInfoManager.startBackupContacts();
                                }else {
                                    getPhoneContacts();
                                }

                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            // Continuing the request without showing a custom rationale lets the
                            // system permission prompt appear again.
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (isBackup) {
                mBackupInfoManager.startBackupContacts();
            }else {
                getPhoneContacts();

            }

        }
    }
    /**
     * Maps a type and error to a dialog title and message; it returns silently when either is
     * null, so a null error never produces a dialog.
     */
    private void notifyFailedInfo(BackupInfoType type, BackupInfoException error) {
        if (error == null || type == null)
            return;
        // These defaults stand for any type and error pair not matched below.
        int title_id = R.string.sync_failed;
        int msg_id = R.string.error_export_contacts;
        // For backup, ERROR_EXPORT and NO_BACKUP have their own messages, while DOWNLOAD_ERROR and
        // every other error share the download message; any type other than BACKUP_CONTACTS falls
        // into the recovery branch.
        if (type == BackupInfoType.BACKUP_CONTACTS) {
            title_id = R.string.sync_failed;
            if (error == BackupInfoException.ERROR_EXPORT) {
                msg_id = R.string.error_export_contacts;
            } else if (error == BackupInfoException.NO_BACKUP) {
                msg_id = R.string.no_contact_to_sync;
            } else if (error == BackupInfoException.DOWNLOAD_ERROR) {
                msg_id = R.string.sync_exception_download;
            } else {
                msg_id = R.string.sync_exception_download;
            }
        } else {
            // For recovery, NO_RECOVERY and DOWNLOAD_ERROR have their own messages and every other
            // error shows the import error.
            title_id = R.string.recover_failed;
            if (error == BackupInfoException.NO_RECOVERY) {
                msg_id = R.string.no_contact_to_recover;
            } else if (error == BackupInfoException.DOWNLOAD_ERROR) {
                msg_id = R.string.recovery_exception_upload;
            } else {
                msg_id = R.string.error_import_contacts;
            }
        }
        // A completion runnable queued through runOnUiThread before onDestroy can still run
        // afterwards; the dialog is skipped then because the activity no longer has a window to
        // show it in.
        if (!isDestroyed()) {
            new LenovoDialog.Builder(BackupContactsActivity.this)
                    .title(title_id)
                    .content(msg_id)
                    .neutral(R.string.confirm)
                    .onNeutral(new LenovoDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(LenovoDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
    /**
     * Counts phone contacts by querying only the _ID column of ContactsContract.Contacts, which
     * returns one row per contact, and shows the row count; e.g. 230 rows display "230". onResume
     * calls it without a permission check, so a missing READ_CONTACTS grant raises a
     * SecurityException that the catch below logs, leaving the label unchanged.
     */
    private void getPhoneContacts() {

        String[] NUMBER_PROJECTION = new String[]{
                ContactsContract.Contacts._ID,
        };

        ContentResolver contentResolver = getContentResolver();
        try {
            Cursor phoneCursor =getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    NUMBER_PROJECTION,
                    null,
                    null,
                    null);
            // A null cursor leaves the previous count on screen.
            if (phoneCursor != null) {
                Log.d(TAG, "getPhoneContacts: phoneCursor size =" + phoneCursor.getCount());

                mPhoneContactsTv.setText(String.valueOf(phoneCursor.getCount()));
                phoneCursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void getBackupFile() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null || loginSession.getUserInfo() == null) {
            return;
        }
        BackupContactsInfo backupHistory = BackupContactsDao.getBackupHistory(loginSession.getUserInfo().getId(), BackupInfoType.BACKUP_CONTACTS);
        if (backupHistory != null) {
            int pnum = backupHistory.getCount();
            long time = backupHistory.getTime();
            String backupTime = FileUtils.fmtTimeByZone(time, "yyyy-MM-dd HH:mm:ss");
            mLastBackupTimeTv.setText(getResources().getString(R.string.txt_backup_last)+backupTime);
            mCloudContactsTv.setText(String.valueOf(pnum));
        }else {
            mLastBackupTimeTv.setText(getResources().getString(R.string.not_sync));
            mCloudContactsTv.setText("0");
        }
    }

    /**
     * Loads the latest server-side backup record and shows its count and time. While the token
     * needs refreshing, it re-checks every 2 seconds on the main looper. There is no retry limit,
     * so it keeps polling until the flag clears or the screen is destroyed.
     */
    private void getBackupRecords() {
        //更新token有效期
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getBackupRecords();
                }
            }, 2000);
        } else {
            // The record request is built on the current login session; the listener below is what
            // writes both cloud labels.
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            OneOSContactsRecordsAPI contactsRecordsAPI=new OneOSContactsRecordsAPI(loginSession);
            contactsRecordsAPI.setOnRequestListener(new OneOSContactsRecordsAPI.OnRequestListener(){

                @Override
                public void onStart(String desc) {

                }

                @Override
                public void onSuccess(String desc, ArrayList<BackupRecordsItem> results) {
                    // For a non-empty list, the first item's count and createTime are shown, the
                    // time formatted by fmtTimeByZone as "yyyy-MM-dd HH:mm:ss". An empty list is
                    // shown as not_sync with a cloud count of 0.
                    if (!results.isEmpty()) {
                        // Show the most recent backup record
                        Integer count = results.get(0).getCount();
                        String date = FileUtils.fmtTimeByZone(results.get(0).getCreateTime(), "yyyy-MM-dd HH:mm:ss");
                        String backupTime = getResources().getString(R.string.txt_backup_last);
                        mLastBackupTimeTv.setText(backupTime+date);
                        mCloudContactsTv.setText(String.valueOf(count));

                    }else {
                        String notbackupTime = getResources().getString(R.string.not_sync);
                        mLastBackupTimeTv.setText(notbackupTime);
                        mCloudContactsTv.setText("0");
                    }
                }

                @Override
                public void onFailure(String desc, int errorNo, String errorMessage) {
                    // Only a not-logged-in error triggers a token refresh and another attempt 2
                    // seconds later; any other failure leaves the labels as they were, which may
                    // still be an exporting or uploading message.
                    if (errorNo == HttpErrorNo.ERR_ONE_NO_LOGIN) {
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getBackupRecords();
                            }
                        }, 2000);
                    }

                }
            });
            // The request carries client "android" and the device MD5 as extra query fields;
            // records is called with 0 and 1, and onSuccess reads only the first entry it gets
            // back.
            Map<String, Object> extra_query = new HashMap<>();
            extra_query.put("client", "android");
            extra_query.put("cli_sn", SystemUtil.getDeviceMd5());
            contactsRecordsAPI.records(0,1,extra_query);

        }
    }
}
