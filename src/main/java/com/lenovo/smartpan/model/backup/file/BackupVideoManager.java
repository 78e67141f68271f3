/*
 * Queues local video files for upload and runs the uploads as a backup service on top of
 * TransferManager. A scanning thread and recursive file observers append UploadElement entries to
 * the shared transferList. One dispatcher thread, HandlerQueueThread, starts an UploadFileThread
 * worker for each WAIT element, up to getConcurrent() at a time. Workers report through
 * mUploadProgressListener. Its callbacks keep a per-element speed list that feeds speedsum, and on
 * success they advance the folder's stored backup time and drop the element. The constructor only
 * starts the dispatcher; watching and scanning begin when startBackup runs.
 */
package com.lenovo.smartpan.model.backup.file;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.dao.BackupFileDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.transfer.OnTransferFileListener;
import com.lenovo.smartpan.model.transfer.OnTransferResultListener;
import com.lenovo.smartpan.model.transfer.TransferElement;
import com.lenovo.smartpan.model.transfer.TransferManager;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.model.transfer.UploadFileThread;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.FileUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;
import com.lenovo.smartpan.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BackupVideoManager extends TransferManager<UploadElement> {

    private static final String LOG_TAG = "BackupVideoManager";

    /**
     * Assigned in the constructor and read by addBackup, the dispatcher's Wi-Fi check and
     * onComplete's record lookup; startBackup reads the session from LoginManage instead.
     */
    private LoginSession mLoginSession = null;
    /**
     * Written only in onComplete: the finished file's modified time, adjusted through belowQueued,
     * is stored to the folder record only when it is later than the stored time.
     */
    private long mLastBackupTime = 0;

    /**
     * Created by startBackup, and stopped and cleared by cancel() and onDestroy.
     */
    private ScanningFileThread mBackupThread = null;
    private HandlerQueueThread handlerQueueThread;
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> uploadList, int scanTotal) {
            // Appends every found element and adds scanTotal to mTaskTotal under the list lock,
            // then wakes the dispatcher; mTaskTotal grows by the scanner's count, which need not
            // equal uploadList.size().
            LogUtils.p(LogLevel.DEBUG, LOG_TAG, "onComplete: scan file count is " + uploadList.size());
            synchronized (transferList) {
                transferList.addAll(uploadList);
                mTaskTotal += scanTotal;
            }
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<>();
    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile backFile, File addFile) {
            // The remote folder is the constant prefix plus the last segment of the new file's
            // parent directory: for /sdcard/DCIM/Camera/a.mp4 the parent splits on the separator
            // into segments ending in Camera, giving prefix + "Camera/". Directories and files
            // that isVideoFile rejects are ignored.
            String targetPath = Constants.PRE_BANCKUP_VIDEO_BY_FOLDER;
            String[] split = addFile.getParent().split(File.separator);
            String parentpath = split[split.length - 1];
            Log.d("BackupVideoManager ", "onAdd: parentPath" + parentpath);
            targetPath += parentpath + File.separator;
            if (addFile.isFile() && FileUtils.isVideoFile(addFile.getName())) {
                UploadElement uploadElement = new UploadElement(addFile,
                        targetPath, true, "backup");
                synchronized (transferList) {
                    transferList.add(uploadElement);
                    mTaskTotal += 1;
                    handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                }
            }
        }
    };
    /**
     * Count of tasks reported to callers. The scanner and onAdd add to it, cancel() resets it to 0
     * and findBackupFiles subtracts from it; completing an upload leaves it unchanged.
     */
    private int mTaskTotal = 0;
    /**
     * Combined speed of the tracked uploads, rebuilt by updateElement on every update or removal
     * and returned by getSpeedBackup.
     */
    private long speedsum = 0;

    public BackupVideoManager(LoginSession loginSession, Context context) {
        super(true);
        // Instance field initializers run before this constructor body, so mUploadProgressListener
        // is already set when passed here.
        handlerQueueThread = new HandlerQueueThread(transferList, mUploadProgressListener);
        // A freshly built thread has isRunning false, so this branch stores the session and
        // context and starts the dispatcher.
        if (null != handlerQueueThread && !handlerQueueThread.isRunning) {
            mLoginSession = loginSession;
            this.context = context;
            handlerQueueThread.start();
        }
    }


    /**
     * Returns the element's hashCode as its id, or -1 for null or when the list rejects the add;
     * unlike the scan and observer paths it leaves mTaskTotal alone.
     */
    @Override
    public int enqueue(UploadElement element) {
        if (element == null) {
            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Upload element is null");
            return -1;
        }

        synchronized (transferList) {
            if (transferList.add(element)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return element.hashCode();
            } else {
                return -1;
            }
        }
    }

    /**
     * A running element's worker is stopped first, which frees its slot and wakes the dispatcher's
     * slot wait. The element is then removed. The dispatcher is nudged only when the element was
     * running, so a waiting element can take the freed slot. Returns the hashCode, or -1 if no
     * element has this path.
     */
    @Override
    public int cancel(String path) {
        boolean isStarted = false;

        UploadElement element = findElement(path);
        if (element != null) {
            isStarted = element.getState() == TransferState.START;

            if (isStarted && null != handlerQueueThread) {
                handlerQueueThread.stopUploadThread(element);
            }

            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isStarted) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                    return element.hashCode();
                }
            }
        }

        return -1;
    }

    /**
     * Stops every worker, which also clears isBackuping and marks all elements PAUSE. It then
     * stops the scanner, empties the list, resets mTaskTotal and stops and drops all observers.
     * The dispatcher thread keeps running but starts nothing until resume() or startBackup sets
     * isBackuping again.
     */
    @Override
    public boolean cancel() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Remove all Backup tasks");
        if (null != handlerQueueThread) {
            handlerQueueThread.stopAllUploadThread();
        }

        if (null != mBackupThread && mBackupThread.isAlive()) {
            mBackupThread.stopScanThread();
            mBackupThread = null;
        }

        synchronized (transferList) {
            transferList.clear();
            mTaskTotal = 0;
            if (mFileObserverList != null) {
                for (RecursiveFileObserver fileObserver : mFileObserverList) {
                    fileObserver.stopWatching();
                }
                mFileObserverList.clear();
            }

        }

        notifyTransferCount();
        return true;
    }

    /**
     * Returns false when the path is not queued. A WAIT element set to PAUSE is skipped by the
     * dispatcher. A running one is stopped first and the dispatcher nudged so another element can
     * use the freed slot.
     */
    @Override
    public boolean pause(String path) {
        boolean isStarted = false;

        UploadElement element = findElement(path);
        if (element == null) {
            return false;
        } else {
            isStarted = element.getState() == TransferState.START;
        }

        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Pause Backup: " + path + "; state: " + element.getState());
        if (isStarted && null != handlerQueueThread) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);
        if (isStarted) {
            handlerQueueThread.notifyNewUploadTask();
        }

        return true;
    }

    /**
     * Unlike cancel(), the list is kept: stopAllUploadThread stops the workers, marks every
     * element PAUSE and blocks new starts until resume().
     */
    @Override
    public boolean pause() {
        if (null != handlerQueueThread) {
            handlerQueueThread.stopAllUploadThread();
        }

        return true;
    }

    /**
     * Sets the element to WAIT and nudges the dispatcher. After pause() the element still does not
     * start, because the dispatcher skips everything while isBackuping is false.
     */
    @Override
    public boolean resume(String path) {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue Backup: " + path);

        UploadElement element = findElement(path);
        if (element == null) {
            return false;
        }

        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();

        return true;
    }

    /**
     * Re-enables dispatching and sets every element that is not running to WAIT, FAILED ones
     * included. With all slots busy no nudge is sent here; the next onComplete sends one.
     */
    @Override
    public boolean resume() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                handlerQueueThread.isBackuping = true;
                int currentWorkingSize = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        currentWorkingSize++;
                    } else {
                        element.setState(TransferState.WAIT);
                    }
                }

                if (currentWorkingSize < getConcurrent()) {
                    //Do not staring all the backup threads
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }

        return true;
    }

    /**
     * Only FAILED elements return to WAIT; PAUSE ones and isBackuping are untouched, so after
     * pause() nothing starts.
     */
    @Override
    public boolean retry() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                int currentWorkingSize = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        currentWorkingSize++;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setState(TransferState.WAIT);
                    }
                }

                if (currentWorkingSize < getConcurrent()) {
                    //Do not start all the backup threads
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }

        return true;
    }

    /**
     * Drops FAILED entries only, through the iterator so the list is not modified while it is
     * iterated; nothing is notified and mTaskTotal is unchanged.
     */
    @Override
    public boolean clear() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> it = transferList.iterator();
                while (it.hasNext()) {
                    UploadElement ele = it.next();
                    if (ele.getState() == TransferState.FAILED) {
                        it.remove();
                    }
                }
            }
        }

        return true;
    }

    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // Collections.copy needs a destination at least as long as the source, hence the list
            // pre-filled with nulls of the same size. The result is a snapshot that callers can
            // iterate without the lock, while the elements themselves stay shared.
            List<UploadElement> list = new ArrayList<UploadElement>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(list, transferList);
            return list;
        }
    }

    /**
     * stopThread stops the workers, ends the dispatcher loop and interrupts it. Unlike cancel(),
     * transferList is left as it is.
     */
    @Override
    public void onDestroy() {
        notifyTransferCount();
        handlerQueueThread.stopThread();
        if (null != mBackupThread && mBackupThread.isAlive()) {
            mBackupThread.stopScanThread();
            mBackupThread = null;
        }
        synchronized (transferList) {
            for (RecursiveFileObserver fileObserver : mFileObserverList) {
                fileObserver.stopWatching();
            }
            mFileObserverList.clear();
        }
    }

    /**
     * Linear search by exact source path that returns the first match, or null.
     */
    @Override
    public UploadElement findElement(String path) {
        for (UploadElement item : transferList) {
            if (item.getSrcPath().equals(path)) {
                return item;
            }
        }

        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Can't find element: " + path);
        return null;
    }

    /**
     * 根据备份记录信息，找出没有备份的文件，加入到备份队列中
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");
        // Set before loading records, so the dispatcher may start elements the scan or observers
        // add.
        handlerQueueThread.isBackuping = true;
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // The records come from the current LoginManage session for this user and device, with the
        // value 2 that every DAO and filter call in this class passes.
        List<BackupFile> backupFiles = BackupFileDao.all(loginSession.getUserInfo().getUid(), loginSession.getDeviceInfo().getSn(), 2);
        if (backupFiles != null) {
            for (BackupFile backupFile : backupFiles) {
                // 384 = CREATE | MOVED_TO
                RecursiveFileObserver fileObserver = new RecursiveFileObserver(backupFile, backupFile.getPath(),
                        384, mObserverListener);
                boolean isAdd = false;
                for (RecursiveFileObserver exFileObserver : mFileObserverList) {
                    if (exFileObserver == fileObserver) {
                        isAdd = true;
                        break;
                    }
                }
                if (isAdd == false) {
                    mFileObserverList.add(fileObserver);
                }
            }
            // One scanner covers all records, and its results arrive through mScanListener.
            mBackupThread = new ScanningFileThread(backupFiles, mScanListener, 2);
            for (RecursiveFileObserver fileObserver : mFileObserverList) fileObserver.startWatching();
        }

        // With no records no new scanner is created, and this check reads whatever mBackupThread
        // already holds.
        if (mBackupThread != null) {
            mBackupThread.start();
        }
    }

    /**
     * 用于执行备份模块主动停止备份任务
     */
    public void stopBackup(BackupFile backupFile) {
        // The argument is not read: this does a full cancel() and then rebuilds observers and the
        // scan from the stored records.
        cancel();
        startBackup();
    }

    /**
     * 添加备份路径
     */
    public void addBackup(String path) {
        // Tells the running scanner about the new path, then watches the path if a stored record
        // exists for it; with no record nothing is watched. Uses mLoginSession from the
        // constructor.
        if (null != handlerQueueThread) {

            if (null != mBackupThread) {
                mBackupThread.setBackupFile(path);
            }

            BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(),
                    path, 2);
            if (backupFile != null) {
                // 384 = CREATE | MOVED_TO
                RecursiveFileObserver fileObserver = new RecursiveFileObserver(backupFile, backupFile.getPath(),
                        384, mObserverListener);
                mFileObserverList.add(fileObserver);
                fileObserver.startWatching();
            }
        }
    }

    /**
     * Assigned in the constructor and used only by the dispatcher's Wi-Fi check.
     */
    private Context context;

    /**
     * Lists the directory through BackupFileFilter with the record's stored time and queues each
     * video under "/来自<device model>的视频备份/<date>/", with the date from getVideoDate. The record
     * must exist, because its time is read without a null check. The dispatcher is nudged even
     * when nothing was added.
     */
    private void scanningAndBackupFiles(String path) {
        Log.d(LOG_TAG, "scanningAndBackupFiles: path = " + path);

        File dir = new File(path);
        if (dir.isDirectory()) {
            BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(),
                    mLoginSession.getDeviceInfo().getSn(), path, 2);
            Log.d(LOG_TAG, "scanningAndBackupFiles: backup time is " + FileUtils.formatTime(backupFile.getTime()));
            File[] fileList = dir.listFiles(new BackupFileFilter(2, backupFile.getTime()));
            if (fileList != null) {
                List<UploadElement> backupAlbums = new ArrayList<UploadElement>();
                for (File file : fileList) {
                    //如果是文件，并且是视频类型的文件格式
                    if (file.isFile() && FileUtils.isVideoFile(file.getName())) {
                        String target = FileUtils.getVideoDate(file);
                        String targetPath = "/来自" + Build.MODEL + "的视频备份/";
                        targetPath = targetPath + target + File.separator;
                        backupAlbums.add(new UploadElement(file, targetPath,
                                true, "backup"));
                    }
                }

                //按文件修改时间升序排列
                if (!EmptyUtils.isEmpty(backupAlbums)) {
                    // Oldest files go first. For lastModified values 5 and 3 this returns 1, so
                    // the 3 sorts ahead. Comparing instead of subtracting keeps a large long
                    // difference from being cut to a wrong int sign.
                    Collections.sort(backupAlbums, new Comparator<UploadElement>() {
                        @Override
                        public int compare(UploadElement lhs, UploadElement rhs) {
                            if (lhs.getFile().lastModified() > rhs.getFile().lastModified()) {
                                return 1;
                            } else if (lhs.getFile().lastModified() < rhs.getFile().lastModified()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    synchronized (transferList) {
                        transferList.addAll(backupAlbums);
                    }
                }

                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
            }
        }
    }

    /**
     * Two listings of the directory. The one filtered with the given time only sets how much is
     * subtracted from mTaskTotal. Every video in the one filtered with 0 that is still queued is
     * removed from transferList by source path.
     */
    private ArrayList<UploadElement> findBackupFiles(String path, long time) {
        ArrayList<UploadElement> backupAlbums = new ArrayList<UploadElement>();
        File dir = new File(path);
        if (dir.isDirectory()) {
            File[] numFileList = dir.listFiles(new BackupFileFilter(2, 0));
            File[] fileList = dir.listFiles(new BackupFileFilter(2, time));
            mTaskTotal = mTaskTotal - fileList.length;
            if (numFileList != null) {
                for (File file : numFileList) {
                    //如果是文件，并且是视频类型的文件格式
                    if (file.isFile() && FileUtils.isVideoFile(file.getName())) {
                        UploadElement uploadElement = findElement(file.getPath());
                        if (uploadElement != null && transferList != null) {
                            synchronized (transferList) {
                                Iterator<UploadElement> it = transferList.iterator();
                                while (it.hasNext()) {
                                    UploadElement ele = it.next();
                                    if (ele.getSrcPath().equals(uploadElement.getSrcPath())) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return backupAlbums;
    }

    /**
     * Returns the field that updateElement rebuilds, not the dispatcher's own per-worker sum; it
     * is 0 only when there is no dispatcher.
     */
    public long getSpeedBackup() {
        long speed = 0;
        if (null != handlerQueueThread) {
            speed = speedsum;
        }
        return speed;

    }

    /**
     * Mirrors the dispatcher flag: set by start(), startBackup() and resume(), cleared by pause(),
     * cancel() and stopThread().
     */
    public boolean isBackuping() {
        if (null != handlerQueueThread) {
            return handlerQueueThread.isBackuping();
        }

        return false;
    }

    /**
     * 上传处理任务线程
     *
     */
    private class HandlerQueueThread extends Thread {

        private static final String TAG = "Backup HandlerQueue";

        /**
         * The same object as transferList, so its monitor is both the list lock and the channel
         * that notifyNewUploadTask signals.
         */
        private List<UploadElement> mUploadList;
        /**
         * Running workers; its size compared with getConcurrent() decides whether a slot is free.
         */
        private List<UploadFileThread> mThreadList;
        private boolean isRunning = false;
        private boolean isBackuping = true;
        /**
         * Latched signal set under the mUploadList lock, so a notify sent while the dispatcher is
         * busy is not lost before its next wait.
         */
        private boolean hasNewTask = false;
        /**
         * Only the second constructor sets this; the progress-listener constructor used by
         * BackupVideoManager leaves it null.
         */
        private OnTransferResultListener<UploadElement> listener = null;

        private OnTransferFileListener<UploadElement> progressListener = null;

        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferFileListener<UploadElement> listener) {
            this.mUploadList = uploadList;
            mThreadList = new ArrayList<UploadFileThread>();
            this.progressListener = listener;
        }

        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferResultListener<UploadElement> listener) {
            this.mUploadList = uploadList;
            mThreadList = new ArrayList<UploadFileThread>();
            this.listener = listener;
        }

        /**
         * Thread.start throws IllegalThreadStateException on a second call, and the isRunning
         * guard turns a repeat call into a no-op.
         */
        @Override
        public synchronized void start() {
            if (!isRunning) {
                isRunning = true;
                isBackuping = true;
                super.start();
            }
        }

        @Override
        public void run() {
            // Each pass first waits on this while all slots are busy, released by
            // notifyStopUploadTask. It then waits on mUploadList, released by
            // notifyNewUploadTask, unless hasNewTask kept one sent since the last pass. The list
            // is not scanned without that second signal.
            while (isRunning) {
                //判断所允许的上传任务数没有超上限，就没有过载
                try {
                    synchronized (this) {
                        // An if rather than a loop: a wake without a free slot falls through, and
                        // the check after the list wait sends the pass back here.
                        if (mThreadList.size() >= getConcurrent()) {
                            LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup task stop #####");
                            //如果超上限则等待有任务完成再继续执行
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt during the slot wait restarts the pass, so the isRunning test
                    // runs again.
                    continue;
                }

                try {
                    LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup list changed #####");
                    synchronized (mUploadList) {
                        while (!hasNewTask) {
                            mUploadList.wait();
                        }
                        hasNewTask = false;
                    }
                } catch (InterruptedException e1) {
                    // An interrupt here, such as from stopThread, falls through without a list
                    // signal; the checks below then end the loop.
                    e1.printStackTrace();
                }
                LogUtils.p(LogLevel.ERROR, TAG, "###########################");
                // A list signal can arrive while every slot is busy; skipping the pass returns the
                // thread to the slot wait.
                if (mThreadList.size() >= getConcurrent()) {
                    //所允许的上传任务超过最大上限
                    continue;
                }
                // 检查是否设置备份仅使用Wi-Fi
                boolean isBackupOnlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                // Polls every 60 seconds while the only-Wi-Fi setting is on and Wi-Fi is down,
                // rereading the setting each time, so turning it off releases the wait within
                // about a minute.
                while (isRunning && isBackupOnlyWifi && !Utils.isWifiAvailable(context)) {
                    try {
                        sleep(60000);
                        isBackupOnlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                        LogUtils.p(LogLevel.DEBUG, TAG, "----Is Backup Only Wifi: " + isBackupOnlyWifi);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After stopThread clears isRunning, this ends the loop before any worker is
                // started.
                if (!isRunning) {
                    break;
                }
                // Locks are taken as mUploadList and then mThreadList here, while the stop methods
                // take this and then mThreadList; any new locking should follow these orders.
                synchronized (mUploadList) {
                    //遍历准备上传的任务队列
                    Iterator<UploadElement> it = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (it.hasNext()) {
                            UploadElement element = it.next();
                            // Only WAIT elements start, and none while all backups are paused.
                            // PAUSE, FAILED and already running elements are skipped until resume
                            // or retry resets them.
                            if (!isBackuping || element.getState() != TransferState.WAIT) {
                                continue;
                            }
                            LogUtils.p(LogLevel.ERROR, TAG, "开始上传： " + element.getSrcName());
                            // Each worker gets the session current at start time from LoginManage,
                            // which may differ from mLoginSession.
                            UploadFileThread thread = new UploadFileThread(element,
                                    LoginManage.getInstance().getLoginSession(),
                                    progressListener);
                            // START before the worker runs, so a quick result is not overwritten
                            element.setState(TransferState.START);
                            //开启上传线程进行任务
                            thread.start();
                            mThreadList.add(thread);
                            LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                            //当实际上传任务数超过所允许的最大并发上传数则停止
                            if (mThreadList.size() >= getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Synchronized on the thread object, so notify() wakes the dispatcher's slot wait. The
         * worker is matched by element identity. The element's state is left for the caller to
         * set.
         */
        private synchronized void stopUploadThread(UploadElement element) {
            LogUtils.p(LogLevel.ERROR, TAG, "Stop current backup thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> it = mThreadList.iterator();
                while (it.hasNext()) {
                    UploadFileThread thread = it.next();
                    if (thread.getElement() == element) {
                        thread.stopUpload();
                        it.remove();
                        notify();
                        break;
                    }
                }
            }
        }

        /**
         * Clearing isBackuping first keeps the dispatcher from starting new workers while they are
         * stopped. All slots are freed with one notify, and then every queued element is marked
         * PAUSE, running or not.
         */
        private synchronized void stopAllUploadThread() {
            LogUtils.p(LogLevel.ERROR, TAG, "Stop current backup thread");
            isBackuping = false;
            synchronized (mThreadList) {
                Iterator<UploadFileThread> it = mThreadList.iterator();
                while (it.hasNext()) {
                    UploadFileThread thread = it.next();
                    thread.stopUpload();
                    it.remove();
                }
                notify();
            }

            synchronized (mUploadList) {
                for (UploadElement element : mUploadList) {
                    element.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * 通知停止上传任务线程
         */
        public void notifyStopUploadTask(UploadElement element) {
            // 通知一个任务已完成（成功或失败），后续等待的任务可正式开始备份任务
            synchronized (this) {
                // Called from onComplete for success and failure alike: removes that element's
                // worker and wakes the slot wait so a queued element can start.
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> it = mThreadList.iterator();
                    while (it.hasNext()) {
                        UploadFileThread thread = it.next();
                        if (thread.getElement() == element) {
                            it.remove();
                            break;
                        }
                    }
                }
                // The outer block already holds this monitor, and Java monitors are reentrant, so
                // this nesting takes no new lock.
                synchronized (this) {
                    LogUtils.p(LogLevel.ERROR, TAG, "Notify new backup task: " + getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                    notify();
                }
            }
        }

        /**
         * 处理有新上传任务加入，避免mUploadList时空周期等待
         */
        public void notifyNewUploadTask() {
            // Setting the latch before notify lets a signal sent while the dispatcher is not
            // waiting still release its next wait.
            synchronized (mUploadList) {
                hasNewTask = true;
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR, TAG, "Notify backup list");
            }
        }

        /**
         * The flags are cleared before the interrupt so that whichever wait the dispatcher is in,
         * it exits at the isRunning checks.
         */
        public void stopThread() {
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            interrupt();
        }

        /**
         * 获取所有并发上传任务的总速度
         */
        public long getSpeedBackup() {
            // Sums the current speed of each running worker's element; the local variable shadows
            // the outer speedsum field.
            long speedsum = 0;
            for (UploadFileThread thread : mThreadList) {
                long speed = thread.getElement().getSpeed();
                Log.d(LOG_TAG, "getSpeedBackup: speed = " + speed);
                speedsum += speed;
            }

            return speedsum;
        }

        public boolean isBackuping() {
            if (isBackuping) {
                Log.d(TAG, "isAlbumBackuping: -----------");
                return true;
            }

            return false;
        }

    }

    /**
     * type 0 表示 添加到队列 -1 表示删除出队列 1 表示更新速度
     */
    private ArrayList<TransferElement> mCurElementList = null;

    /**
     * Type 0 adds, -1 removes and 1 updates speed. When the list is null or empty the element is
     * added whatever the type, so a first update with type 1 creates an entry. Adds do not
     * recompute speedsum.
     */
    private synchronized void updateElement(int type, TransferElement tmpElement) {
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<TransferElement>();
            mCurElementList.add(tmpElement);
            return;
        }
        synchronized (mCurElementList) {
            /**
             * 添加数据
             */
            if (type == 0) {
                mCurElementList.add(tmpElement);
                return;
            }

            // speedsum is rebuilt on every non-add call. Example: entries A=100 and B=200;
            // updating B to 300 gives 100+300=400, while removing B drops its 200 in this
            // pass, giving 100.
            speedsum = 0;
            boolean isExist = false;

            Iterator<TransferElement> it = mCurElementList.iterator();
            while (it.hasNext()) {
                TransferElement element = it.next();
                // Entries match by source name ignoring case, so "A.MP4" and "a.mp4" count as one
                // entry and only matches are changed.
                if (element.getSrcName().equalsIgnoreCase(tmpElement.getSrcName())) {
                    isExist = true;
                } else {
                    speedsum += element.getSpeed();
                    continue;
                }

                if (isExist == true) {
                    /**
                     * 清除数据
                     */
                    if (type == -1) {
                        it.remove();
                        continue;
                    }
                    /**
                     * 进度更新
                     */
                    else if (type == 1) {
                        // The new speed is counted once and written into the stored entry for the
                        // next pass.
                        speedsum += tmpElement.getSpeed();
                        element.setSpeed(tmpElement.getSpeed());
                    }

                }
            }
        }
    }

    /**
     * Returns mTaskTotal as it stands, with no lock.
     */
    public int getTaskTotal() {
        return mTaskTotal;
    }

    /**
     * Worker callbacks: start registers a speed entry, progress updates it, and completion frees
     * the slot, updates the record, drops the speed entry and wakes the dispatcher.
     */
    private OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String tag, UploadElement element) {
            updateElement(0, element);
        }

        @Override
        public void onTransmission(String tag, UploadElement element) {
            updateElement(1, element);
        }

        // The slot is freed before the result is handled, so the dispatcher can fill it once the
        // final notifyNewUploadTask arrives.
        @Override
        public void onComplete(String tag, UploadElement element) {
            handlerQueueThread.notifyStopUploadTask(element);

            synchronized (transferList) {
                element.setTime(System.currentTimeMillis());

                TransferState result = element.getState();
                if (result == TransferState.COMPLETE) {
                    //成功上传，更新备份记录
                    mLastBackupTime = element.getFile().lastModified();

                    String path = element.getSrcPath();
                    // Removes the file name and its separator to get the folder path:
                    // "/sdcard/DCIM/Camera/v.mp4" with name "v.mp4" finds the name at index 20 and
                    // keeps "/sdcard/DCIM/Camera".
                    String backPath = path.substring(0, path.lastIndexOf(element.getSrcName()) - 1);
                    Log.d(LOG_TAG, "onComplete src path is " + backPath);
                    BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(),
                            backPath, 2);
                    mLastBackupTime = BackupFileFilter.belowQueued(mLastBackupTime, element, transferList);
                    // The stored time only moves forward, and only when the folder has a record.
                    if (backupFile != null && mLastBackupTime > backupFile.getTime()) {
                        backupFile.setTime(mLastBackupTime);
                        if (!BackupFileDao.update(backupFile)) {
                            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Update Database Last Backup Time Failed");
                            // A failed record update is only logged. The element still leaves
                            // transferList and the steps below still run.
                        } else {
                            LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Update Database Last Backup Time Success: "
                                    + FileUtils.formatTime(mLastBackupTime));
                        }
                    }
                    // Only successful elements leave the list; failed ones stay with their state
                    // so retry() and clear() can act on them.
                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();
                } else {
                    //上传发生异常
                    LogUtils.p(LogLevel.ERROR, LOG_TAG, "Upload Exception: " + result);
                }
            }

            try {
                // Waits 100 ms before the speed entry is dropped; an interrupt is logged and the
                // removal still runs.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Removing the entry rebuilds speedsum without this element's speed.
            updateElement(-1, element);
            //支持该上传任务已经完成的情况，可以开始新的任务队列进入上传任务
            handlerQueueThread.notifyNewUploadTask();
        }
    };
}
