package com.lenovo.smartpan.model.serverapi.bean;

/**
 * One file of a new link share, sent by Gson in the "files" array of
 * POST /oneserver/api/v2/user/share/file: {"id" (device file id), "type" ("dir" or the file type),
 * "name", "size" (bytes), "time" (modification time, seconds)}. Built from the device's
 * /oneapi/file "info" answer (ShareQrActivity).
 */
public class ShareFileInfo {
    private int id;
    private String type;
    private String name;
    private long size;
    private long time;

    public ShareFileInfo(int id, String type, String name, long size, long time) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.size = size;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "ShareFileInfo{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", time=" + time +
                '}';
    }
}
