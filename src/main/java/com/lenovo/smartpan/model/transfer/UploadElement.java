/*
 * Describes one upload task: a local source File, the destination path, and flags for checking,
 * overwriting and the upload action. Source path, name and size are read from the File on each
 * call rather than stored, so they follow the file on disk. Every constructor that takes a file
 * sets type to 0.
 */
package com.lenovo.smartpan.model.transfer;

import java.io.File;

public class UploadElement extends TransferElement {

    /**
     * Must be set before getSrcPath, getSrcName or getSize is called; the no-argument constructor
     * leaves it null.
     */
    private File file; //源文件

    private boolean check = false; //是否校验文件


    private boolean overwrite = false; //是否覆盖 目的地同名文件

    private long backupId;

    //上传文件的action标志
    private String uploadAction = "upload";

    public UploadElement() {
    }

    public UploadElement(File file, String toPath) {
        this.file = file;
        this.toPath = toPath;
        this.type = 0;
    }

    public UploadElement(File file, String toPath, boolean check) {
        this.file = file;
        this.toPath = toPath;
        this.check = check;
        this.type = 0;
    }

    public UploadElement(File file, String toPath, boolean check, String uploadAction) {
        this.file = file;
        this.toPath = toPath;
        this.check = check;
        this.uploadAction = uploadAction;
        this.type = 0;
    }

    /**
     * True for an absolute destination, e.g. "/photos" gives true and "photos" gives false; toPath
     * must not be null here.
     */
    public boolean isUploadToPrivateDir() {
        return toPath.startsWith("/");
    }

    @Override
    public String getSrcPath() {
        return file.getPath();
    }

    @Override
    public String getSrcName() {
        return file.getName();
    }

    @Override
    public long getSize() {
        // File.length() is read on each call, so the result is 0 once the file no longer exists.
        return file.length();
    }

    @Override
    public boolean isDownload() {
        // Upload elements always report that they are not downloads and not records.
        return false;
    }

    @Override
    public boolean isRecord() {
        return false;
    }

    @Override
    public String toString() {
        // Prints the inherited fields; the srcPath shown is that field, not the path taken from
        // file.
        return "UploadElement{" +
                "pid='" + pid + '\'' +
                ", url='" + url + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", offset=" + offset +
                ", length=" + length +
                ", time=" + time +
                ", speed=" + speed +
                ", state=" + state +
                ", tmpName='" + tmpName + '\'' +
                ", type=" + type +
                '}';
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public long getBackupId() {
        return backupId;
    }

    public void setBackupId(long backupId) {
        this.backupId = backupId;
    }

    public String getUploadAction() {
        return uploadAction;
    }

    public void setUploadAction(String uploadAction) {
        this.uploadAction = uploadAction;
    }
}
