package com.lenovo.smartpan.model.transfer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One failed item of a device copy/move task (entry of the task's "failed" list).
 */
public class TaskFailed implements Serializable {
    private int errno;
    @SerializedName("errmsg")
    private String errMsg;

    public int getErrno() {
        return errno;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
