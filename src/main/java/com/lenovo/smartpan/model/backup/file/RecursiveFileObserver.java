/*
 * Keeps one SingleObserver per watched folder in mObservers, keyed by absolute path, and sends
 * every event from them into the outer onEvent with that folder's path. Created files wait in
 * mPendingFiles until their CLOSE_WRITE, and new folders get observers of their own. All of this
 * shared state changes only under this object's monitor. Callbacks run after the monitor is
 * released. startWatching must come before any reports, and stopWatching drops all observers and
 * pending files so that watching can start again.
 */
package com.lenovo.smartpan.model.backup.file;

import android.os.FileObserver;

import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches a folder and all its (non-hidden) subfolders, including folders created later, and tells
 * the callback of every file that appears in them. The mask says which appearances count
 * (FileObserver.CREATE and/or MOVED_TO; 384 is both). A created file is reported once it has been
 * written and closed, a moved-in file at once.
 */
public class RecursiveFileObserver {
    private static final String TAG = RecursiveFileObserver.class.getSimpleName();

    private final BackupFile mBackupFile;
    private final String mPath;
    private final int mMask;
    private final OnObserverCallback mCallback;
    private final Map<String, SingleObserver> mObservers = new HashMap<>();
    /** Files created and not yet closed. */
    private final Set<String> mPendingFiles = new HashSet<>();
    /**
     * Stops a second start from adding observers twice, and makes onEvent drop events that arrive
     * after stopWatching.
     */
    private boolean isWatching = false;

    public RecursiveFileObserver(String path, int mask, OnObserverCallback callback) {
        this(null, path, mask, callback);
    }

    public RecursiveFileObserver(BackupFile backupFile, String path, int mask, OnObserverCallback callback) {
        this.mBackupFile = backupFile;
        this.mPath = path;
        this.mMask = mask;
        this.mCallback = callback;
    }

    public String getmPath() {
        return mPath;
    }

    public BackupFile getBackupFile() {
        return mBackupFile;
    }

    public synchronized void startWatching() {
        // If mPath is not a directory, collectDirs returns nothing, yet isWatching is still set,
        // so later calls stay no-ops until stopWatching.
        if (isWatching || mPath == null) {
            return;
        }
        isWatching = true;
        List<File> dirs = new ArrayList<>();
        collectDirs(new File(mPath), dirs);
        for (File dir : dirs) {
            watch(dir.getAbsolutePath());
        }
        LogUtils.p(LogLevel.DEBUG, TAG, "Watching " + mPath + " (" + dirs.size() + " folders)");
    }

    public synchronized void stopWatching() {
        isWatching = false;
        for (SingleObserver observer : mObservers.values()) {
            observer.stopWatching();
        }
        mObservers.clear();
        // A file created before the stop and closed after it is no longer pending, so it is never
        // reported.
        mPendingFiles.clear();
    }

    /**
     * Depth-first, each folder before its children. The starting folder is added even if hidden,
     * and an unlistable folder (null listFiles) is kept without children.
     */
    private static void collectDirs(File dir, List<File> out) {
        if (!dir.isDirectory()) {
            return;
        }
        out.add(dir);
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory() && !child.isHidden()) {
                collectDirs(child, out);
            }
        }
    }

    /** Caller holds this monitor. */
    private void watch(String dirPath) {
        // A folder reached twice, for example by overlapping CREATE and MOVED_TO events, keeps its
        // first observer.
        if (mObservers.containsKey(dirPath)) {
            return;
        }
        SingleObserver observer = new SingleObserver(dirPath);
        mObservers.put(dirPath, observer);
        observer.startWatching();
    }

    /**
     * Runs on the FileObserver's event thread. A null name means the event concerns the watched
     * folder itself.
     */
    private void onEvent(String dirPath, int event, String name) {
        if (name == null) {
            // The observer is dropped only when the folder is really gone; a folder that still
            // exists keeps its observer.
            if ((event & (FileObserver.DELETE_SELF | FileObserver.MOVE_SELF)) != 0 && !new File(dirPath).isDirectory()) {
                synchronized (this) {
                    SingleObserver observer = mObservers.remove(dirPath);
                    if (observer != null) {
                        observer.stopWatching();
                    }
                }
            }
            return;
        }
        // A name starting with "." is ignored, for folders as well as files.
        if (name.startsWith(".")) {
            return;
        }
        File file = new File(dirPath, name);
        String path = file.getAbsolutePath();
        boolean report = false;
        List<File> movedIn = new ArrayList<>();
        // Changes shared state under the monitor but collects the files to report, so the callback
        // is called without holding the lock.
        synchronized (this) {
            if (!isWatching) {
                return;
            }
            if ((event & (FileObserver.CREATE | FileObserver.MOVED_TO)) != 0 && file.isDirectory()) {
                // A new folder: watch it and report the files already moved into it.
                List<File> dirs = new ArrayList<>();
                collectDirs(file, dirs);
                for (File dir : dirs) {
                    watch(dir.getAbsolutePath());
                }
                // With a CREATE-only mask, files already inside a moved-in folder are not
                // reported; only files created there later are.
                if ((mMask & FileObserver.MOVED_TO) != 0) {
                    for (File dir : dirs) {
                        File[] children = dir.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                if (child.isFile() && !child.isHidden()) {
                                    movedIn.add(child);
                                }
                            }
                        }
                    }
                }
            } else if ((event & FileObserver.CREATE) != 0 && (mMask & FileObserver.CREATE) != 0) {
                mPendingFiles.add(path);
            } else if ((event & FileObserver.CLOSE_WRITE) != 0) {
                // Reports only files whose CREATE was seen. A file already present that is
                // rewritten and closed is not reported, and a second close finds nothing pending.
                report = mPendingFiles.remove(path);
            } else if ((event & FileObserver.MOVED_TO) != 0 && (mMask & FileObserver.MOVED_TO) != 0) {
                report = true;
            }
        }
        for (File child : movedIn) {
            notifyAdd(child);
        }
        // The file may have been removed or replaced by a folder since the event, so it is checked
        // again.
        if (report && file.isFile()) {
            notifyAdd(file);
        }
    }

    private void notifyAdd(File file) {
        LogUtils.p(LogLevel.DEBUG, TAG, "File added: " + file.getAbsolutePath());
        if (mCallback != null) {
            mCallback.onAdd(mBackupFile, file);
        }
    }

    private class SingleObserver extends FileObserver {
        private final String dirPath;

        SingleObserver(String dirPath) {
            // Always listens for creates, moves, closes and the folder's own removal, whatever the
            // mask, because folder tracking and reporting on close depend on them.
            super(dirPath, mMask | FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE
                    | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF);
            this.dirPath = dirPath;
        }

        @Override
        public void onEvent(int event, String path) {
            // Masking with ALL_EVENTS removes extra flag bits from the event, so the event-kind
            // checks in onEvent compare plain event kinds.
            RecursiveFileObserver.this.onEvent(dirPath, event & FileObserver.ALL_EVENTS, path);
        }
    }

    public interface OnObserverCallback {
        void onAdd(BackupFile backupFile, File file);
    }
}
