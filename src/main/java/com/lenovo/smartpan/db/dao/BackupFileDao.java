/*
 * Stores backup records for files in the BackupFile table through ORMLite, each scoped by uid,
 * device sn and an integer type, with path picking out a single file. Lookups filter on those
 * columns. Writes go through createOrUpdate, update or delete on an entity whose id ORMLite uses
 * to find its row. deleteBackupFile and resetBackupAlbum build on getBackupInfo and update.
 * SQLException is printed and turned into null, an empty list, false or -1, so callers see a
 * failure only through the return value.
 */
package com.lenovo.smartpan.db.dao;

import com.bosphere.filelogger.FL;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.helper.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BackupFileDao {

    private static final String TAG = "BackupFileDao";




    /**
     * 获取全部 某种类型的 备份数据
     */
    public static List<BackupFile> all(long uid, String sn, int type) {
        // The list starts empty, so a failed query still returns an empty list rather than null.
        List<BackupFile> list = new ArrayList<>();
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupFile, Integer> dao = helper.getDao(BackupFile.class);
            QueryBuilder builder = dao.queryBuilder();

            builder.where().eq("uid", uid).and().eq("sn", sn).and().eq("type", type);
            list.addAll(builder.query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * 根据路径获取指定
     */
    public static BackupFile getBackupInfo(long uid, String sn, String path, int type) {
        BackupFile backupFile = null;
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupFile, Integer> dao = helper.getDao(BackupFile.class);
            QueryBuilder builder = dao.queryBuilder();
            // The path is bound as a prepared-statement argument through SelectArg rather than
            // written into the query text, so quotes or other special characters in file names are
            // passed as plain values.
            builder.where()
                    .eq("uid", uid).and()
                    .eq("sn", sn).and()
                    .eq("type", type).and()
                    .eq("path", new SelectArg(path));
            backupFile = (BackupFile) builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return backupFile;
    }

    /**
     * 插入备份文件
     */
    public static boolean insertBackupAlbum(BackupFile backupFile) {
        if (backupFile == null) return false;
        try {
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            // createOrUpdate inserts the entity when its id is not yet stored and updates the
            // existing row otherwise; either outcome counts as success.
            Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(backupFile);
            return createOrUpdateStatus.isCreated() || createOrUpdateStatus.isUpdated();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 根据backupFile插入
     */
    public static int insertBackupFile(BackupFile backupFile) {
        // This is the same upsert as insertBackupAlbum, but it reports 1 on success and -1 on a
        // null argument, on a status that is neither created nor updated, or on an SQLException.
        FL.d(TAG, "backupFile info : " + backupFile);
        if (backupFile == null) return -1;

        try {
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            Dao.CreateOrUpdateStatus createOrUpdateStatus = dao.createOrUpdate(backupFile);
            if (createOrUpdateStatus.isCreated() || createOrUpdateStatus.isUpdated()) {
                return 1;
            } else {
                FL.d(TAG, "backupFile add backup falied " + createOrUpdateStatus);
            }
        } catch (SQLException e) {
            FL.d(TAG, "backupFile add backup falied SQLException is " + e);
            e.printStackTrace();
        }
        return -1;
    }


    public static BackupFile deleteBackupFile(long uid, String sn, String path, int type) {
        // Deleting needs the stored entity, so the record is first looked up by uid, sn, path and
        // type. It is returned even if the delete then fails, and null means nothing matched.
        BackupFile backupInfo = getBackupInfo(uid, sn, path, type);
        if (backupInfo != null) {
            try {
                DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class).delete(backupInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return backupInfo;
    }

    /**
     * 清空本地保存的备份信息
     */
    public static boolean clearBackupFile(long uid, String sn) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupFile, Integer> dao = helper.getDao(BackupFile.class);
            QueryBuilder builder = dao.queryBuilder();
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn);
            // The ordering does not change which rows are deleted: every BackupFile of this uid
            // and sn, of any type, is removed.
            builder.orderBy("time", false);
            dao.delete(builder.query());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 重置相册Album信息
     */
    public static boolean resetBackupAlbum(long uid, String sn) {
        try {
            DatabaseHelper helper = DatabaseHelper.getInstance(MyApplication.getAppContext());
            Dao<BackupFile, Integer> dao = helper.getDao(BackupFile.class);
            QueryBuilder builder = dao.queryBuilder();
            // Only type 1 rows are touched; their time is set to 0 and each is written back
            // separately.
            builder.where().eq("uid", uid)
                    .and().eq("sn", sn).and().eq("type", 1);
            List<BackupFile> list = builder.query();
            boolean ok = true;
            if (list != null) {
                for (BackupFile backupFile : list) {
                    backupFile.setTime(0L);
                    // ok stays true only if every update returns true, so one failed row makes the
                    // result false while later rows are still processed; an empty result gives
                    // true.
                    ok &= update(backupFile);
                }
            }
            return ok;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 用最新的 updateBackupFile 替换原来的数据
     */
    public static boolean update(BackupFile updateBackupFile) {
        if (updateBackupFile == null) return false;

        try {
            Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
            // dao.update matches the row by the entity's id and does not look at uid, sn or path.
            // The returned row count is not checked, so true only means that no SQLException
            // occurred.
            dao.update(updateBackupFile);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除一条记录
     */
    public static boolean delete(BackupFile backupFile) {
        if (backupFile != null) {
            try {
                Dao<BackupFile, Integer> dao = DatabaseHelper.getInstance(MyApplication.getAppContext()).getDao(BackupFile.class);
                dao.delete(backupFile);
                return true;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return false;
        } else return false;
    }

}
