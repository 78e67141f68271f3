package com.lenovo.smartpan.model.oneos.qbt;

/**
 * Constants of the device's qBittorrent tasks.
 */
public class QbtContants {
    /** Task status shown by the app. */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_FAILED = 5;

    /** Category of the tasks added from the Tianyi cloud; normal tasks have "". */
    public static final String CATEGORY_TIANYI = "Telecom";

    private QbtContants() {
    }

    /**
     * Maps a qBittorrent torrent "state" (WebAPI v2 torrents/info) to the app's status:
     * 1 downloading, 2 waiting, 3 paused, 4 finished, 5 failed. A finished torrent keeps status 4
     * whatever its seeding state; an unknown or missing state counts as waiting.
     */
    public static int getQbtTaskStatus(String qbtState) {
        if (qbtState == null) {
            return STATUS_WAITING;
        }
        switch (qbtState) {
            case "downloading":
            case "forcedDL":
            case "metaDL":
            case "forcedMetaDL":
            case "allocating":
            case "moving":
                return STATUS_DOWNLOADING;
            case "queuedDL":
            case "stalledDL":
            case "checkingDL":
            case "checkingResumeData":
                return STATUS_WAITING;
            case "pausedDL":
            case "stoppedDL":
                return STATUS_PAUSED;
            case "uploading":
            case "forcedUP":
            case "stalledUP":
            case "queuedUP":
            case "checkingUP":
            case "pausedUP":
            case "stoppedUP":
                return STATUS_FINISHED;
            case "error":
            case "missingFiles":
                return STATUS_FAILED;
            default:
                return STATUS_WAITING;
        }
    }
}
