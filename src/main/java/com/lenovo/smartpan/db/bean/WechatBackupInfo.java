/*
 * Maps rows of the wechat_backup_info table through ORMLite, holding a path, an auto-backup
 * switch, four switches for pictures, video, documents and other files, and a time value, keyed by
 * a generated id. Unlike TransferHistory, every field except sn, path and id is a primitive, so an
 * object never holds null in those fields, and any that were not set are saved as 0 or false.
 */
package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "wechat_backup_info")
public class WechatBackupInfo {

    /**
     * These values supply the columnName of the fields below; no column here has a canBeNull
     * setting, but the primitive fields cannot be null in Java, so they are always written with a
     * value.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_PATH = "path";
    public static final String COLUMNNAME_AUTO_BACKUP = "isAutoBackup";
    public static final String COLUMNNAME_BACKUP_PIC = "isBackupPic";
    public static final String COLUMNNAME_BACKUP_VIDEO = "isBackupVideo";
    public static final String COLUMNNAME_BACKUP_DOC = "isBackupDoc";
    public static final String COLUMNNAME_BACKUP_OTHER = "isBackupOther";
    public static final String COLUMNNAME_TIME = "time";



    @DatabaseField(columnName = COLUMNNAME_UID)
    private long uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    @DatabaseField(columnName = COLUMNNAME_PATH)
    private String path;
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP)
    private boolean isAutoBackup;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_PIC)
    private boolean isBackupPic;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_VIDEO)
    private boolean isBackupVideo;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_DOC)
    private boolean isBackupDoc;
    @DatabaseField(columnName = COLUMNNAME_BACKUP_OTHER)
    private boolean isBackupOther;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private long time;
    /**
     * Declared last but handled like the id in TransferHistory: the database generates it on
     * insert, and useGetSet makes ORMLite access it through getId and setId, so those method names
     * must stay.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;

    /**
     * ORMLite needs this constructor to create an instance for each row it reads.
     */
    public WechatBackupInfo(){
    }
    /**
     * Key-only instance; the primitives stay at 0 and false, so saving it as is would write those
     * defaults.
     */
    public WechatBackupInfo(Long id){
        this.id=id;
    }

    /**
     * Leaves id null, so creating the record lets the database assign the key, which ORMLite then
     * stores back through setId.
     */
    public WechatBackupInfo(long uid, String sn, String path, boolean isAutoBackup, boolean isBackupPic, boolean isBackupVideo, boolean isBackupDoc, boolean isBackupOther,long time) {
        this.uid = uid;
        this.sn = sn;
        this.path = path;
        this.isAutoBackup = isAutoBackup;
        this.isBackupPic = isBackupPic;
        this.isBackupVideo = isBackupVideo;
        this.isBackupDoc = isBackupDoc;
        this.isBackupOther = isBackupOther;
        this.time=time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The boolean accessors use the isX name for the getter and drop the prefix in the setter, so
     * isAutoBackup pairs with setAutoBackup; ORMLite does not call them, since useGetSet appears
     * only on id.
     */
    public boolean isAutoBackup() {
        return isAutoBackup;
    }

    public void setAutoBackup(boolean autoBackup) {
        isAutoBackup = autoBackup;
    }

    public boolean isBackupPic() {
        return isBackupPic;
    }

    public void setBackupPic(boolean backupPic) {
        isBackupPic = backupPic;
    }

    public boolean isBackupVideo() {
        return isBackupVideo;
    }

    public void setBackupVideo(boolean backupVideo) {
        isBackupVideo = backupVideo;
    }

    public boolean isBackupDoc() {
        return isBackupDoc;
    }

    public void setBackupDoc(boolean backupDoc) {
        isBackupDoc = backupDoc;
    }

    public boolean isBackupOther() {
        return isBackupOther;
    }

    public void setBackupOther(boolean backupOther) {
        isBackupOther = backupOther;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints id first even though it is declared last, then the remaining fields in
        // declaration order.
        return "WechatBackupInfo{" +
                "id=" + id +
                ", uid=" + uid +
                ", sn='" + sn + '\'' +
                ", path='" + path + '\'' +
                ", isAutoBackup=" + isAutoBackup +
                ", isBackupPic=" + isBackupPic +
                ", isBackupVideo=" + isBackupVideo +
                ", isBackupDoc=" + isBackupDoc +
                ", isBackupOther=" + isBackupOther +
                ", time=" + time +
                '}';
    }
}
