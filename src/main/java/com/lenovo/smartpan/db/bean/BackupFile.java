package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "backup_file": a phone folder chosen for automatic backup, per device user
 * (uid = UserInfo.uid), device (sn) and type (1 picture, 2 video, 3 audio, 4 doc). time is the
 * modification time up to which the folder has been backed up (0 = from the start).
 */
@DatabaseTable(tableName = "backup_file")
public class BackupFile {

    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_PATH = "path";
    public static final String COLUMNNAME_OPEN = "open";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_STATE = "state";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_COUNT = "count";

    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private int uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    @DatabaseField(columnName = COLUMNNAME_PATH)
    private String path;
    /**
     * Backup switched on for the folder (rows are created with true).
     */
    @DatabaseField(columnName = COLUMNNAME_OPEN)
    private boolean open;
    @DatabaseField(columnName = COLUMNNAME_TYPE)
    private int type;
    /**
     * Created with 2 by every caller; nothing reads it yet.
     */
    @DatabaseField(columnName = COLUMNNAME_STATE)
    private int state;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    /**
     * Created with 0 by every caller; nothing reads it yet.
     */
    @DatabaseField(columnName = COLUMNNAME_COUNT)
    private Long count;

    /**
     * ORMLite builds objects for rows through this no-arg constructor, so it must stay.
     */
    public BackupFile() {
    }

    /**
     * id should be null for a new row, so the database generates it.
     */
    public BackupFile(Long id, int uid, String sn, String path, boolean open, int type, int state, Long time, Long count) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.path = path;
        this.open = open;
        this.type = type;
        this.state = state;
        this.time = time;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BackupFile{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", path='" + path + '\'' +
                ", open=" + open +
                ", type=" + type +
                ", state=" + state +
                ", time=" + time +
                ", count=" + count +
                '}';
    }
}
