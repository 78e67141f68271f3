package com.lenovo.smartpan.model.oneos.aria;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of one aria2 task (aria2.tellActive/tellWaiting/tellStopped result[]): {"gid",
 * "status" ("active", "waiting", "paused", "error", "complete", "removed"), "totalLength",
 * "completedLength", "downloadSpeed" (decimal strings), "files" [AriaFile], "bittorrent"
 * (BT tasks only), "dir", "errorCode"}.
 */
public class AriaInfo {
    private String gid;
    private String status;
    private String totalLength;
    private String completedLength;
    private String downloadSpeed;
    private String dir;
    private String errorCode;
    private List<AriaFile> files;
    private BitTorrent bittorrent;

    public String getGid() {
        return gid;
    }

    public String getStatus() {
        return status;
    }

    public String getTotalLength() {
        return totalLength;
    }

    public String getCompletedLength() {
        return completedLength;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public String getDir() {
        return dir;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The task's files; empty, never null, when the answer has none.
     */
    public List<AriaFile> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }

    public BitTorrent getBittorrent() {
        return bittorrent;
    }

    @Override
    public String toString() {
        return "AriaInfo{" +
                "gid='" + gid + '\'' +
                ", status='" + status + '\'' +
                ", completedLength='" + completedLength + '\'' +
                ", totalLength='" + totalLength + '\'' +
                '}';
    }
}
