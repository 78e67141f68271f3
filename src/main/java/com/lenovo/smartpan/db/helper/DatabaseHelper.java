/*
 * Opens the app's SQLite database through OrmLite and makes sure a table exists for each bean
 * class in TABLES. getInstance lazily builds one shared helper bound to the application context.
 * onCreate and onUpgrade both run createTables, which calls createTableIfNotExists for each class,
 * so existing tables keep their rows and only missing ones are added. A table that fails to create
 * is logged and the loop goes on to the next.
 */
package com.lenovo.smartpan.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lenovo.smartpan.db.bean.BackupContactsInfo;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.bean.BackupSettings;
import com.lenovo.smartpan.db.bean.DeviceInfo;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.bean.UserInfo;
import com.lenovo.smartpan.db.bean.UserSettings;
import com.lenovo.smartpan.db.bean.WechatBackup;
import com.lenovo.smartpan.db.bean.WechatBackupInfo;

import java.sql.SQLException;

/**
 * The app's one SQLite database (OrmLite). The DAOs in db.dao get their Dao objects from
 * getInstance(context).getDao(BeanClass.class).
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "smartpan.db";
    /**
     * Raising this makes Android call onUpgrade, which only adds missing tables and never alters
     * existing ones, so a changed column in a bean is not applied to a table already on disk.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table of the app, created in onCreate.
     */
    private static final Class<?>[] TABLES = {
            UserInfo.class,
            DeviceInfo.class,
            OneServerUserInfo.class,
            UserSettings.class,
            BackupSettings.class,
            BackupFile.class,
            BackupContactsInfo.class,
            TransferHistory.class,
            SafeBoxTrans.class,
            WechatBackupInfo.class,
            WechatBackup.class
    };

    /**
     * volatile so that a thread on the unlocked fast path of getInstance sees a fully built
     * helper.
     */
    private static volatile DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    // The application context is kept, not the caller's, so the static helper
                    // holds no Activity; the context passed on later calls is ignored.
                    instance = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    /**
     * Only version 1 exists; tables missing from an older file are added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        createTables(connectionSource);
    }

    private void createTables(ConnectionSource connectionSource) {
        for (Class<?> table : TABLES) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, table);
            } catch (SQLException e) {
                // The failure is swallowed, so the database still opens with that table absent.
                Log.e(TAG, "Create table failed: " + table.getSimpleName(), e);
            }
        }
    }
}
