/*
 * Maps one row of the contacts and SMS record table for ORMLite: each annotated field is one
 * column. Query code names the same columns through the public constants. ORMLite builds objects
 * from query results through the no-argument constructor, so that constructor must stay.
 */
package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "backup_contacts_info": the last contacts/SMS backup or recovery of a user
 * (type 1 backup contacts, 2 recovery contacts, 3 backup SMS, 4 recovery SMS): how many entries
 * and when (ms).
 */
@DatabaseTable(tableName = "backup_contacts_info")
public class BackupContactsInfo {

    /**
     * Each constant equals the columnName of one annotated field below, so renaming a column means
     * changing the constant and never the annotation alone.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_COUNT = "count";
    public static final String COLUMNNAME_TIME = "time";

    /**
     * useGetSet makes ORMLite read and write id through getId and setId rather than the field, so
     * those accessors must keep these names; after a create the generated key is written back
     * through setId.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private long uid;
    @DatabaseField(columnName = COLUMNNAME_TYPE)
    private int type;
    @DatabaseField(columnName = COLUMNNAME_COUNT)
    private int count;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private long time;

    public BackupContactsInfo() {
    }

    /**
     * Pass null as id for a new row so the database assigns the key; a non-null id refers to an
     * existing row.
     */
    public BackupContactsInfo(Long id, long uid, int type, int count, long time) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.count = count;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "BackupContactsInfo{" +
                "id=" + id +
                ", uid=" + uid +
                ", type=" + type +
                ", count=" + count +
                ", time=" + time +
                '}';
    }
}
