package com.lenovo.smartpan.model.oneos.qbt;

/**
 * Gson model of one file of a torrent, from qBittorrent's GET /api/v2/torrents/files?hash=
 * (proxied by the device at /qbt/api/v2/torrents/files): {"name" (path inside the torrent),
 * "size" (bytes), "progress" (0..1), "priority" (0 = not downloaded, above 0 = downloaded)}.
 * The list order gives the file index used by torrents/filePrio.
 */
public class QbtFileInfo {
    private String name;
    private long size;
    private double progress;
    private int priority;

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /**
     * Progress as a fraction from 0 to 1.
     */
    public double getProgress() {
        return progress;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "QbtFileInfo{" +
                "name='" + name + '\'' +
                ", size=" + size +
                ", progress=" + progress +
                ", priority=" + priority +
                '}';
    }
}
