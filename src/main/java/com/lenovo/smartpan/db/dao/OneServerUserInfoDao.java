/*
 * Stores OneServer user records through ORMLite. They are read by uid or as a list sorted by id,
 * and written through create, update and delete on entity objects. lastUser picks the record with
 * the latest login_at value, and update reports failure when no row carries the entity's id. all
 * and lastUser log the records they read, and SQL errors are printed and returned as an empty
 * list, null, false or -1.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OneServerUserInfoDao {

    private static final String TAG = OneServerUserInfoDao.class.getSimpleName();

    /**
     * 获取全部信息
     */
    public static List<OneServerUserInfo> all() {
        List<OneServerUserInfo> list = new ArrayList<>();
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<OneServerUserInfo, Integer> dao = helper.getDao(OneServerUserInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            builder.orderBy("id", false);
            list.addAll(builder.query());
            for (OneServerUserInfo info : list) {
                // Each record is logged in full through its toString.
                Log.d(TAG, "oneserver user info item: " + info.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 根据uid查询用户
     */
    public static OneServerUserInfo query(String uid) {
        OneServerUserInfo info = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<OneServerUserInfo, Integer> dao = helper.getDao(OneServerUserInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            // Only the first row for this uid is returned, or null when none matches or the query
            // fails.
            builder.where().eq("uid", uid);
            info = (OneServerUserInfo) builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 插入
     */
    public static long insert(OneServerUserInfo userInfo) {
        Log.d(TAG, "Insert oneserver user: " + userInfo.toString());
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<OneServerUserInfo, Integer> dao = helper.getDao(OneServerUserInfo.class);
            // The result is the row count from dao.create, which is 1 on success.
            // android.database.SQLException, an unchecked exception from the Android database
            // layer, is caught as well as java.sql.SQLException, and both give -1.
            return dao.create(userInfo);
        } catch (android.database.SQLException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1l;
    }

    /**
     * 更新
     */
    public static boolean update(OneServerUserInfo userInfo) {
        if (userInfo == null) return false;

        Log.d(TAG, "Update oneserver user: " + userInfo.toString());
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<OneServerUserInfo, Integer> dao = helper.getDao(OneServerUserInfo.class);
            // Unlike the other update methods in these DAOs, this one returns false when 0 rows
            // change, meaning no stored row has this entity's id.
            if (dao.update(userInfo) == 0) return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除一条登录记录
     */
    public static boolean delete(OneServerUserInfo userInfo) {
        if (userInfo == null) return false;
        Log.d(TAG, "delete oneserver user: " + userInfo.toString());
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<OneServerUserInfo, Integer> dao = helper.getDao(OneServerUserInfo.class);
            // Removes the row whose id matches the entity.
            dao.delete(userInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取最近一次访问的OneServer 用户
     */
    public static OneServerUserInfo lastUser() {
        OneServerUserInfo info = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<OneServerUserInfo, Integer> dao = helper.getDao(OneServerUserInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            // Sorting login_at in descending order makes the most recently logged-in user the
            // first row; the result is null if the table is empty.
            builder.orderBy("login_at", false);
            info = (OneServerUserInfo) builder.queryForFirst();
            if (info != null) {
                Log.d(TAG, "last oneserver user: " + info.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }
}
