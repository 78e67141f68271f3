package com.lenovo.smartpan.model.backup.file;

import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.dao.BackupFileDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Scans the backup folders of one type (1 pictures, 2 videos, 3 audio, 4 documents), subfolders
 * included, for files changed after the folder's last backup time (BackupFileFilter), and hands
 * each folder's finds to the listener as backup uploads (check on, action "backup") into
 * PRE_BANCKUP_*_BY_FOLDER + name of the file's folder + "/", oldest first. Folders given later by
 * setBackupFile are scanned too, also after the first pass has ended.
 */
public class ScanningFileThread extends Thread {
    private static final String TAG = ScanningFileThread.class.getSimpleName();
    private static final int MAX_DEPTH = 10;

    private final int mType;
    private final OnScanFileListener mListener;
    /** Folders to scan with their last backup time. */
    private final LinkedList<Object[]> mQueue = new LinkedList<>();
    private volatile boolean isStopped = false;
    private boolean isScanning = false;

    public ScanningFileThread(List<BackupFile> backupFiles, OnScanFileListener listener, int type) {
        super("ScanningFileThread-" + type);
        this.mListener = listener;
        this.mType = type;
        if (backupFiles != null) {
            for (BackupFile backupFile : backupFiles) {
                Long time = backupFile.getTime();
                mQueue.add(new Object[]{backupFile.getPath(), time == null ? 0L : time});
            }
        }
    }

    /**
     * Adds a folder to scan, with the last backup time saved for it (0 when none).
     */
    public void setBackupFile(String path) {
        if (path == null || isStopped) {
            return;
        }
        long time = 0;
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session != null && session.getUserInfo() != null && session.getDeviceInfo() != null) {
            BackupFile info = BackupFileDao.getBackupInfo(session.getUserInfo().getUid(),
                    session.getDeviceInfo().getSn(), path, mType);
            if (info != null && info.getTime() != null) {
                time = info.getTime();
            }
        }
        boolean startHelper;
        synchronized (mQueue) {
            mQueue.add(new Object[]{path, time});
            // The first pass is over: scan this folder on a thread of its own.
            startHelper = !isScanning && getState() != State.NEW;
            if (startHelper) {
                isScanning = true;
            }
        }
        if (startHelper) {
            new Thread("ScanningFileThread-add") {
                @Override
                public void run() {
                    scanQueue();
                }
            }.start();
        }
    }

    public void stopScanThread() {
        isStopped = true;
        synchronized (mQueue) {
            mQueue.clear();
        }
        interrupt();
    }

    @Override
    public void run() {
        synchronized (mQueue) {
            if (isScanning) {
                return;
            }
            isScanning = true;
        }
        scanQueue();
    }

    private void scanQueue() {
        while (!isStopped) {
            Object[] next;
            synchronized (mQueue) {
                next = mQueue.poll();
                if (next == null) {
                    isScanning = false;
                    return;
                }
            }
            String path = (String) next[0];
            long time = (Long) next[1];
            ArrayList<UploadElement> elements = scanFolder(path, time);
            LogUtils.p(LogLevel.DEBUG, TAG, "Scanned " + path + ": " + elements.size() + " to back up");
            if (!isStopped && mListener != null) {
                mListener.onComplete(elements, elements.size());
            }
        }
    }

    private ArrayList<UploadElement> scanFolder(String path, long time) {
        List<File> files = new ArrayList<>();
        collect(new File(path), new BackupFileFilter(mType, time), files, 0);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        ArrayList<UploadElement> elements = new ArrayList<>();
        String prefix = getTargetPrefix(mType);
        for (File file : files) {
            String toPath = prefix + file.getParentFile().getName() + File.separator;
            elements.add(new UploadElement(file, toPath, true, "backup"));
        }
        return elements;
    }

    private void collect(File dir, BackupFileFilter filter, List<File> out, int depth) {
        if (isStopped || depth > MAX_DEPTH || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (!child.isHidden()) {
                    collect(child, filter, out, depth + 1);
                }
            } else if (filter.accept(child)) {
                out.add(child);
            }
        }
    }

    private static String getTargetPrefix(int type) {
        switch (type) {
            case 2:
                return Constants.PRE_BANCKUP_VIDEO_BY_FOLDER;
            case 3:
                return Constants.PRE_BANCKUP_MUSIC_BY_FOLDER;
            case 4:
                return Constants.PRE_BANCKUP_DOC_BY_FOLDER;
            case 1:
            default:
                return Constants.PRE_BANCKUP_PICTURE_BY_FOLDER;
        }
    }

    public interface OnScanFileListener {
        /**
         * @param elements uploads found in one folder
         * @param count    how many files were found to back up
         */
        void onComplete(ArrayList<UploadElement> elements, int count);
    }
}
