/*
 * Manages WechatBackupInfo rows per user uid and device sn through an ORMLite Dao fetched from the
 * DatabaseHelper singleton on each call. query lists the rows for a user and device, and insert
 * returns the created row count or -1. update and delete work on a single object, and clear
 * removes all rows for the user and device. A SQLException is printed and turned into an empty
 * list, -1 or false.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.WechatBackupInfo;
import com.lenovo.smartpan.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WechatDao {
	private static final String TAG = WechatDao.class.getSimpleName();

	/**
	 * Rows come back unsorted. An empty list means either that there are no rows or that a
	 * SQLException was caught.
	 */
	public static List<WechatBackupInfo> query(long uid, String sn) {
		List<WechatBackupInfo> dataSet = new ArrayList();
		try {
			Dao<WechatBackupInfo, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackupInfo.class);
			QueryBuilder<WechatBackupInfo, Long> builder = dao.queryBuilder();
			builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn);
			dataSet.addAll(builder.query());
			Log.d(TAG, "query wechat backup info: " + dataSet.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return dataSet;
	}

	/**
	 * Both catch blocks fall through to return -1, which is widened to long. A null argument
	 * throws NullPointerException at the log call.
	 */
	public static long insert(WechatBackupInfo wechatBackupInfo) {
		Log.d(TAG, "Insert wechat backup info: " + wechatBackupInfo.toString());
		try {
			Dao<WechatBackupInfo, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackupInfo.class);
			return dao.create(wechatBackupInfo);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * A zero row count means no stored row had this object's id, and it is reported as false.
	 */
	public static boolean update(WechatBackupInfo wechatBackupInfo) {
		if (wechatBackupInfo == null) {
			return false;
		}

		Log.d(TAG, "Update wechat backup info: " + wechatBackupInfo.toString());
		try {
			int result = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackupInfo.class).update(wechatBackupInfo);
			if (result == 0) {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Deletes the row with the object's id. True is returned even if no row matched, since the
	 * count from delete is not checked.
	 */
	public static boolean delete(WechatBackupInfo wechatBackupInfo) {
		if (wechatBackupInfo == null) {
			return false;
		}
		Log.d(TAG, "Delete  wechat backup info: " + wechatBackupInfo.toString());
		try {
			DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackupInfo.class).delete(wechatBackupInfo);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Removes every row for the user and device in one delete call; the time ordering does not
	 * change which rows are removed.
	 */
	public static boolean clear(long uid, String sn) {
		try {
			Dao<WechatBackupInfo, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(WechatBackupInfo.class);
			QueryBuilder<WechatBackupInfo, Long> builder = dao.queryBuilder();
			builder.where().eq("uid", Long.valueOf(uid)).and().eq("sn", sn);
			builder.orderBy("time", false);
			dao.delete(builder.query());
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

}
