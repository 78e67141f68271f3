/*
 * Holds one share record, filled by Gson from the server's JSON. Fields with snake_case keys are
 * renamed through annotations. Every yes/no state is kept as an int, so callers compare against 0
 * or 1 rather than testing a boolean. The class only stores and returns values; it does not check
 * that they agree with each other.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.google.gson.annotations.SerializedName;

public class ShareRecord {

    /**
     * Id, uid, title, description, ctime and fingerprint have no annotation, so their JSON keys
     * must match the field names exactly.
     */
    private int id;

    private String uid;

    private String title;

    private String description;

    /**
     * Stored as the raw long from the server; no unit or time-zone conversion is done here.
     */
    private long ctime;

    /**
     * Filled from the JSON key "delay_time", not "exp_time".
     */
    @SerializedName("delay_time")
    private long expTime;    // 到期时间

    /**
     * The stored int is not tied to expTime, so it can disagree with it; code should use whichever
     * the server treats as authoritative.
     */
    @SerializedName("is_expired")
    private int isExpired;   // 是否过期（ 0：未过期 1：已过期 ）

    @SerializedName("is_encrypted")
    private int isEncrypted;  // 是否加密 （ 0：未加密  1：已加密 ）

    @SerializedName("is_execed")
    private int isExeced;   // 是否已执行

    @SerializedName("is_append")
    private int isAppend;   // 是否执行追加

    /**
     * Holds the target id only; this class never checks it against isAppend.
     */
    @SerializedName("append_id")
    private int appendId;  //  追加到目标ID

    @SerializedName("is_force")
    private int isForce;   // 是否强制查看

    @SerializedName("allow_edit")
    private int allowEdit;   // 是否支持编辑

    /**
     * Read from "allow_sync" as 0 or 1, like the other int flags.
     */
    @SerializedName("allow_sync")
    private int allowSync;

    @SerializedName("is_canceled")
    private int isCanceled;  // 是否取消了此分享 （ 0：未取消 1：已取消 ）

    private String fingerprint;   //  数据指纹

    /**
     * The accessors only read and write; none of them validates or converts values.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public long getExpTime() {
        return expTime;
    }

    public void setExpTime(long expTime) {
        this.expTime = expTime;
    }

    public int getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(int isExpired) {
        this.isExpired = isExpired;
    }

    public int getIsEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(int isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public int getIsExeced() {
        return isExeced;
    }

    public void setIsExeced(int isExeced) {
        this.isExeced = isExeced;
    }

    public int getIsAppend() {
        return isAppend;
    }

    public void setIsAppend(int isAppend) {
        this.isAppend = isAppend;
    }

    public int getAppendId() {
        return appendId;
    }

    public void setAppendId(int appendId) {
        this.appendId = appendId;
    }

    public int getIsForce() {
        return isForce;
    }

    public void setIsForce(int isForce) {
        this.isForce = isForce;
    }

    public int getAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(int allowEdit) {
        this.allowEdit = allowEdit;
    }

    public int getAllowSync() {
        return allowSync;
    }

    public void setAllowSync(int allowSync) {
        this.allowSync = allowSync;
    }

    public int getIsCanceled() {
        return isCanceled;
    }

    public void setIsCanceled(int isCanceled) {
        this.isCanceled = isCanceled;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    /**
     * Lists all sixteen fields, suited for logging a parsed record.
     */
    @Override
    public String toString() {
        return "ShareRecord{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", ctime=" + ctime +
                ", expTime=" + expTime +
                ", isExpired=" + isExpired +
                ", isEncrypted=" + isEncrypted +
                ", isExeced=" + isExeced +
                ", isAppend=" + isAppend +
                ", appendId=" + appendId +
                ", isForce=" + isForce +
                ", allowEdit=" + allowEdit +
                ", allowSync=" + allowSync +
                ", isCanceled=" + isCanceled +
                ", fingerprint='" + fingerprint + '\'' +
                '}';
    }
}
