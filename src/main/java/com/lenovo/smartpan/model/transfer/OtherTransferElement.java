package com.lenovo.smartpan.model.transfer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A copy or move task running on the device (not a phone transfer), as the device's task list
 * returns it. state: -1 failed, 0 waiting, 1 running, 3 cancelled, 4 done.
 */
public class OtherTransferElement implements Serializable {
    private String pid;
    /** "cp" copy or "mv" move. */
    private String type;
    private int state;
    /** Source paths of the task. */
    @SerializedName("path")
    private List<String> srcPath;
    @SerializedName("todir")
    private String toPath;
    /** Total bytes. */
    private long size;
    /** Bytes done. */
    private long length;
    /** Number of files in the task. */
    private int total;
    /** Error code of the whole task (0 when none). */
    @SerializedName("errno")
    private int errCode;
    /** Items that failed, each a TaskFailed. */
    @SerializedName("failed")
    private List<TaskFailed> taskFailed;

    public String getPid() {
        return pid;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public int getState() {
        return state;
    }

    public List<String> getSrcPath() {
        return srcPath;
    }

    public String getToPath() {
        return toPath;
    }

    public long getSize() {
        return size;
    }

    public long getLength() {
        return length;
    }

    public int getTotal() {
        return total;
    }

    public int getErrCode() {
        return errCode;
    }

    public List getTaskFailed() {
        return taskFailed;
    }
}
