package com.lenovo.smartpan.model.serverapi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one link share of the user (GET /oneserver/api/v2/user/share/file, data.list[]),
 * with the keys of the share creation answer: {"code", "title", "password" (the extraction code),
 * "create_at", "expired_at" (both in seconds)}.
 */
public class ShareInfo {
    private String code;
    private String title;
    @SerializedName("password")
    private String secret;
    @SerializedName("create_at")
    private long createTime;
    @SerializedName("expired_at")
    private long expiredTime;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Creation time in seconds.
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * Expiry time in seconds.
     */
    public long getExpiredTime() {
        return expiredTime;
    }

    @Override
    public String toString() {
        return "ShareInfo{" +
                "code='" + code + '\'' +
                ", title='" + title + '\'' +
                ", createTime=" + createTime +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
