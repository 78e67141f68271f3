package com.lenovo.smartpan.model.phone;

import java.io.File;
import java.io.Serializable;

/**
 * A file or folder on the phone, as the local lists show it. Two entries are equal when they
 * stand for the same path.
 */
public class LocalFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File file;
    /** True for the folder downloads are saved into. */
    private boolean isDownloadDir = false;
    /** True for a folder the phone backup saves. */
    private boolean isBackupDir = false;

    public LocalFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long length() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * Date of the entry in milliseconds (its modification time), used to sort newest first.
     */
    public long getDate() {
        return file.lastModified();
    }

    public boolean isDownloadDir() {
        return isDownloadDir;
    }

    public void setIsDownloadDir(boolean isDownloadDir) {
        this.isDownloadDir = isDownloadDir;
    }

    public boolean isBackupDir() {
        return isBackupDir;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalFile)) {
            return false;
        }
        return file.getAbsolutePath().equals(((LocalFile) o).file.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return file.getAbsolutePath().hashCode();
    }

    @Override
    public String toString() {
        return "LocalFile{" + file.getAbsolutePath() + "}";
    }
}
