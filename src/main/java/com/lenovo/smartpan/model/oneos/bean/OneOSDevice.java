/*
 * Carries one device's details as mutable fields: name, status, WAN and LAN addresses, domain,
 * serial number, MAC, the version, verno and deviceVer strings, a selection flag and an admin
 * flag. Every field starts at its default (null, false or 0) and changes only through the setters
 * or the public deviceVer field, so readers must allow for nulls until a caller fills them. The
 * class implements Serializable, and every field is a String, boolean or int, so the whole object
 * can go through Java serialization. toString prints all twelve fields.
 */
package com.lenovo.smartpan.model.oneos.bean;

import java.io.Serializable;

public class OneOSDevice implements Serializable {

    private String deviceName = null;
    private String deviceStatus = null;
    private String deviceWanIP = null;
    private String deviceLanIP = null;
    private String deviceDomain = null;
    private String deviceSN = null;
    private String deviceMac = null;
    /**
     * Starts false and changes only through setDeviceSelected; no other field depends on it.
     */
    private boolean deviceSelected = false;

    /**
     * Kept as an int rather than a boolean; setIsAdmin stores any int unchanged, and this class
     * gives no meaning to values other than the default 0.
     */
    private int isAdmin = 0; // 用于标记当前登陆用户是否拥有设备的管理权限
    private String version = null;

    private String verno = null;
    /**
     * Unlike the other fields this one is public, so code can write it directly as well as through
     * setDeviceVer. Both routes change the same value that getDeviceVer and toString read.
     */
    public String deviceVer = null;

    public OneOSDevice() {
    }

    public String getDeviceDomain() {
        return deviceDomain;
    }

    public String getDeviceLanIP() {
        return deviceLanIP;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public String getDeviceVer() {
        return deviceVer;
    }

    public String getDeviceWanIP() {
        return deviceWanIP;
    }


    public int getIsAdmin() {
        return isAdmin;
    }

    public String getVerno() {
        return verno;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDeviceSelected() {
        return deviceSelected;
    }

    public void setDeviceDomain(String deviceDomain) {
        this.deviceDomain = deviceDomain;
    }

    public void setDeviceLanIP(String deviceLanIP) {
        this.deviceLanIP = deviceLanIP;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public void setDeviceSelected(boolean deviceSelected) {
        this.deviceSelected = deviceSelected;
    }


    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setDeviceVer(String deviceVer) {
        this.deviceVer = deviceVer;
    }

    public void setDeviceWanIP(String deviceWanIP) {
        this.deviceWanIP = deviceWanIP;
    }


    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setVerno(String verno) {
        this.verno = verno;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * String fields are wrapped in single quotes, while verno, deviceSelected and isAdmin are
     * printed bare; a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "OneOSDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", deviceStatus='" + deviceStatus + '\'' +
                ", deviceWanIP='" + deviceWanIP + '\'' +
                ", deviceLanIP='" + deviceLanIP + '\'' +
                ", deviceDomain='" + deviceDomain + '\'' +
                ", deviceSN='" + deviceSN + '\'' +
                ", deviceMac='" + deviceMac + '\'' +
                ", deviceSelected=" + deviceSelected +
                ", isAdmin=" + isAdmin +
                ", version='" + version + '\'' +
                ", verno=" + verno +
                ", deviceVer='" + deviceVer + '\'' +
                '}';
    }
}
