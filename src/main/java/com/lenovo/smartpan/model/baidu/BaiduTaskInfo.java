package com.lenovo.smartpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one Baidu-side transfer task (GET https://pan.baidu.com/rest/2.0/xpan/nas
 * method=progress, "list"[]): {"task_id", "name", "size" (total bytes), "cur_size" (bytes done),
 * "speed" (bytes/s), "status" (BaiduContants.TASK_STATUS_*), "ctime" (creation, seconds)}.
 */
public class BaiduTaskInfo {
    @SerializedName("task_id")
    private long taskId;
    private String name;
    private long size;
    @SerializedName("cur_size")
    private long curSize;
    private long speed;
    private int status;
    private long ctime;

    public long getTaskId() {
        return taskId;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getCurSize() {
        return curSize;
    }

    public long getSpeed() {
        return speed;
    }

    public int getStatus() {
        return status;
    }

    public long getCtime() {
        return ctime;
    }

    @Override
    public String toString() {
        return "BaiduTaskInfo{" +
                "taskId=" + taskId +
                ", name='" + name + '\'' +
                ", status=" + status +
                '}';
    }
}
