package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "wechat_backup": the WeChat backup switch of one file type (1 picture,
 * 2 video, 3 doc, 4 other) for a device user (uid = UserInfo.uid) and device (sn); time is the
 * file time up to which the WeChat folders have been backed up.
 */
@DatabaseTable(tableName = "wechat_backup")
public class WechatBackup {

    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_PATH = "path";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_STATE = "state";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_OPEN = "open";

    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private long uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    @DatabaseField(columnName = COLUMNNAME_PATH)
    private String path;
    @DatabaseField(columnName = COLUMNNAME_TYPE)
    private int type;
    /**
     * Created with 2 by every caller; nothing reads it yet.
     */
    @DatabaseField(columnName = COLUMNNAME_STATE)
    private int state;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private long time;
    @DatabaseField(columnName = COLUMNNAME_OPEN)
    private boolean open;

    /**
     * ORMLite builds objects for rows through this no-arg constructor, so it must stay.
     */
    public WechatBackup() {
    }

    public WechatBackup(long uid, String sn, String path, int type, int state, long time, boolean open) {
        this.uid = uid;
        this.sn = sn;
        this.path = path;
        this.type = type;
        this.state = state;
        this.time = time;
        this.open = open;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public String toString() {
        return "WechatBackup{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", path='" + path + '\'' +
                ", type=" + type +
                ", state=" + state +
                ", time=" + time +
                ", open=" + open +
                '}';
    }
}
