/*
 * Reads and writes the BackupSettings row for a user and device through ORMLite, queried by uid
 * and sn. getSettings returns null when nothing is stored. insertDefault writes a row with every
 * flag off, and update writes an entity back, matching its row by id. SQL errors are printed and
 * reported as null or false.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.BackupSettings;
import com.lenovo.smartpan.db.helper.DatabaseHelper;

import java.sql.SQLException;

public class BackupSettingDao {

    private static final String TAG = BackupSettingDao.class.getSimpleName();

    /**
     * 获取备份设置
     */
    public static BackupSettings getSettings(String uid, String sn) {
        BackupSettings backupSetting = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupSettings, String> dao = helper.getDao(BackupSettings.class);
            QueryBuilder builder = dao.queryBuilder();
            // uid is a String here, unlike the long uid used by the other backup tables.
            builder.where().eq("uid", uid).and().eq("sn", sn);
            backupSetting = (BackupSettings) builder.queryForFirst();
            if (backupSetting != null) {
                Log.d(TAG, "getSettings BackupSettings : " + backupSetting.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backupSetting;
    }


    /**
     * 插入默认的备份设置
     */
    public static BackupSettings insertDefault(String uid, String sn) {
        // All six boolean settings start as false.
        BackupSettings backupSettings = new BackupSettings(uid,
                                                           sn,
                                                           false,
                                                           false,
                                                           false,
                                                           false,
                                                           false,
                                                           false);
        try {
            Log.d(TAG, "insertDefault backup setting : " + backupSettings.toString());
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupSettings, String> dao = helper.getDao(BackupSettings.class);
            // This creates the row, or overwrites a row with the same id with these defaults, and
            // returns the new object only when the status is created or updated; otherwise, or on
            // an SQLException, it returns null.
            Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(backupSettings);
            if (createOrUpdateStatus.isCreated() || createOrUpdateStatus.isUpdated()) {
                return backupSettings;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 更新备份设置
     */
    public static boolean update(BackupSettings backupSetting) {
        if (backupSetting == null) {
            return false;
        }
        Log.d(TAG, "update backup setting : " + backupSetting.toString());
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupSettings, String> dao = helper.getDao(BackupSettings.class);
            // The row is matched by the entity's id. The row count is not checked, so true only
            // means that no SQLException was thrown.
            dao.update(backupSetting);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
