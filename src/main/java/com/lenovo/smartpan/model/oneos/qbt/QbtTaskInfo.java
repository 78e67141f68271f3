package com.lenovo.smartpan.model.oneos.qbt;

/**
 * Gson model of one torrent of qBittorrent's GET /api/v2/torrents/info (proxied by the device at
 * /qbt/api/v2/torrents/info): {"hash", "name", "progress" (0..1), "state", "dlspeed" (bytes/s),
 * "size" (bytes), "category"}.
 */
public class QbtTaskInfo {
    private String hash;
    private String name;
    private float progress;
    private String state;
    private long dlspeed;
    private long size;
    private String category;

    public String getHash() {
        return hash;
    }

    public String getName() {
        return name;
    }

    /**
     * Progress as a fraction from 0 to 1.
     */
    public float getProgress() {
        return progress;
    }

    public String getState() {
        return state;
    }

    /**
     * Download speed in bytes per second.
     */
    public long getDlspeed() {
        return dlspeed;
    }

    public long getSize() {
        return size;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "QbtTaskInfo{" +
                "hash='" + hash + '\'' +
                ", name='" + name + '\'' +
                ", progress=" + progress +
                ", state='" + state + '\'' +
                ", dlspeed=" + dlspeed +
                '}';
    }
}
