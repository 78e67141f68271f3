/*
 * Stores WechatBackup rows, which queries pick out by uid, device sn and an integer type. Reads
 * return either all rows for a user and device or the first row of one type. insert returns a row
 * count, or -1 on failure, and the other writes report success as a boolean. delete treats type 0
 * as a wildcard covering every type, while clear removes all rows for the user and device. Each
 * method obtains the ORMLite Dao from the DatabaseHelper singleton and prints any SQLException
 * instead of throwing it.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.WechatBackup;
import com.lenovo.smartpan.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WechatBackupDao {
    private static final String TAG = WechatBackupDao.class.getSimpleName();

    /**
     * Returns every row for the user and device in database order; the list is empty if there are
     * none or on a SQLException.
     */
    public static List<WechatBackup> query(long uid, String deviceSN) {
        List<WechatBackup> backups = new ArrayList();
        try {
            Dao<WechatBackup, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackup.class);
            QueryBuilder<WechatBackup, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", deviceSN);
            backups.addAll(builder.query());
            Log.d(TAG, "query all wechat backup info: " + backups.toString());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backups;
    }

    /**
     * Only the first match is returned; if several rows of one type exist for the same user and
     * device, the rest are ignored.
     */
    public static WechatBackup query(long uid, String sn, int type) {
        WechatBackup backup = null;
        try {
            Dao<WechatBackup, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackup.class);
            QueryBuilder<WechatBackup, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("type", Integer.valueOf(type));
            backup = builder.queryForFirst();
            if (backup != null) {
                Log.d(TAG, "query wechat backup info: " + backup.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backup;
    }

    /**
     * Returns how many rows dao.create inserted, or -1 if either SQLException type is caught. A
     * null backup fails at the log call with NullPointerException.
     */
    public static long insert(WechatBackup backup) {
        Log.d(TAG, "Insert wechat backup info: " + backup.toString());
        try {
            Dao<WechatBackup, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackup.class);
            return dao.create(backup);
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            return -1L;
        } catch (SQLException e2) {
            e2.printStackTrace();
            return -1L;
        }
    }

    /**
     * A zero row count from dao.update counts as failure, so updating an object whose id matches
     * no stored row returns false.
     */
    public static boolean update(WechatBackup backup) {
        if (backup == null) {
            return false;
        }
        Log.d(TAG, "Update wechat backup info: " + backup.toString());
        try {
            if (DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackup.class).update(backup) == 0) {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Type 0 drops the type condition. delete(uid, sn, 0) removes all rows for that user and
     * device, just like clear, while delete(uid, sn, 2) removes only the type-2 rows.
     */
    public static boolean delete(long uid, String sn, int type) {
        try {
            Dao<WechatBackup, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackup.class);
            QueryBuilder<WechatBackup, Long> builder = dao.queryBuilder();
            if (type == 0) {
                builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn);
            } else {
                builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("type", Integer.valueOf(type));
            }
            dao.delete(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean clear(long uid, String sn) {
        try {
            Dao<WechatBackup, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackup.class);
            QueryBuilder<WechatBackup, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn);
            // The sort order does not change which rows are removed, because the whole result is
            // deleted in one call.
            builder.orderBy("time", false);
            dao.delete(builder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
