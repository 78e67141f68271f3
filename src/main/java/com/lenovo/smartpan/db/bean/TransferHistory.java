/*
 * Maps one row of the trans_history table to a Java object through ORMLite annotations, so a DAO
 * built on this class can create, read and update transfer records without hand-written SQL. Each
 * annotated field becomes a column whose name comes from the matching public constant, and callers
 * can reuse those constants instead of repeating the literal strings. ORMLite builds instances for
 * rows it reads through the no-argument constructor and fills the fields directly, except the
 * generated id, which goes through getId and setId. The other constructors let callers build
 * records in memory before saving them.
 */
package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The table name is fixed here, so changing it points the class at a different table and leaves
 * existing rows behind in the old one.
 */
@DatabaseTable(tableName = "trans_history")
public class TransferHistory {

    /**
     * Each constant is the columnName of one annotated field below, so editing a value renames
     * that column for new tables and for every query built from the constant, while an existing
     * table keeps the old column name.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_SRCPATH = "srcPath";
    public static final String COLUMNNAME_TOPATH = "toPath";
    public static final String COLUMNNAME_SIZE = "size";
    public static final String COLUMNNAME_LENGTH = "length";
    public static final String COLUMNNAME_DURATION = "duration";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_PID = "pid";
    public static final String COLUMNNAME_COMPLETE = "isComplete";
    public static final String COLUMNNAME_BACKUP = "isBackup";
    public static final String COLUMNNAME_BACKUP_TYPE = "backupType";
    public static final String COLUMNNAME_BACKUP_PATH = "backupPath";



    /**
     * generatedId lets the database assign the key on insert, so a record saved with a null id
     * gets one filled in afterwards; useGetSet makes ORMLite read and write it through getId and
     * setId, so those two methods must keep these names.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_UID)
    private Long uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    /**
     * type, name, srcPath and toPath are declared not null, so saving a record while any of them
     * is null is refused by a table created from these annotations and the DAO call fails.
     */
    @DatabaseField(columnName = COLUMNNAME_TYPE, canBeNull = false)
    private Integer type;
    @DatabaseField(columnName = COLUMNNAME_NAME, canBeNull = false)
    private String name;
    @DatabaseField(columnName = COLUMNNAME_SRCPATH, canBeNull = false)
    private String srcPath;
    @DatabaseField(columnName = COLUMNNAME_TOPATH, canBeNull = false)
    private String toPath;
    @DatabaseField(columnName = COLUMNNAME_SIZE)
    private Long size;
    @DatabaseField(columnName = COLUMNNAME_LENGTH)
    private Long length;
    @DatabaseField(columnName = COLUMNNAME_DURATION)
    private Long duration;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;
    /**
     * This and the other boxed fields are stored as NULL when unset rather than as zero or false;
     * code that unboxes them, for example getIsComplete used directly in an if, throws
     * NullPointerException for such a row.
     */
    @DatabaseField(columnName = COLUMNNAME_COMPLETE)
    private Boolean isComplete;
    @DatabaseField(columnName = COLUMNNAME_BACKUP)
    private Boolean isBackup;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_TYPE)
    private String backupType;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_PATH)
    private String backupPath;
    @DatabaseField(columnName = COLUMNNAME_PID)
    private String pid;

    /**
     * ORMLite needs this constructor to create an empty instance for each row it reads before
     * filling the fields.
     */
    public TransferHistory(){

    }
    /**
     * Builds a record carrying only the key, with every other field null; saving it as is would
     * put null into columns declared not null, but it is enough for calls that identify a row by
     * id.
     */
    public TransferHistory(Long id){
        this.id=id;
    }

    /**
     * Sets every field except backupType, backupPath and pid, which stay null; passing a null id
     * leaves the key to the database on insert.
     */
    public TransferHistory(Long id, Long uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length, Long duration, Long time, Boolean isComplete, Boolean isBackup) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.type = type;
        this.name = name;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.size = size;
        this.length = length;
        this.duration = duration;
        this.time = time;
        this.isComplete = isComplete;
        this.isBackup = isBackup;
    }
    /**
     * Same as the previous constructor plus pid; backupType and backupPath are still left null and
     * must be set through their setters.
     */
    public TransferHistory(Long id, Long uid, String sn, Integer type, String name, String srcPath, String toPath, Long size, Long length, Long duration, Long time, Boolean isComplete, Boolean isBackup,String pid) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.type = type;
        this.name = name;
        this.srcPath = srcPath;
        this.toPath = toPath;
        this.size = size;
        this.length = length;
        this.duration = duration;
        this.time = time;
        this.isComplete = isComplete;
        this.isBackup = isBackup;
        this.pid=pid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getToPath() {
        return toPath;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Boolean getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(Boolean isComplete) {
        this.isComplete = isComplete;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * The accessors for isBackup are named getBackup and setBackup rather than after the field;
     * the mapping does not depend on them, since only id uses getters and setters.
     */
    public Boolean getBackup() {
        return isBackup;
    }

    public void setBackup(Boolean backup) {
        isBackup = backup;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getBackupType() {
        return backupType;
    }

    public void setBackupType(String backupType) {
        this.backupType = backupType;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        // Every persisted field appears, with string fields wrapped in single quotes, so a null
        // string prints as 'null'.
        return "TransferHistory{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", length=" + length +
                ", duration=" + duration +
                ", time=" + time +
                ", isComplete=" + isComplete +
                ", isBackup=" + isBackup +
                ", backupPath='" + backupPath + '\'' +
                ", backupType='" + backupType + '\'' +
                ", pid='" + pid + '\'' +
                '}';
    }
}
