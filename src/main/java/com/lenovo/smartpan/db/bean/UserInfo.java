/*
 * Maps one row of the logged-in user table for ORMLite: each annotated field is one column, the
 * public constants give query code the same column names, and every column has a getter and setter
 * pair. ORMLite builds objects from query results through the no-argument constructor, so that
 * constructor must stay.
 */
package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "user_info": a user logged in to a device. name is the cloud user id
 * (OneServerUserInfo.uid, also the key of UserSettings and BackupSettings), uid the numeric user
 * id on the device.
 */
@DatabaseTable(tableName = "user_info")
public class UserInfo {

    /**
     * Each constant equals the columnName of one annotated field below, so query builders that use
     * these constants and the field annotations must change together.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_ADMIN = "admin";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_LOGOUT = "logout";

    /**
     * useGetSet makes ORMLite read and write id through getId and setId rather than the field, so
     * those two accessors must keep these names; after a create the generated key is set back
     * through setId.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    /**
     * Declared as Integer rather than int, so a row whose uid column is empty reads back as null,
     * and unboxing getUid into an int would then throw a NullPointerException.
     */
    @DatabaseField(columnName = COLUMNNAME_UID)
    private Integer uid;
    @DatabaseField(columnName = COLUMNNAME_NAME)
    private String name;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    /**
     * 1 for the device administrator.
     */
    @DatabaseField(columnName = COLUMNNAME_ADMIN)
    private int admin;
    /**
     * Last login time in ms; the newest row is the last user.
     */
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    @DatabaseField(columnName = COLUMNNAME_LOGOUT)
    private boolean logout;

    public UserInfo() {
    }

    /**
     * Takes no id, so a new object keeps a null id and the database assigns the key when the row
     * is created.
     */
    public UserInfo(Integer uid, String name, String sn, int admin, Long time, boolean logout) {
        this.uid = uid;
        this.name = name;
        this.sn = sn;
        this.admin = admin;
        this.time = time;
        this.logout = logout;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public boolean getLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "id=" + id +
                ", uid=" + uid +
                ", name='" + name + '\'' +
                ", sn='" + sn + '\'' +
                ", admin=" + admin +
                ", time=" + time +
                ", logout=" + logout +
                '}';
    }
}
