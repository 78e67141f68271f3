package com.lenovo.smartpan.model.oneos.bean;

import com.lenovo.smartpan.R;

import java.util.ArrayList;

/**
 * One group of the "operation" group reply (recent activity): a tag naming the group, the kind of
 * files in it (ftype "pic", "video", "audio" or "file"), what was done (action, e.g. "upload",
 * "backup", "wechat", "copy", "move"), from which client ("android", "ios", ...) and when (utime, in
 * seconds). The files are fetched afterwards per tag and kept in fileList.
 */
public class ActionRecord {
    private String tag;
    private String ftype;
    private String action;
    private String client;
    private long utime;
    private ArrayList<OneOSFile> fileList;

    public String getTag() {
        return tag;
    }

    public String getFtype() {
        return ftype;
    }

    public String getClient() {
        return client;
    }

    public long getUtime() {
        return utime;
    }

    /**
     * The action as a string resource id, ready to be shown after the client name.
     */
    public int getAction() {
        if (action == null) {
            return R.string.recent_action_other;
        }
        switch (action.toLowerCase()) {
            case UploadAction.UPLOAD:
                return R.string.recent_action_upload;
            case UploadAction.BACKUP:
                return R.string.recent_action_backup;
            case UploadAction.WECHAT:
                return R.string.recent_action_wechat;
            case "copy":
                return R.string.recent_action_copy;
            case "move":
                return R.string.recent_action_move;
            default:
                return R.string.recent_action_other;
        }
    }

    public ArrayList<OneOSFile> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<OneOSFile> fileList) {
        this.fileList = fileList;
    }
}
