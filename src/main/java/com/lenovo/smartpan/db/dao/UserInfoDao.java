/*
 * Static helpers around the UserInfo table, each fetching its ORMLite Dao from the DatabaseHelper
 * singleton per call. lastUser picks the row with the latest time, getUserInfo finds one row by
 * name and sn, and insert and update write rows. Lookups return null both when nothing matches and
 * when a SQLException is caught, so callers cannot tell the two apart.
 */
package com.lenovo.smartpan.db.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.helper.DatabaseHelper;

import java.sql.SQLException;

public class UserInfoDao {
    private final static String TAG = UserInfoDao.class.getSimpleName();
    private Context context;

    /**
     * Sorting by time descending and taking the first row gives the most recently stamped user, or
     * null for an empty table.
     */
    public static UserInfo lastUser() {
        UserInfo info = null;
        try {
            Dao<UserInfo, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserInfo.class);
            QueryBuilder<UserInfo, String> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("time", false);
            info = queryBuilder.queryForFirst();
            if (info != null) {
                Log.d(TAG, "Last user: " + info.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * If several rows share name and sn, only the first one the database returns is used, since no
     * ordering is applied.
     */
    public static UserInfo getUserInfo(String name,String sn) {
        UserInfo info = null;
        try {
            Dao<UserInfo, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserInfo.class);
            QueryBuilder<UserInfo, String> builder = dao.queryBuilder();
            builder.where().eq("name", name).and().eq("sn", sn);
            info = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns dao.create's result, the number of rows created, or -1 when either Android's or
     * JDBC's SQLException is caught. A null argument throws NullPointerException at the log call,
     * before the try.
     */
    public static long insert(UserInfo userInfo) {
        Log.d(TAG, "Insert user: " + userInfo.toString());
        try {
            Dao<UserInfo, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserInfo.class);
            return dao.create(userInfo);
        } catch (android.database.SQLException e) {
            e.printStackTrace();
            return -1L;
        } catch (SQLException e2) {
            e2.printStackTrace();
            return -1L;
        }
    }

    /**
     * Returns true whenever dao.update throws nothing, even if no stored row matched the object's
     * key.
     */
    public static boolean update(UserInfo userInfo) {
        if (userInfo == null) {
            return false;
        }
        Log.d(TAG, "Update user: " + userInfo.toString());
        try {
            Dao<UserInfo, String> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserInfo.class);
            dao.update(userInfo);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

}
