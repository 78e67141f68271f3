package com.lenovo.smartpan.model.backup.wechat;

import com.lenovo.smartpan.model.phone.LocalFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the files of one kind found in the given folders and their subfolders (the WeChat
 * folders): PICTURE, VIDEO, DOC, OTHER (none of those three) or any other type for all files.
 * Each doScanFiles() scans again in the background (for the type set last) and hands the files,
 * newest first, to the listener on that background thread.
 */
public class ScanningDirThread extends Thread {
    private static final int MAX_DEPTH = 10;

    private final ArrayList<String> mPathList;
    private final OnScanFileListener mListener;
    private final boolean includeHidden;
    private volatile LocalFileType mFileType;
    /** Counts scans, so only the newest one reports. */
    private volatile int mScanId = 0;

    /**
     * @param includeHidden whether hidden files and folders are listed too
     */
    public ScanningDirThread(ArrayList<String> pathList, OnScanFileListener listener, LocalFileType fileType,
                             boolean includeHidden) {
        super("ScanningDirThread");
        this.mPathList = pathList == null ? new ArrayList<String>() : pathList;
        this.mListener = listener;
        this.mFileType = fileType;
        this.includeHidden = includeHidden;
    }

    public void setFileType(LocalFileType fileType) {
        this.mFileType = fileType;
    }

    /**
     * Starts a new scan on a background thread.
     */
    public void doScanFiles() {
        final int id = ++mScanId;
        new Thread("ScanningDirThread-scan") {
            @Override
            public void run() {
                scan(id);
            }
        }.start();
    }

    @Override
    public void run() {
        scan(++mScanId);
    }

    private void scan(int id) {
        LocalFileType type = mFileType;
        List<File> files = new ArrayList<>();
        for (String path : new ArrayList<>(mPathList)) {
            collect(new File(path), type, files, 0);
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<LocalFile> result = new ArrayList<>();
        for (File file : files) {
            result.add(new LocalFile(file));
        }
        if (id == mScanId && mListener != null) {
            mListener.onComplete(result);
        }
    }

    private void collect(File dir, LocalFileType type, List<File> out, int depth) {
        if (depth > MAX_DEPTH || !dir.isDirectory()) {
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
                collect(child, type, out, depth + 1);
            } else if (matches(child.getName(), type)) {
                out.add(child);
            }
        }
    }

    private static boolean matches(String name, LocalFileType type) {
        if (type == null) {
            return true;
        }
        switch (type) {
            case PICTURE:
                return FileUtils.isPictureFile(name);
            case VIDEO:
                return FileUtils.isVideoFile(name);
            case DOC:
                return FileUtils.isDocFile(name);
            case OTHER:
                return !FileUtils.isPictureFile(name) && !FileUtils.isVideoFile(name) && !FileUtils.isDocFile(name);
            default:
                return true;
        }
    }

    public interface OnScanFileListener {
        void onComplete(ArrayList<LocalFile> fileList);
    }
}
