/*
 * Runs contact backup and recovery as jobs, and the volatile isRunning flag allows only one at a
 * time. A start method first calls begin on the caller's thread and then runs the job on a new
 * thread. That thread always ends in end, which clears the flag and reports the result, where null
 * means success. Callbacks to the single shared listener come from the worker thread, except the
 * BUSY reply, which comes from the thread that tried to start. Progress is reported twice: as
 * counts through onTransferring and as a percentage per step through onBackup.
 */
package com.lenovo.smartpan.model.backup.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.dao.BackupContactsDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.backup.comcontacts.ContactExport;
import com.lenovo.smartpan.model.backup.comcontacts.ContactImport;
import com.lenovo.smartpan.model.backup.comcontacts.ContactsBean;
import com.lenovo.smartpan.model.oneos.api.contacts.OneOSContactsListAPI;
import com.lenovo.smartpan.model.oneos.api.contacts.OneOSStartContactAPI;
import com.lenovo.smartpan.model.oneos.api.contacts.OneOSUploadContactAPI;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Backs the phone's contacts up to the device and recovers them, one job at a time, on a background
 * thread. Backup: export every contact (ContactExport), open a backup on the device ("request"),
 * push the contacts in batches ("push"). Recovery: list the contacts of a backup page by page
 * ("list"), then write each into the phone (ContactImport, which skips contacts already there).
 * Each job's count and time are saved (BackupContactsDao) and reported to the listener.
 */
public class BackupInfoManager {
    private static final String TAG = BackupInfoManager.class.getSimpleName();
    /** Contacts sent in one "push". */
    private static final int PUSH_BATCH = 200;
    /** How long to wait for the device to open a backup. */
    private static final long REQUEST_TIMEOUT_SECONDS = 60;

    /**
     * Created lazily under the class lock by getInstance and kept for the life of the process.
     */
    private static BackupInfoManager INSTANCE;

    /**
     * Each notify method copies this into a local before the null check, so a listener cleared at
     * the same moment on another thread cannot cause a NullPointerException between the check and
     * the call.
     */
    private volatile OnBackupInfoListener mListener;
    /**
     * Written only under the instance lock; it is volatile so isRunning() can read it without the
     * lock.
     */
    private volatile boolean isRunning = false;

    public static synchronized BackupInfoManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BackupInfoManager();
        }
        return INSTANCE;
    }

    private BackupInfoManager() {
    }

    /**
     * Replacing the listener during a job sends the rest of that job's callbacks to the new
     * listener.
     */
    public void setOnBackupInfoListener(OnBackupInfoListener listener) {
        this.mListener = listener;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Starts backing the phone's contacts up to the device.
     */
    public void startBackupContacts() {
        // When begin refuses, the listener has already received BUSY, so nothing else needs to
        // happen.
        if (!begin(BackupInfoType.BACKUP_CONTACTS)) {
            return;
        }
        new Thread("BackupContacts") {
            @Override
            public void run() {
                BackupInfoException result;
                try {
                    // Any unchecked exception thrown during the backup is reported as
                    // DOWNLOAD_ERROR.
                    result = backupContacts();
                } catch (RuntimeException e) {
                    LogUtils.p(LogLevel.ERROR, TAG, "Backup contacts failed: " + e);
                    result = BackupInfoException.DOWNLOAD_ERROR;
                }
                // Reached after a normal return and after a caught RuntimeException, so the
                // running flag is cleared in both cases.
                end(BackupInfoType.BACKUP_CONTACTS, result);
            }
        }.start();
    }

    /**
     * Starts recovering the contacts of the device backup id into the phone.
     */
    public void startRecoverContacts(final int id) {
        if (!begin(BackupInfoType.RECOVERY_CONTACTS)) {
            return;
        }
        new Thread("RecoverContacts") {
            @Override
            public void run() {
                BackupInfoException result;
                try {
                    result = recoverContacts(id);
                } catch (RuntimeException e) {
                    LogUtils.p(LogLevel.ERROR, TAG, "Recover contacts failed: " + e);
                    // An unchecked exception during recovery is reported as ERROR_IMPORT.
                    result = BackupInfoException.ERROR_IMPORT;
                }
                end(BackupInfoType.RECOVERY_CONTACTS, result);
            }
        }.start();
    }

    /**
     * Being synchronized makes the check and the set one step, so two starts racing each other
     * cannot both get true.
     */
    private synchronized boolean begin(BackupInfoType type) {
        if (isRunning) {
            OnBackupInfoListener listener = mListener;
            if (listener != null) {
                listener.onComplete(type, BackupInfoException.BUSY);
            }
            return false;
        }
        isRunning = true;
        return true;
    }

    /**
     * The flag is cleared before onComplete runs, so the listener can start the next job from
     * inside onComplete.
     */
    private void end(BackupInfoType type, BackupInfoException result) {
        synchronized (this) {
            isRunning = false;
        }
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            listener.onComplete(type, result);
        }
    }

    /**
     * Returns null on success, or the first error, which stops the job.
     */
    private BackupInfoException backupContacts() {
        final BackupInfoType type = BackupInfoType.BACKUP_CONTACTS;
        notifyStart(type);
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return BackupInfoException.DOWNLOAD_ERROR;
        }

        // Export
        notifyBackup(type, BackupInfoStep.EXPORT, 0);
        // Null means the contacts could not be read (ERROR_EXPORT), while an empty list means
        // there is nothing to send (NO_BACKUP).
        ArrayList<ContactsBean> contacts = exportContacts(type);
        if (contacts == null) {
            return BackupInfoException.ERROR_EXPORT;
        }
        if (contacts.isEmpty()) {
            return BackupInfoException.NO_BACKUP;
        }

        // Upload
        notifyBackup(type, BackupInfoStep.UPLOAD, 0);
        // Blocks this worker thread for up to REQUEST_TIMEOUT_SECONDS.
        int id = requestBackupId(session);
        if (id < 0) {
            return BackupInfoException.DOWNLOAD_ERROR;
        }
        OneOSUploadContactAPI uploadAPI = new OneOSUploadContactAPI(session);
        // Greater than zero here because of the isEmpty check, so the percentage division cannot
        // divide by zero. It is a long, so sent * 100 cannot overflow.
        long total = contacts.size();
        long createTime = 0;
        // With 450 contacts the batches are 0–199, 200–399 and 400–449, and the progress goes 44,
        // 88, 100.
        for (int start = 0; start < contacts.size(); start += PUSH_BATCH) {
            // subList is a view of contacts; it is copied into a new ArrayList before being handed
            // to pushSync.
            List<ContactsBean> batch = contacts.subList(start, Math.min(start + PUSH_BATCH, contacts.size()));
            createTime = uploadAPI.pushSync(id, new ArrayList<>(batch));
            // A create time of 0 marks a failed push, and the whole job stops there.
            if (createTime == 0) {
                LogUtils.p(LogLevel.ERROR, TAG, "Push contacts failed at " + start);
                return BackupInfoException.DOWNLOAD_ERROR;
            }
            long sent = start + batch.size();
            notifyTransferring(type, BackupInfoStep.UPLOAD, total, sent);
            notifyBackup(type, BackupInfoStep.UPLOAD, (int) (sent * 100 / total));
        }
        // Saved only after every batch has been pushed, so a failure partway saves no record.
        saveRecord(session, type, contacts.size());
        return null;
    }

    /**
     * Every contact of the phone; null when the contacts can't be read.
     */
    private ArrayList<ContactsBean> exportContacts(BackupInfoType type) {
        Context context = MyApplication.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only the contact ids are read here; ContactExport reads each contact's details
            // afterwards.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Read contacts failed: " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        ContactExport export = new ContactExport();
        long total = ids.size();
        long current = 0;
        try {
            for (String contactId : ids) {
                // For each id the details are read first and then added, and these two calls
                // happen in that order once per contact.
                export.getContactInfoFromPhone(contactId, resolver);
                export.addContactList();
                current++;
                notifyTransferring(type, BackupInfoStep.EXPORT, total, current);
            }
        } catch (RuntimeException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Export contact failed: " + e);
            return null;
        }
        return new ArrayList<>(export.getBackupList());
    }

    /**
     * Opens a backup on the device; its id, or -1.
     */
    private int requestBackupId(LoginSession session) {
        // The device request answers through callbacks, and the latch turns that into a blocking
        // call. The one-element array lets the anonymous listener set the result, since locals it
        // captures must be effectively final.
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] result = {-1};
        OneOSStartContactAPI api = new OneOSStartContactAPI(session);
        api.setOnRequestListener(new OneOSStartContactAPI.OnRequestListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, int cmdId) {
                result[0] = cmdId;
                latch.countDown();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                LogUtils.p(LogLevel.ERROR, TAG, "Open backup failed: " + errorNo + " " + strMsg);
                // Leaves result at -1, so a failure and a timeout look the same to the caller.
                latch.countDown();
            }
        });
        api.request();
        try {
            // After a timeout a late onSuccess still writes to result, but nothing reads it any
            // more.
            if (!latch.await(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LogUtils.p(LogLevel.ERROR, TAG, "Open backup timed out");
                return -1;
            }
        } catch (InterruptedException e) {
            return -1;
        }
        return result[0];
    }

    private BackupInfoException recoverContacts(int id) {
        final BackupInfoType type = BackupInfoType.RECOVERY_CONTACTS;
        notifyStart(type);
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return BackupInfoException.DOWNLOAD_ERROR;
        }

        // Download
        notifyBackup(type, BackupInfoStep.DOWNLOAD, 0);
        final ArrayList<ContactsBean> contacts = new ArrayList<>();
        // One-element arrays so the callbacks can write them. The loop reads them right after each
        // list call returns.
        final int[] pages = {0};
        final boolean[] failed = {false};
        OneOSContactsListAPI listAPI = new OneOSContactsListAPI(session);
        listAPI.setOnRequestListener(new OneOSContactsListAPI.OnRequestListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, int total, int pageCount, int page, ArrayList<ContactsBean> beans) {
                pages[0] = pageCount;
                if (beans != null) {
                    contacts.addAll(beans);
                }
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                LogUtils.p(LogLevel.ERROR, TAG, "List contacts failed: " + errorNo + " " + strMsg);
                failed[0] = true;
            }
        });
        // Runs at least once starting at page 0, and keeps going while page is below the page
        // count from the last success. A count of 3 requests pages 0, 1 and 2. A count of 0 stops
        // after the first page.
        int page = 0;
        do {
            int before = contacts.size();
            // Once any page fails, failed stays true, and the whole recovery returns
            // DOWNLOAD_ERROR without importing anything.
            if (!listAPI.list(page, id) || failed[0]) {
                return BackupInfoException.DOWNLOAD_ERROR;
            }
            page++;
            // A page that adds no contacts ends the loop, so a wrong page count cannot make it
            // request pages forever.
            if (contacts.size() == before) {
                break;
            }
        } while (page < pages[0]);
        if (contacts.isEmpty()) {
            return BackupInfoException.NO_RECOVERY;
        }

        // Import
        notifyBackup(type, BackupInfoStep.IMPORT, 0);
        Context context = MyApplication.getAppContext();
        ContactImport contactImport = new ContactImport();
        // Never zero here, because the empty case returned NO_RECOVERY above.
        long total = contacts.size();
        long current = 0;
        for (ContactsBean bean : contacts) {
            try {
                // Stops at the first contact that fails; contacts already written to the phone
                // stay there.
                contactImport.addContact(context, bean);
            } catch (RuntimeException e) {
                LogUtils.p(LogLevel.ERROR, TAG, "Import contact failed: " + e);
                return BackupInfoException.ERROR_IMPORT;
            }
            current++;
            notifyTransferring(type, BackupInfoStep.IMPORT, total, current);
            notifyBackup(type, BackupInfoStep.IMPORT, (int) (current * 100 / total));
        }
        // Counts every contact that was downloaded, including any that ContactImport skipped.
        saveRecord(session, type, contacts.size());
        return null;
    }

    private void saveRecord(LoginSession session, BackupInfoType type, int count) {
        // No record is saved when the session has no user id. Records are kept per user id and job
        // type, with the finish time in milliseconds.
        if (session.getUserInfo() == null || session.getUserInfo().getId() == null) {
            return;
        }
        BackupContactsDao.update(session.getUserInfo().getId(), type, count, System.currentTimeMillis());
    }

    private void notifyStart(BackupInfoType type) {
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            listener.onStart(type);
        }
    }

    private void notifyBackup(BackupInfoType type, BackupInfoStep step, int progress) {
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            listener.onBackup(type, step, progress);
        }
    }

    private void notifyTransferring(BackupInfoType type, BackupInfoStep step, long total, long current) {
        OnBackupInfoListener listener = mListener;
        if (listener != null) {
            listener.onTransferring(type, step, total, current);
        }
    }
}
