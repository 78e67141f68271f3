/*
 * Records a count and a time for each user id and each kind of operation (contacts or SMS, backup
 * or recovery) in the BackupContactsInfo table, through ORMLite. getBackupType turns the
 * BackupInfoType enum into the integer stored in the "type" column. Both public methods filter on
 * that integer together with uid, so a reader and a writer find the same row only when they pass
 * an enum value that maps to the same code. update works as an upsert, and SQL errors are printed
 * and returned as a null or false result instead of being thrown.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.BackupContactsInfo;
import com.lenovo.smartpan.db.helper.DatabaseHelper;
import com.lenovo.smartpan.model.backup.contacts.BackupInfoType;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.sql.SQLException;
import java.util.List;

public class BackupContactsDao {

    private static final String TAG = BackupContactsDao.class.getSimpleName();

    /**
     * These integer codes are written to the "type" column, so changing one leaves rows already
     * stored under the old value unreachable.
     */
    private static final int TYPE_BACKUP_CONTACTS = 1;
    private static final int TYPE_RECOVERY_CONTACTS = 2;
    private static final int TYPE_BACKUP_SMS = 3;
    private static final int TYPE_RECOVERY_SMS = 4;

    /**
     * Any enum value not matched by the first three checks falls to the last branch and maps to
     * TYPE_RECOVERY_SMS; for example, BACKUP_SMS gives 3 and RECOVERY_SMS gives 4.
     */
    private static int getBackupType(BackupInfoType infoType) {
        if (infoType == BackupInfoType.BACKUP_CONTACTS) {
            return TYPE_BACKUP_CONTACTS;
        } else if (infoType == BackupInfoType.RECOVERY_CONTACTS) {
            return TYPE_RECOVERY_CONTACTS;
        } else if (infoType == BackupInfoType.BACKUP_SMS) {
            return TYPE_BACKUP_SMS;
        } else {
            return TYPE_RECOVERY_SMS;
        }
    }

    /**
     * 根据类型获取指定的备份记录
     */
    public static BackupContactsInfo getBackupHistory(long uid, BackupInfoType type) {
        BackupContactsInfo contactsInfo = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupContactsInfo, Integer> dao = helper.getDao(BackupContactsInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            builder.where().eq("uid", uid).and()
                    .eq("type", getBackupType(type));
            // queryForFirst gives null when no row matches, and null is also the result after an
            // SQLException.
            contactsInfo = (BackupContactsInfo) builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contactsInfo;
    }

    /**
     * 更新记录
     */
    public static boolean update(long uid, BackupInfoType type, int count, long time) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupContactsInfo, Integer> dao = helper.getDao(BackupContactsInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            builder.where().eq("uid", uid).and()
                    .eq("type", getBackupType(type));
            // The first row found for this uid and type is updated, or a new row is created when
            // none exists, so repeated calls for the same pair do not add rows.
            List<BackupContactsInfo> list = builder.query();
            if (!EmptyUtils.isEmpty(list)) {
                BackupContactsInfo contactsInfo = list.get(0);
                contactsInfo.setCount(count);
                contactsInfo.setTime(time);
                dao.update(contactsInfo);
            } else {
                BackupContactsInfo cInfo = new BackupContactsInfo(null,
                                                                  uid,
                                                                  getBackupType(type),
                                                                  count,
                                                                  time);
                Log.d(TAG, "update backup info : " + cInfo.toString());
                dao.create(cInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
