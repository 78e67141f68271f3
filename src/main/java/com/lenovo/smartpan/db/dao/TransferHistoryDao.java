/*
 * Static helpers that read and change TransferHistory rows through an ORMLite Dao, fetched from
 * the DatabaseHelper singleton on every call. Rows are scoped by uid and sn. The three all
 * overloads leave out rows flagged isBackup, the two query overloads do not filter on it, and
 * deleteBackup works only on rows with isBackup true. Reads return a new list sorted newest first
 * by time, and fall back to an empty list when a SQLException occurs. Writes print the exception
 * and report success as a boolean. isDownload and getTransferType map between the direction flag
 * and the integer stored in the type column.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.helper.DatabaseHelper;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransferHistoryDao {
    private final static String TAG = TransferHistoryDao.class.getSimpleName();

    /**
     * Only type 1 counts as a download; 2 and every other value, including 0, yield false.
     */
    public static boolean isDownload(int type) {
        if (type == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inverse of isDownload for the two known values: true maps to 1 and false to 2, so
     * isDownload(getTransferType(x)) returns x.
     */
    public static int getTransferType(boolean downLoad) {
        if (downLoad) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Returns every non-backup transfer of this user and device, whatever its type or completion
     * state. On a SQLException the list is still empty, because addAll runs only after the query
     * returns.
     */
    public static List<TransferHistory> all(long uid, String sn) {
        List<TransferHistory> dataSet = new ArrayList();
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            // The isBackup false condition keeps backup records, which deleteBackup handles, out
            // of transfer listings.
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("isBackup", Boolean.valueOf(false));
            // Passing false sorts descending, so the row with the most recent time comes first.
            builder.orderBy("time", false);
            dataSet.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Same as the two-argument form, but narrowed to one type and to completed rows only; for
     * example, type 1 lists finished downloads.
     */
    public static List<TransferHistory> all(long uid, String sn, int type) {
        List<TransferHistory> dataSet = new ArrayList();
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("type", Integer.valueOf(type)).and().eq("isComplete", Boolean.valueOf(true)).and().eq("isBackup", Boolean.valueOf(false));
            builder.orderBy("time", false);
            dataSet.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Generalizes the previous overload: passing isComplete false lists the unfinished transfers
     * of the given type.
     */
    public static List<TransferHistory> all(long uid, String sn, int type,  boolean isComplete) {
        List<TransferHistory> dataSet = new ArrayList();
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("type", Integer.valueOf(type)).and().eq("isComplete", Boolean.valueOf(isComplete)).and().eq("isBackup", Boolean.valueOf(false));
            builder.orderBy("time", false);
            dataSet.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Finds the rows for one source and destination pair, regardless of type or isBackup. Both
     * paths are wrapped in SelectArg, so they are bound as parameters rather than written into the
     * SQL text.
     */
    public static List<TransferHistory> query(long uid, String sn, String srcPath,  String toPath,boolean isComplete) {
        List<TransferHistory> dataSet = new ArrayList();
        try {
            SelectArg selectArg = new SelectArg();
            selectArg.setValue(srcPath);
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isComplete", Boolean.valueOf(isComplete)).and().eq("srcPath", new SelectArg(srcPath)).and().eq("toPath", new SelectArg(toPath));
            builder.orderBy("time", false);
            dataSet.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Matches rows by the pid column and completion state, with no filter on type or isBackup.
     */
    public static List<TransferHistory> query(long uid, String sn, String pid,  boolean isComplete) {
        List<TransferHistory> dataSet = new ArrayList();
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("isComplete", Boolean.valueOf(isComplete)).and().eq("pid", pid);
            builder.orderBy("time", false);
            dataSet.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return dataSet;
    }

    /**
     * Returns false for null without touching the database; otherwise returns true once dao.create
     * completes without a SQLException.
     */
    public static boolean insert(TransferHistory transferHistory) {
        if (transferHistory == null) {
            return false;
        }
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            dao.create(transferHistory);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes every row for this uid and sn, backup rows included, by loading them and calling
     * delete on each one. delete catches its own SQLException and returns false, and that result
     * is ignored here, so true only means the query succeeded.
     */
    public static boolean clear(long uid, String sn) {
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn);
            builder.orderBy("time", false);
            ArrayList<TransferHistory> dataSet = new ArrayList();
            dataSet.addAll(builder.query());
            Iterator it = dataSet.iterator();
            while (it.hasNext()) {
                delete((TransferHistory) it.next());
            }
            return true;
        } catch (SQLException e) {
            LogUtils.p(LogLevel.DEBUG, TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the rows of one type and completion state and leaves backup rows alone. Rows are
     * fetched oldest first and deleted one at a time through delete, whose per-row result is not
     * checked.
     */
    public static boolean clear(long uid, String sn, int type,  boolean isComplete) {
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("type", Integer.valueOf(type)).and().eq("isComplete", Boolean.valueOf(isComplete)).and().eq("isBackup", Boolean.valueOf(false));
            builder.orderBy("time", true);
            ArrayList<TransferHistory> dataSet = new ArrayList();
            dataSet.addAll(builder.query());
            Iterator it = dataSet.iterator();
            while (it.hasNext()) {
                delete((TransferHistory) it.next());
            }
            return true;
        } catch (SQLException e) {
            LogUtils.p(LogLevel.DEBUG, TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ORMLite deletes the row that matches the object's id. Returns false for null or on a
     * SQLException.
     */
    public static boolean delete(TransferHistory transferHistory) {
        if (transferHistory == null) {
            return false;
        }
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            dao.delete(transferHistory);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Queries the rows whose id matches and deletes them as one collection. True means no
     * SQLException was raised, not that a row was found.
     */
    public static boolean remove(long id) {
        Log.d(TAG, "remove: id " + id);
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            builder.where().eq("id", Long.valueOf(id));
            dao.delete(builder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the rows for a source and destination pair of this user and device, with no filter
     * on isComplete, type or isBackup.
     */
    public static boolean remove(long uid, String sn, String srcPath, String toPath) {
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> builder = dao.queryBuilder();
            // paths may contain quotes, so they are bound as arguments
            builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("srcPath", new SelectArg(srcPath)).and().eq("toPath", new SelectArg(toPath));
            dao.delete(builder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rewrites the stored row that has the object's id. Returns false for null or on a
     * SQLException, and true even if no row had that id, since the updated count is ignored.
     */
    public static boolean update(TransferHistory transferHistory) {
        if (transferHistory == null) {
            return false;
        }
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            dao.update(transferHistory);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads every row in the table, across all users and devices, and deletes them all as one
     * collection.
     */
    public static boolean clear() {
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            dao.delete(dao.queryBuilder().query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the backup rows for one backupPath and backupType. backupType is compared directly,
     * while the path is bound through SelectArg.
     */
    public static boolean deleteBackup(long uid, String sn, String path, String backupType) {
        Log.d(TAG, "deleteBackup uid is " + uid + ", sn is " + sn + ", backup path is " + path);
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("isBackup", Boolean.valueOf(true)).and().eq("backupPath", new SelectArg(path)).and().eq("backupType", backupType);
            dao.delete(queryBuilder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every backup row of the given backupType for this user and device, whatever its
     * path.
     */
    public static boolean deleteBackup(long uid, String sn, String backupType) {
        Log.d(TAG, "delete Backup uid is " + uid + ", sn is " + sn);
        try {
            Dao<TransferHistory, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(TransferHistory.class);
            QueryBuilder<TransferHistory, Long> queryBuilder = dao.queryBuilder();
            queryBuilder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn).and().eq("isBackup", Boolean.valueOf(true)).and().eq("backupType", backupType);
            dao.delete(queryBuilder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
