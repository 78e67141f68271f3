package com.lenovo.smartpan.model.oneos.qbt;

/**
 * A .torrent file offered for a new BT task: on the phone (isLocal, filePath is a file system
 * path) or on the device (filePath is a device path). size and time are display texts.
 */
public class TorrentFile {
    private String fileName;
    private String filePath;
    private String size;
    private String time;
    private boolean isLocal;

    public TorrentFile(String fileName, String filePath, String size, String time, boolean isLocal) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.size = size;
        this.time = time;
        this.isLocal = isLocal;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSize() {
        return size;
    }

    public String getTime() {
        return time;
    }

    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public String toString() {
        return "TorrentFile{" +
                "fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", isLocal=" + isLocal +
                '}';
    }
}
