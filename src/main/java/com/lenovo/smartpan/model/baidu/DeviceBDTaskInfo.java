package com.lenovo.smartpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one transfer task between the device and a net disk (device POST
 * /oneapi/app/netdisk/baidu or /tianyi, method "list", data[]): {"id", "name", "status"
 * (BaiduContants.TASK_STATUS_*: 0 scanning, 1 waiting, 2 offline, 3 active, 4 paused, 5 complete,
 * 6 failed), "size" (total bytes), "length" (bytes done), "speed" (bytes/s), "ftype" (1 folder,
 * 0 file), "count" (files done) and "total" (files) of a folder task, "to_dir" (target folder)}.
 */
public class DeviceBDTaskInfo {
    private int id;
    private String name;
    private int status;
    private long size;
    private long length;
    private long speed;
    private int ftype;
    private int count;
    private int total;
    @SerializedName("to_dir")
    private String toDir;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        return length;
    }

    public long getSpeed() {
        return speed;
    }

    public int getFtype() {
        return ftype;
    }

    public int getCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public String getToDir() {
        return toDir;
    }

    @Override
    public String toString() {
        return "DeviceBDTaskInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", status=" + status +
                ", length=" + length +
                ", size=" + size +
                '}';
    }
}
