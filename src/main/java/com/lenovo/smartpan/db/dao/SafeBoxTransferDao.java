/*
 * Keeps SafeBoxTrans transfer records through ORMLite, each scoped by uid and device sn and
 * described by a transfer type, a completion flag, source and target paths, a pid and a time.
 * Queries return lists with the newest time first. Most removals delete a query's results in one
 * call, while clear with type and completion deletes one entity at a time through delete.
 * getTransferType and isDownload convert between a download flag and the stored type value, which
 * is 1 for download and 2 otherwise. SQL errors are printed and returned as an empty list or
 * false.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.helper.DatabaseHelper;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SafeBoxTransferDao {

    private static final String TAG = SafeBoxTransferDao.class.getSimpleName();

    /**
     * Lists the transfers of one type and completion state; for example, all unfinished downloads
     * are all(uid, sn, getTransferType(true), false).
     */
    public static List<SafeBoxTrans> all(long uid, String sn, int transferType, boolean isComplete) {
        List<SafeBoxTrans> list = new ArrayList<>();
        Log.e("SafeBoxTransKeeper", ">>>>Query SafeBoxTrans, UID=" + uid);
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder builder = dao.queryBuilder();
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn)
                    .and().eq("type", transferType)
                    .and().eq("isComplete", isComplete);

            builder.orderBy("time", false);
            list.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }


    public static List<SafeBoxTrans> query(long uid, String sn, String srcPath, String toPath, boolean isComplete) {
        List<SafeBoxTrans> list = new ArrayList<>();
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder builder = dao.queryBuilder();
            // srcPath and toPath are bound as prepared-statement arguments through SelectArg
            // rather than written into the query text. Type is not filtered, so transfers in both
            // directions match.
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn)
                    .and().eq("isComplete", isComplete)
                    .and().eq("srcPath", new SelectArg(srcPath))
                    .and().eq("toPath", new SelectArg(toPath));
            builder.orderBy("time", false);
            list.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<SafeBoxTrans> query(long uid, String sn, String pid, boolean isComplete) {
        List<SafeBoxTrans> list = new ArrayList<>();
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder builder = dao.queryBuilder();
            // Matches the transfers that share a pid, across all types.
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn)
                    .and().eq("isComplete", isComplete).and()
                    .eq("pid", pid);
            builder.orderBy("time", false);
            list.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static boolean insert(SafeBoxTrans safeBoxTrans) {
        if (safeBoxTrans == null) {
            return false;
        }
        Log.d("SafeBoxTransKeeper", ">>>>add  SafeBoxTrans is " + safeBoxTrans.toString());
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            // create inserts a new row; true only means that no SQLException occurred.
            dao.create(safeBoxTrans);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean clear(long uid, String sn) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder builder = dao.queryBuilder();
            // Removes every record of this uid and sn regardless of type or completion, deleting
            // the query result in a single dao.delete call; the ordering does not affect which
            // rows are removed.
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn);
            builder.orderBy("time", false);
            dao.delete(builder.query());
            return true;
        } catch (SQLException e) {
            LogUtils.p(LogLevel.DEBUG, TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 清空本地保存的传输信息
     */
    public static boolean clear(long uid, String sn, int transferType, boolean isComplete) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder builder = dao.queryBuilder();
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn)
                    .and().eq("type", transferType)
                    .and().eq("isComplete", isComplete);

            // Rows are collected oldest first and removed one at a time.
            builder.orderBy("time", true);
            ArrayList<SafeBoxTrans> mList = new ArrayList<>();
            mList.addAll(builder.query());

            for (SafeBoxTrans item : mList) {
                // A failed single delete returns false but is not counted, so the method still
                // returns true once the query itself has succeeded.
                delete(item);
            }
            return true;
        } catch (SQLException e) {
            LogUtils.p(LogLevel.DEBUG, TAG, "clear history falied, msg is " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除一条传输记录
     */
    public static boolean delete(SafeBoxTrans safeBoxTrans) {
        if (safeBoxTrans == null) return false;

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            // Deletes the row whose id matches the entity.
            dao.delete(safeBoxTrans);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean remove(long id) {
        Log.d(TAG, "remove: id "  + id);
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder queryBuilder = dao.queryBuilder();
            // The row is found by querying the "id" column and deleted through the resulting list;
            // true means no SQLException occurred, whether or not a row matched.
            queryBuilder.where().eq("id", id);
            dao.delete(queryBuilder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean remove(long uid, String sn, String srcPath, String toPath) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            QueryBuilder queryBuilder = dao.queryBuilder();
            // Removes all transfers between these two paths for this uid and sn, of any type and
            // completion state.
            queryBuilder.where().eq("uid", uid)
                    .and().eq("sn", sn)
                    .and().eq("srcPath", new SelectArg(srcPath))
                    .and().eq("toPath", new SelectArg(toPath));
            dao.delete(queryBuilder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 更新传输信息
     */
    public static boolean update(SafeBoxTrans safeBoxTrans) {
        if (safeBoxTrans == null) return false;

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<SafeBoxTrans, String> dao = helper.getDao(SafeBoxTrans.class);
            // The row is matched by id, and the count of changed rows is not checked.
            dao.update(safeBoxTrans);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 根据是否是如下载类型执行   转换操作
     */
    public static int getTransferType(boolean isDownload) {
        // 1: 下载, 2: 非下载
        int transType = 2;
        // For example, true gives 1, while false keeps the default of 2.
        if (isDownload) {
            transType = 1;
        }
        return transType;
    }


    /**
     * 判断某个类型是否是 下载类型
     */
    public static boolean isDownload(int type) {
        // Any value other than 1, not only 2, counts as not a download, so
        // isDownload(getTransferType(x)) equals x.
        return type == 1;
    }
}
