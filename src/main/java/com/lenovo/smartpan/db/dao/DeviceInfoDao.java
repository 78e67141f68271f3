/*
 * Keeps a table of known devices through ORMLite, each found in queries by its sn and ordered by a
 * time column. all and lastDevice sort by time, descending. query and update look a device up by
 * sn, and update copies the stored id onto the caller's object before writing. lastDevice also
 * prunes records: a newest record with an empty domain is deleted and the next one is tried. SQL
 * errors are printed and returned as an empty list, null, false or -1.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.helper.DatabaseHelper;
import com.lenovo.smartpan.utils.EmptyUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoDao {

    private static final String TAG = DeviceInfoDao.class.getSimpleName();

    /**
     * 获取全部信息
     */
    public static List<DeviceInfo> all() {
        List<DeviceInfo> deviceInfoList = new ArrayList<>();
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<DeviceInfo, String> dao = helper.getDao(DeviceInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            // Descending order puts the most recent time first.
            builder.orderBy("time", false);
            deviceInfoList.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return deviceInfoList;
    }

    /**
     * 查询是否存在某个关联设备
     */
    public static DeviceInfo query(String sn) {
        DeviceInfo deviceInfo = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<DeviceInfo, String> dao = helper.getDao(DeviceInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            // Only the first match is returned; the result is null both when the sn is unknown and
            // when the query fails.
            builder.where().eq("sn", sn);
            deviceInfo = (DeviceInfo) builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * 插入
     */
    public static long insert(DeviceInfo deviceInfo) {
        Log.d(TAG, "Insert deviceInfo: " + deviceInfo);
        if (deviceInfo == null) return -1L;

        long result = -1l;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<DeviceInfo, String> dao = helper.getDao(DeviceInfo.class);
            // dao.create returns the number of rows inserted, so success gives 1, while -1 marks a
            // null argument or an SQLException.
            result = dao.create(deviceInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 更新
     */
    public static boolean update(DeviceInfo deviceInfo) {
        if (deviceInfo == null) return false;

        Log.d(TAG, "Update deviceInfo: " + deviceInfo.toString());
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<DeviceInfo, String> dao = helper.getDao(DeviceInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            // The stored row's id is copied onto deviceInfo so dao.update, which matches by id,
            // overwrites that row. With no row for this sn, false is returned.
            builder.where().eq("sn", deviceInfo.getSn());
            DeviceInfo uInfo = (DeviceInfo) builder.queryForFirst();
            if (uInfo == null) return false;
            deviceInfo.setId(uInfo.getId());
            dao.update(deviceInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 删除一条设备记录
     */
    public static boolean delete(DeviceInfo deviceInfo) {
        if (deviceInfo == null) return false;

        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<DeviceInfo, String> dao = helper.getDao(DeviceInfo.class);
            // The row is deleted by the entity's id, so the object must carry the id of a stored
            // row, such as one returned by query, all or lastDevice.
            dao.delete(deviceInfo);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取最近一次访问的设备
     */
    public static DeviceInfo lastDevice() {
        DeviceInfo deviceInfo = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<DeviceInfo, String> dao = helper.getDao(DeviceInfo.class);
            QueryBuilder builder = dao.queryBuilder();
            // The record with the newest time is the candidate for the last accessed device.
            builder.orderBy("time", false);
            deviceInfo = (DeviceInfo) builder.queryForFirst();

            // 域名为空的记录删除后，继续取下一条
            if (deviceInfo != null && EmptyUtils.isEmpty(deviceInfo.getDomain())) {
                delete(deviceInfo);
                // Recursion stops once the newest remaining record has a domain or the table is
                // empty; for example, with row A (no domain) newer than row B (domain set), A is
                // deleted and B is returned.
                deviceInfo = lastDevice();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }
}
