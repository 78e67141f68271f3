package com.lenovo.smartpan.model.serverapi.bean;

import com.google.gson.annotations.SerializedName;
import com.lenovo.smartpan.db.bean.OneServerUserInfo;

/**
 * Gson model of one member of a device in the cloud's member list
 * (GET /oneserver/api/v1/user/device/members): {"uid", "admin" (1 = administrator),
 * "create_at" (seconds), "user": {uid, username, nickname, avatar, login_at}}.
 */
public class OneServerUserDevice {
    private String uid;
    private int admin;
    @SerializedName("create_at")
    private long createAt;
    @SerializedName("user")
    private OneServerUserInfo userInfo;

    public String getUid() {
        return uid;
    }

    public int getAdmin() {
        return admin;
    }

    public boolean isAdmin() {
        return admin == 1;
    }

    public long getCreateAt() {
        return createAt;
    }

    public OneServerUserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return "OneServerUserDevice{" +
                "uid='" + uid + '\'' +
                ", admin=" + admin +
                ", createAt=" + createAt +
                ", userInfo=" + userInfo +
                '}';
    }
}
