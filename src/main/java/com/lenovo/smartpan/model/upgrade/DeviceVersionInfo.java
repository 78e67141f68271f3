/*
 * Holds one firmware release exactly as parsed, with plain getters and setters and no checks or
 * defaults of its own. Getters return the stored lists themselves, so a caller who edits a
 * returned list changes this object.
 */
package com.lenovo.smartpan.model.upgrade;

import java.util.ArrayList;

/**
 * Gson model of a device firmware release: {"ver", "url", "size" (bytes), "time" (display text),
 * "force" (1 = the update is mandatory), "log", "tip", "warning" (lists of lines)}.
 */
public class DeviceVersionInfo {
    private String ver;
    private String url;
    /**
     * A primitive, so it reads 0 when the field is absent from the JSON.
     */
    private long size;
    private String time;
    /**
     * Compared as an int; the code here gives no meaning to values other than 1.
     */
    private int force;
    /**
     * Gson leaves these lists null when the key is absent, so callers must handle null as well as
     * empty.
     */
    private ArrayList<String> log;
    private ArrayList<String> tip;
    private ArrayList<String> warning;

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getForce() {
        return force;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public ArrayList<String> getLog() {
        return log;
    }

    public void setLog(ArrayList<String> log) {
        this.log = log;
    }

    public ArrayList<String> getTip() {
        return tip;
    }

    public void setTip(ArrayList<String> tip) {
        this.tip = tip;
    }

    public ArrayList<String> getWarning() {
        return warning;
    }

    public void setWarning(ArrayList<String> warning) {
        this.warning = warning;
    }

    /**
     * Leaves out the three lists.
     */
    @Override
    public String toString() {
        return "DeviceVersionInfo{" +
                "ver='" + ver + '\'' +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", time='" + time + '\'' +
                ", force=" + force +
                '}';
    }
}
