/*
 * Holds one backup record that Gson maps from JSON. Snake_case keys such as app_ver, cli_ver,
 * sys_ver, create_at and update_at bind to camelCase fields through @SerializedName, while client,
 * count, id and version match by field name. Every member is a plain getter or setter with no
 * checks or conversion.
 */
package com.lenovo.smartpan.model.backup.comcontacts;

import com.google.gson.annotations.SerializedName;

public class BackupRecordsItem {
    /**
     * The annotation fixes the JSON key as app_ver, so renaming the Java field does not change
     * what is read or written.
     */
    @SerializedName("app_ver")
    private String appVersion;

    private String client;

    @SerializedName("cli_ver")
    private String clientVersion;

    private int count;

    /**
     * Kept as the raw number from the create_at key; nothing here converts or checks its unit.
     */
    @SerializedName("create_at")
    private long createTime;

    private int id;

    @SerializedName("sys_ver")
    private String sysVersion;

    /**
     * Raw value of the update_at key, stored as is like createTime.
     */
    @SerializedName("update_at")
    private long updateTime;

    private String version;

    public String getAppVersion() {
        return appVersion;
    }

    public String getClient() {
        return client;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public int getCount() {
        return count;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getId() {
        return id;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getVersion() {
        return version;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
