/*
 * Reads and writes per-user UserSettings rows, and maps the viewer and order enums to stored
 * integer ids. getSettings returns the first row whose uid matches, or null. insertDefault builds
 * a settings object with fixed defaults and a download path from SDCardUtils, then creates or
 * updates its row. update rewrites an existing row.
 */
package com.lenovo.smartpan.db.dao;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.helper.DatabaseHelper;
import com.lenovo.smartpan.model.oneos.bean.FileOrderType;
import com.lenovo.smartpan.model.oneos.bean.FileViewerType;
import com.lenovo.smartpan.utils.SDCardUtils;

import java.sql.SQLException;

public class UserSettingDao {
    private static final String TAG = UserSettingDao.class.getSimpleName();

    /**
     * NAME_ASC maps to 0; every other order type, including null, maps to 1.
     */
    public static int getFileOrderTypeID(FileOrderType orderType) {
        if (orderType == FileOrderType.NAME_ASC) {
            return 0;
        }
        return 1;
    }

    /**
     * LIST maps to 0; any other viewer type, including null, maps to 1.
     */
    public static int getFileViewerTypeID(FileViewerType viewerType) {
        if (viewerType == FileViewerType.LIST) {
            return 0;
        }
        return 1;
    }

    public static UserSettings getSettings(String uid) {
        UserSettings info = null;
        try {
            Dao<UserSettings, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserSettings.class);
            QueryBuilder<UserSettings, Long> builder = dao.queryBuilder();
            builder.where().eq("uid", uid);
            info = builder.queryForFirst();
            if (info != null) {
                Log.d(TAG, "getSettings usersetting : " + info.toString());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Builds defaults for uid, with the download path from
     * SDCardUtils.createDefaultDownloadPath(uid) and time set to now. It stores them with
     * createOrUpdate, which inserts a new row or replaces the one with the same id. Returns the
     * object only if a row was created or updated, and null otherwise, including on a
     * SQLException.
     */
    public static UserSettings insertDefault(long sn, String uid) {
        String path = SDCardUtils.createDefaultDownloadPath(uid);
        UserSettings info = new UserSettings(uid, path,  Boolean.valueOf(false),Boolean.valueOf(false),Boolean.valueOf(false),false,Boolean.valueOf(true),Boolean.valueOf(true),Boolean.valueOf(true),Boolean.valueOf(true), Integer.valueOf(FileOrderType.getTypeInter(FileOrderType.NAME_ASC)), Integer.valueOf(getFileViewerTypeID(FileViewerType.LIST)), Long.valueOf(System.currentTimeMillis()));
        // These setters fix defaults that the constructor does not take: always prompt for the
        // upload type, hide hidden files, and set the upload type to 1.
        info.setAlwaysTipUploadType(true);
        info.setShowHiddenFiles(false);
        info.setUploadType(1);
        try {
            Log.d(TAG, "insertDefault usersetting : " + info.toString());
            Dao<UserSettings, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserSettings.class);
            Dao.CreateOrUpdateStatus createOrUpdate = dao.createOrUpdate(info);
            if (createOrUpdate.isCreated() || createOrUpdate.isUpdated()) {
                return info;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true whenever dao.update throws nothing; a settings object whose id matches no row
     * still yields true.
     */
    public static boolean update(UserSettings userSettings) {
        if (userSettings == null) {
            return false;
        }
        Log.d(TAG, "update usersetting : " + userSettings.toString());
        try {
            Dao<UserSettings, Long> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(UserSettings.class);
            dao.update(userSettings);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
