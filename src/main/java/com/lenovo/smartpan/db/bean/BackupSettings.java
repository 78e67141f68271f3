/*
 * Maps one row of automatic backup switches for a user and device to the backup_settings table
 * through ORMLite field annotations. ORMLite loads rows through the no-arg constructor, and code
 * creates new ones with the eight-argument constructor. Five of the six switches have a getter and
 * setter pair.
 */
package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "backup_settings": the automatic backup switches of one user (uid = the
 * cloud user id, as UserInfo.name) on one device (sn).
 */
@DatabaseTable(tableName = "backup_settings")
public class BackupSettings {

    /**
     * Public so query code can name the same columns the annotations use; changing a string
     * renames the column, and it stops matching tables already on the phone.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    /**
     * Switch columns keep an "is" prefix that the fields lack, so a query must use the constant,
     * not the field name.
     */
    public static final String COLUMNNAME_AUTO_BACKUP_ALBUM = "isAutoBackupAlbum";
    public static final String COLUMNNAME_AUTO_BACKUP_VIDEO = "isAutoBackupVideo";
    public static final String COLUMNNAME_AUTO_BACKUP_AUDIO = "isAutoBackupAudio";
    public static final String COLUMNNAME_AUTO_BACKUP_DOC = "isAutoBackupDoc";
    public static final String COLUMNNAME_AUTO_BACKUP_WECHAT = "isAutoBackupWechat";
    public static final String COLUMNNAME_AUTO_BACKUP_CONTACTS = "isAutoBackupContacts";

    /**
     * The database fills id on insert; useGetSet makes ORMLite reach it through getId and setId,
     * so those two accessors must stay.
     */
    @DatabaseField(generatedId = true, columnName = COLUMNNAME_ID, useGetSet = true)
    private Long id;
    /**
     * Text here, while UserInfo, BackupFile, WechatBackup and BackupContactsInfo keep numeric
     * uids.
     */
    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP_ALBUM)
    private boolean autoBackupAlbum;
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP_VIDEO)
    private boolean autoBackupVideo;
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP_AUDIO)
    private boolean autoBackupAudio;
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP_DOC)
    private boolean autoBackupDoc;
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP_WECHAT)
    private boolean autoBackupWechat;
    /**
     * Sixth switch of the constructor; nothing reads it yet.
     */
    @DatabaseField(columnName = COLUMNNAME_AUTO_BACKUP_CONTACTS)
    private boolean autoBackupContacts;

    /**
     * ORMLite builds objects for rows through this no-arg constructor, so it must stay.
     */
    public BackupSettings() {
    }

    /**
     * Leaves id null, so a create lets the database generate it. The switches follow the parameter
     * order: new BackupSettings(uid, sn, true, false, false, false, false, false) turns on only
     * the album backup.
     */
    public BackupSettings(String uid, String sn, boolean autoBackupAlbum, boolean autoBackupVideo, boolean autoBackupAudio,
                          boolean autoBackupDoc, boolean autoBackupWechat, boolean autoBackupContacts) {
        this.uid = uid;
        this.sn = sn;
        this.autoBackupAlbum = autoBackupAlbum;
        this.autoBackupVideo = autoBackupVideo;
        this.autoBackupAudio = autoBackupAudio;
        this.autoBackupDoc = autoBackupDoc;
        this.autoBackupWechat = autoBackupWechat;
        this.autoBackupContacts = autoBackupContacts;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Boolean getters are named get rather than is; ORMLite does not call them, because only id
     * uses useGetSet.
     */
    public boolean getAutoBackupAlbum() {
        return autoBackupAlbum;
    }

    public void setAutoBackupAlbum(boolean autoBackupAlbum) {
        this.autoBackupAlbum = autoBackupAlbum;
    }

    public boolean getAutoBackupVideo() {
        return autoBackupVideo;
    }

    public void setAutoBackupVideo(boolean autoBackupVideo) {
        this.autoBackupVideo = autoBackupVideo;
    }

    public boolean getAutoBackupAudio() {
        return autoBackupAudio;
    }

    public void setAutoBackupAudio(boolean autoBackupAudio) {
        this.autoBackupAudio = autoBackupAudio;
    }

    public boolean getAutoBackupDoc() {
        return autoBackupDoc;
    }

    public void setAutoBackupDoc(boolean autoBackupDoc) {
        this.autoBackupDoc = autoBackupDoc;
    }

    public boolean getAutoBackupWechat() {
        return autoBackupWechat;
    }

    public void setAutoBackupWechat(boolean autoBackupWechat) {
        this.autoBackupWechat = autoBackupWechat;
    }

    /**
     * Lists every stored column, the contacts switch included.
     */
    @Override
    public String toString() {
        return "BackupSettings{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", sn='" + sn + '\'' +
                ", autoBackupAlbum=" + autoBackupAlbum +
                ", autoBackupVideo=" + autoBackupVideo +
                ", autoBackupAudio=" + autoBackupAudio +
                ", autoBackupDoc=" + autoBackupDoc +
                ", autoBackupWechat=" + autoBackupWechat +
                ", autoBackupContacts=" + autoBackupContacts +
                '}';
    }
}
