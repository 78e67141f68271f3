package com.lenovo.smartpan.model.backup.wechat;

import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Scans the WeChat folders (subfolders included) once for files to back up: pictures, videos,
 * documents and other files, each kind only when its backup is on (setBackupInfo) and only files
 * changed after that kind's last backup time (setBackupTime). The finds go to the listener, oldest
 * first, as uploads into "/来自：微信备份/" (check on, action "wechat").
 */
public class ScanBackupThread extends Thread {
    private static final String TAG = ScanBackupThread.class.getSimpleName();
    private static final String WECHAT_BACKUP_DIR = "/来自：微信备份/";
    private static final int MAX_DEPTH = 10;

    private final ArrayList<String> mPathList;
    private final OnScanFileListener mListener;
    private final boolean includeHidden;
    private volatile boolean isStopped = false;

    private boolean isPic, isVideo, isDoc, isOther;
    private long picTime, videoTime, docTime, otherTime;

    /**
     * @param includeHidden whether hidden files and folders are scanned too
     */
    public ScanBackupThread(ArrayList<String> pathList, OnScanFileListener listener, boolean includeHidden) {
        super("ScanBackupThread");
        this.mPathList = pathList == null ? new ArrayList<String>() : new ArrayList<>(pathList);
        this.mListener = listener;
        this.includeHidden = includeHidden;
    }

    /**
     * Which kinds are backed up.
     */
    public void setBackupInfo(boolean pic, boolean video, boolean doc, boolean other) {
        this.isPic = pic;
        this.isVideo = video;
        this.isDoc = doc;
        this.isOther = other;
    }

    /**
     * Last backup time (modification time of the last file backed up) of each kind.
     */
    public void setBackupTime(long pic, long video, long doc, long other) {
        this.picTime = pic;
        this.videoTime = video;
        this.docTime = doc;
        this.otherTime = other;
    }

    public void stopScanThread() {
        isStopped = true;
        interrupt();
    }

    @Override
    public void run() {
        List<File> files = new ArrayList<>();
        for (String path : mPathList) {
            if (isStopped) {
                return;
            }
            collect(new File(path), files, 0);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        ArrayList<UploadElement> elements = new ArrayList<>();
        for (File file : files) {
            elements.add(new UploadElement(file, WECHAT_BACKUP_DIR, true, "wechat"));
        }
        LogUtils.p(LogLevel.DEBUG, TAG, "WeChat files to back up: " + elements.size());
        if (!isStopped && mListener != null) {
            mListener.onComplete(elements);
        }
    }

    private void collect(File dir, List<File> out, int depth) {
        if (isStopped || depth > MAX_DEPTH || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (!includeHidden && child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, out, depth + 1);
            } else if (child.length() > 0 && isWanted(child)) {
                out.add(child);
            }
        }
    }

    private boolean isWanted(File file) {
        String name = file.getName();
        long modified = file.lastModified();
        if (FileUtils.isPictureFile(name)) {
            return isPic && modified > picTime;
        }
        if (FileUtils.isVideoFile(name)) {
            return isVideo && modified > videoTime;
        }
        if (FileUtils.isDocFile(name)) {
            return isDoc && modified > docTime;
        }
        return isOther && modified > otherTime;
    }

    public interface OnScanFileListener {
        void onComplete(ArrayList<UploadElement> elements);
    }
}
