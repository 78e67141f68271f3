/*
 * Describes a directory record built by Gson: an id, a uid, a type, title, source, client and
 * description, a creation time, the directory's own OneOSFile entry, and a list of files held
 * alongside it. Gson fills cTime from the JSON key create_at and dirInfo from the key file, and
 * the other fields from their own names.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PreferDir {

    private int id;
    private int uid;
    private String type;
    private String title;
    private String path;
    private String source;
    private String client;
    private String desc;
    @SerializedName("create_at")
    private long cTime;
    @SerializedName("file")
    private OneOSFile dirInfo;
    /**
     * Starts as an empty list, so getFileList returns a list rather than null unless setFileList
     * is given null. toString leaves this list out.
     */
    private ArrayList<OneOSFile> fileList = new ArrayList<>();

    public String getClient() {
        return client;
    }

    public String getDesc() {
        return desc;
    }

    public OneOSFile getDirInfo() {
        return dirInfo;
    }

    public ArrayList<OneOSFile> getFileList() {
        return fileList;
    }

    public int getId() {
        return id;
    }

    /**
     * Reads the path from dirInfo rather than the path field, so it throws a NullPointerException
     * while dirInfo is null. A value passed to setPath does not change what this returns.
     */
    public String getPath() {
        return dirInfo.getPath();
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getUid() {
        return uid;
    }

    public long getcTime() {
        return cTime;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDirInfo(OneOSFile dirInfo) {
        this.dirInfo = dirInfo;
    }

    public void setFileList(ArrayList<OneOSFile> fileList) {
        this.fileList = fileList;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Stores into the path field, which only toString reads.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setcTime(long cTime) {
        this.cTime = cTime;
    }

    @Override
    public String toString() {
        return "PreferDir{" +
                "id=" + id +
                ", uid=" + uid +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", path='" + path + '\'' +
                ", source='" + source + '\'' +
                ", client='" + client + '\'' +
                ", desc='" + desc + '\'' +
                ", cTime=" + cTime +
                ", dirInfo=" + dirInfo +
                '}';
    }
}
