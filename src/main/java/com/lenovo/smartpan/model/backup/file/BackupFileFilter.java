package com.lenovo.smartpan.model.backup.file;

import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Accepts only non-hidden, non-empty files modified strictly after lastBackupTime. fileType 1
 * picks pictures, 2 videos, 3 audio, 4 documents; any other value rejects everything.
 */
public class BackupFileFilter implements FileFilter {
    private long lastBackupTime;
    private int fileType;

    public BackupFileFilter(int fileType, long lastBackupTime) {
        this.lastBackupTime = lastBackupTime;
        this.fileType = fileType;
    }

    /**
     * A last backup time that a finished upload may store: time, kept below every other file still
     * queued, running or failed, so that accept() lets a later scan find those files again. The
     * caller holds the list's lock.
     */
    static long belowQueued(long time, UploadElement done, List<UploadElement> queued) {
        for (UploadElement element : queued) {
            if (element != done) {
                time = Math.min(time, element.getFile().lastModified() - 1);
            }
        }
        return time;
    }

    @Override
    public boolean accept(File file) {
        if (file.isHidden() || file.length() <= 0) {
            return false; // 不扫描隐藏的文件，长度为 0 的文件
        }
        if (file.isDirectory()) {
            return false; //不扫描文件夹
        }

        // 是否需要安照修改时间过滤掉检查过的文件
        if (file.lastModified() <= lastBackupTime) {
            return false;
        }
        // A file whose timestamp equals lastBackupTime was already rejected as backed up.
        if (fileType == 1 && FileUtils.isPictureFile(file.getName())) {
            return true;
        }

        if (fileType == 2 && FileUtils.isVideoFile(file.getName())) {
            return true;
        }

        if (fileType == 3 && FileUtils.isAudioFile(file.getName())) {
            return true;
        }

        if (fileType == 4 && FileUtils.isDocFile(file.getName())) {
            return true;
        }
        return false;
    }
}
