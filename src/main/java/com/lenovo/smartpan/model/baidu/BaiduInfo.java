package com.lenovo.smartpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the cloud's net-disk bind state of a device (Baidu or Tianyi,
 * /oneserver/api/v1/user/device/baidu and /v2/user/device/tianyi): {"access_token",
 * "device_id", "oauth" (1 = not authorised)}. Kept in LoginManage while the user works with the
 * net disk.
 */
public class BaiduInfo {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("device_id")
    private String deviceId;
    private int oauth;

    public BaiduInfo() {
    }

    /** The account just bound (ServerBaiduBindAPI), authorised. */
    public BaiduInfo(String accessToken, String deviceId) {
        this.accessToken = accessToken;
        this.deviceId = deviceId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getOauth() {
        return oauth;
    }

    @Override
    public String toString() {
        return "BaiduInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", oauth=" + oauth +
                '}';
    }
}
