package com.lenovo.smartpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the "files" array of a device net-disk "download" request
 * (POST /oneapi/app/netdisk/baidu or /tianyi, OneOSBDAddTaskAPI.addDownload), written by Gson:
 * {"id" (the cloud file id: Baidu fs_id / Tianyi file id, as a decimal string), "path" (the cloud
 * path), "size" (bytes), "isdir" (1 folder, 0 file), "name" (file name; only when set)}.
 */
public class AddTaskBean {
    private String id;
    private String path;
    private long size;
    @SerializedName("isdir")
    private int isDir;
    @SerializedName("name")
    private String fileName;

    public AddTaskBean(String id, String path, long size, int isDir) {
        this.id = id;
        this.path = path;
        this.size = size;
        this.isDir = isDir;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public int getIsDir() {
        return isDir;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "AddTaskBean{" +
                "id='" + id + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", isDir=" + isDir +
                '}';
    }
}
