/*
 * Holds a local device's identifier strings, IP, name, version fields, a disco_token, and integer
 * status, disconnect and pre-auth codes, with plain getters and setters and no checks. Instances
 * move between components either as a Parcel, whose read and write orders must stay matched, or
 * through Java serialization.
 */
package net.valnerel.cmapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape and any
 * field change makes older serialized data unreadable.
 */
public class LocalDevice implements Parcelable, Serializable {
    /**
     * Parcelable requires this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<LocalDevice> CREATOR = new Creator<LocalDevice>() {
        @Override
        public LocalDevice createFromParcel(Parcel in) {
            return new LocalDevice(in);
        }

        @Override
        public LocalDevice[] newArray(int size) {
            return new LocalDevice[size];
        }
    };
    private String appId;
    private String deviceId;
    private String deviceSn;
    private String partnerId;
    private String device_ip;
    private String name;
    private String ver;
    private String vip;
    private int deviceCode;
    private String disco_token;
    private int status;
    private int disconnect_reason;
    private int pre_auth_step;
    private int pre_auth_code;
    private int pre_disconnect_reason;

    /**
     * Leaves strings null and ints 0 until setters fill them.
     */
    public LocalDevice() {
    }

    /**
     * Order follows writeToParcel, not the declarations: appId is declared first but read fourth,
     * after deviceId, deviceSn and partnerId.
     */
    protected LocalDevice(Parcel in) {
        deviceId = in.readString();
        deviceSn = in.readString();
        partnerId = in.readString();
        appId = in.readString();
        device_ip = in.readString();
        name = in.readString();
        ver = in.readString();
        vip = in.readString();
        // deviceCode sits between vip and disco_token, matching its write position; an int read
        // where a string was written would shift every later field.
        deviceCode = in.readInt();
        disco_token = in.readString();
        status = in.readInt();
        disconnect_reason = in.readInt();
        pre_auth_step = in.readInt();
        pre_auth_code = in.readInt();
        pre_disconnect_reason = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 reports that no file descriptors are written into the parcel.
        return 0;
    }

    public String getAppId() {
        return appId;
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIp() {
        return device_ip;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    /**
     * Accessors use camel case while several fields keep underscores, e.g. getDiscoToken returns
     * disco_token.
     */
    public String getDiscoToken() {
        return disco_token;
    }

    public int getDisconnectReason() {
        return disconnect_reason;
    }

    public String getName() {
        return name;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public int getPreAuthCode() {
        return pre_auth_code;
    }

    public int getPreAuthStep() {
        return pre_auth_step;
    }

    public int getPreDisconnectReason() {
        return pre_disconnect_reason;
    }

    public int getStatus() {
        return status;
    }

    public String getVer() {
        return ver;
    }

    public String getVip() {
        return vip;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceCode(int deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIp(String device_ip) {
        this.device_ip = device_ip;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setDiscoToken(String disco_token) {
        this.disco_token = disco_token;
    }

    public void setDisconnectReason(int disconnect_reason) {
        this.disconnect_reason = disconnect_reason;
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPreAuthCode(int pre_auth_code) {
        this.pre_auth_code = pre_auth_code;
    }

    public void setPreAuthStep(int pre_auth_step) {
        this.pre_auth_step = pre_auth_step;
    }

    public void setPreDisconnectReason(int pre_disconnect_reason) {
        this.pre_disconnect_reason = pre_disconnect_reason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    /**
     * Must write in the same order the Parcel constructor reads; the five trailing ints go last,
     * status through pre_disconnect_reason.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceSn);
        dest.writeString(partnerId);
        dest.writeString(appId);
        dest.writeString(device_ip);
        dest.writeString(name);
        dest.writeString(ver);
        dest.writeString(vip);
        dest.writeInt(deviceCode);
        dest.writeString(disco_token);
        dest.writeInt(status);
        dest.writeInt(disconnect_reason);
        dest.writeInt(pre_auth_step);
        dest.writeInt(pre_auth_code);
        dest.writeInt(pre_disconnect_reason);
    }
}
