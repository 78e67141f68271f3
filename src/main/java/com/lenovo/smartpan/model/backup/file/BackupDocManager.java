/*
 * Backs up files from registered folders by queueing upload elements and handing them to upload
 * worker threads, with the concurrency limit set to 1 in the constructor. Elements enter the
 * shared transferList from a scanning thread that reports a batch, from file observers that report
 * one new file, and from enqueue; each adds under the list's lock and then wakes the queue thread.
 * The inner queue thread waits for a free slot and a pending new-task signal, can wait for Wi-Fi,
 * then marks WAIT elements START and starts a worker for each. The progress listener removes
 * finished elements, moves the stored last-backup time forward and wakes the queue again, while
 * updateElement tracks in-flight elements for the speed getters. startBackup builds the observers
 * and the scan, and cancel tears them all down.
 */
package com.lenovo.smartpan.model.backup.file;

import android.content.Context;
import android.util.Log;

import com.bosphere.filelogger.FL;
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
import java.util.Iterator;
import java.util.List;

/**
 * transferList, inherited from TransferManager, is the one queue shared with HandlerQueueThread,
 * which holds it as mUploadList; every method here that adds to or removes from it does so while
 * locking on it.
 */
public class BackupDocManager extends TransferManager<UploadElement> {
    // 上一次备份时间
    private long mLastBackupTime = 0;
    private static final String LOG_TAG = BackupDocManager.class.getSimpleName();

    // 登录会话
    private LoginSession mLoginSession = null;
    // 扫描文件线程
    private ScanningFileThread mScanFileThread = null;
    // 上传总任务
    private int mTaskTotal = 0;

    // 实例化扫描回调
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> list, int count) {
            synchronized (transferList) {
                Log.d(LOG_TAG, "onComplete: scan file count is " + list.size());
                transferList.addAll(list);
                mTaskTotal += count;
            }
            // The short sleep runs after the list lock is released, so producers and the queue
            // thread are not blocked while it lasts; the wake-up signal is sent only after it.
            try {
                // 短暂等待后再通知上传队列
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // notifyNewUploadTask also sets hasNewTask, so the signal is kept even if the queue
            // thread is not waiting at this moment.
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    // 保存 RecursiveFileObserver 的 list
    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<>();

    /**
     * 文件变化的回调监听
     */
    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile backupFile, File file) {
            // Only the direct parent folder name is appended to the prefix; for example, a file
            // /sdcard/Docs/a.txt splits its parent into pieces ending in "Docs", giving the prefix
            // plus "Docs/", whatever the folder's depth.
            String backupLocalPath = Constants.PRE_BANCKUP_DOC_BY_FOLDER;
            String[] strings = file.getParent().split(File.separator);
            backupLocalPath = backupLocalPath + strings[strings.length - 1] + File.separator;
            // 新建上传任务
            UploadElement e = new UploadElement(file, backupLocalPath, true, "backup");
            // mUploadList is the same object as transferList, so notifyNewUploadTask re-enters the
            // lock already held here instead of blocking.
            synchronized (transferList) {
                transferList.add(e);
                mTaskTotal++;
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
            }
        }
    };

    /**
     * 上传进度监听
     */
    private OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String localPath, UploadElement e) {
            // State 0 puts the element into the in-flight list that the speed getters read.
            updateElement(0, e);
        }

        @Override
        public void onTransmission(String localPath, UploadElement e) {
            // State 1 records the element's current speed and rebuilds speedsum from all tracked
            // elements.
            updateElement(1, e);
        }

        @Override
        public void onComplete(String localPath, UploadElement e) {
            // Frees the worker slot and wakes a run loop waiting on the queue thread's monitor
            // before the element leaves the list.
            handlerQueueThread.notifyStopUploadTask(e);
            synchronized (transferList) {
                e.setTime(System.currentTimeMillis());
                TransferState state = e.getState();
                if (state == TransferState.COMPLETE) {
                    // The uploaded file's last-modified time is the candidate for the folder's
                    // stored backup time.
                    mLastBackupTime = e.getFile().lastModified();

                    // 更新 存储在数据库的上次更新时间
                    String srcPath = e.getSrcPath();
                    // Cuts the file name and its separator off the source path; for example,
                    // "/sdcard/Docs/a.txt" with name "a.txt" finds the name at index 13, so
                    // substring(0, 12) gives "/sdcard/Docs", the key used for the database lookup.
                    String parentPath = srcPath.substring(0, srcPath.lastIndexOf(e.getSrcName()) - 1);
                    Log.d(LOG_TAG, "onComplete src path is " + parentPath);
                    // Looks up the backup record for this user, device and folder, using the same
                    // type code as the other lookups in this class.
                    BackupFile backupInfo = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(),
                            parentPath, 4);

                    // The candidate time is passed through BackupFileFilter.belowQueued together
                    // with the remaining queue before it is compared with the stored value.
                    mLastBackupTime = BackupFileFilter.belowQueued(mLastBackupTime, e, transferList);
                    // The stored time only moves forward: with a stored 1000 and a candidate 900
                    // nothing is written, and a folder with no record leaves the database
                    // untouched.
                    if (backupInfo != null && mLastBackupTime > backupInfo.getTime()) {
                        backupInfo.setTime(mLastBackupTime);
                        boolean update = BackupFileDao.update(backupInfo);
                        if (!update) {
                            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Update Database Last Backup Time Failed");
                            // If the update fails, the element is still removed and completed below.
                        } else {
                            LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Update Database Last Backup Time Success: "
                                    + FileUtils.formatTime(mLastBackupTime));
                        }
                    }
                    // Both branches remove the element and report completion and count; only the
                    // database step above depends on the state.
                    transferList.remove(e);
                    notifyTransferComplete(e);
                    notifyTransferCount();
                } else {
                    transferList.remove(e);
                    notifyTransferComplete(e);
                    notifyTransferCount();
                    // Any state other than COMPLETE, such as FAILED, still drops the element from
                    // the queue here, so it is no longer found by retry or clear.
                    LogUtils.p(LogLevel.ERROR, LOG_TAG, "Upload Exception: " + state);
                }
            }
            try {
                // 短暂等待后再通知上传队列
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // State -1 removes the element from the in-flight list after the list lock is
            // released, and the new-task signal then lets the freed slot be refilled.
            updateElement(-1, e);
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * Field initializers run in text order after the TransferManager constructor, so this line
     * must stay below mUploadProgressListener; placed above it, the thread would receive null.
     */
    private HandlerQueueThread handlerQueueThread = new HandlerQueueThread(transferList, mUploadProgressListener);
    /**
     * Elements currently being uploaded, as seen by the progress callbacks; null until the first
     * updateElement call.
     */
    private ArrayList<TransferElement> mCurElementList = null;
    /**
     * Total speed cached by the last progress or end call of updateElement and returned by
     * getSpeedBackup.
     */
    private long speedsum = 0;;

    private Context context;

    /**
     * 构造方法，保存登录会话并启动上传队列线程
     */
    public BackupDocManager(LoginSession session, Context context) {
        super(true);
        // Caps how many worker threads the queue thread keeps running at once.
        setConcurrent(1);
        // Session and context are stored before the thread starts because its run loop reads both
        // for the Wi-Fi check.
        if (handlerQueueThread != null && !handlerQueueThread.isRunning) {
            this.mLoginSession = session;
            this.context = context;
            handlerQueueThread.start();
        }
    }

    @Override
    public int enqueue(UploadElement e) {
        if (e == null) {
            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Upload element is null");
            return -1;
        }
        int hashCode = -1;
        synchronized (transferList) {
            if (transferList.add(e)) {
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                hashCode = e.hashCode();
            }
        }
        return hashCode;
    }

    @Override
    public int cancel(String srcPath) {
        boolean isStart = false;
        UploadElement e = findElement(srcPath);
        if (e != null) {
            isStart = e.getState() == TransferState.START;
            if (isStart && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(e);
            }
            synchronized (transferList) {
                // If another call removed the element in the meantime, nothing is notified and -1
                // is returned.
                if (transferList.remove(e)) {
                    // Only stopping a running element frees a slot, so only then is the queue
                    // thread woken.
                    if (isStart) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                    return e.hashCode();
                }
            }
        }
        return -1;
    }

    @Override
    public boolean cancel() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Remove all Backup tasks");
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        if(mScanFileThread != null && mScanFileThread.isAlive()){
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        synchronized (transferList) {
            transferList.clear();
            // The task total is reset together with the list, and observers are stopped so no new
            // files are queued afterwards.
            mTaskTotal = 0;
            if (mFileObserverList != null) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    observer.stopWatching();
                }
                mFileObserverList.clear();
            }
        }
        notifyTransferCount();
        return true;
    }

    @Override
    public boolean pause(String srcPath) {
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }
        boolean isStart = element.getState() == TransferState.START;
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Pause Backup: " + srcPath + "; state: " + element.getState());
        if (isStart && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);
        if (isStart) {
            handlerQueueThread.notifyNewUploadTask();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        return true;
    }

    @Override
    public boolean resume(String srcPath) {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue Backup: " + srcPath);
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    @Override
    public boolean resume() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                handlerQueueThread.isBackuping = true;
                int doingSize = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        doingSize++;
                    } else {
                        element.setState(TransferState.WAIT);
                    }
                }
                // The queue thread is woken only when a slot is free; for example, with a limit of
                // 1 and one element in START, no signal is sent.
                if(doingSize < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean retry() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                int doingSize = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        doingSize++;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setState(TransferState.WAIT);
                    }
                }
                if (doingSize < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean clear() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                Iterator iterator = transferList.iterator();
                while (iterator.hasNext()) {
                    UploadElement element = (UploadElement) iterator.next();
                    if (element.getState() == TransferState.FAILED) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // 先建立同样大小的列表，再复制出当前任务的快照
            List<UploadElement> list = new ArrayList<>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(list, transferList);
            return list;
        }
    }

    @Override
    public void onDestroy() {
        notifyTransferCount();
        handlerQueueThread.stopThread();
        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        for (RecursiveFileObserver observer : mFileObserverList) {
            observer.stopWatching();
        }
        mFileObserverList.clear();
    }

    @Override
    public UploadElement findElement(String srcPath) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    // state: 0 开始, 1 传输中, -1 结束
    private synchronized void updateElement(int state, TransferElement e) {
        // A null or empty list takes the element whatever the state and returns without touching
        // speedsum.
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<>();
            mCurElementList.add(e);
            return;
        }
        // The method already locks this object; locking the list as well matches getSpeed, which
        // iterates it under the same two locks.
        synchronized (mCurElementList) {
            if (state == 0) {
                mCurElementList.add(e);
                return;
            }
            // speedsum is rebuilt from all tracked elements on every progress or end call.
            // Example: A at 100 and B at 50, then progress for B at 70, gives 170 and stores 70
            // for B. An end call for A then removes A without counting its speed.
            speedsum = 0;
            Iterator<TransferElement> iterator = mCurElementList.iterator();
            while (iterator.hasNext()) {
                TransferElement element = iterator.next();
                if (element.getSrcName().equalsIgnoreCase(e.getSrcName())) {
                    if (state == -1) {
                        iterator.remove();
                    } else if (state == 1) {
                        speedsum += e.getSpeed();
                        element.setSpeed(e.getSpeed());
                    }
                } else {
                    speedsum += element.getSpeed();
                }
            }
        }
    }

    /**
     * 获取上传速度
     *
     * @return 速度
     */
    public synchronized long getSpeed() {
        // Sums the current speed of each tracked element at call time, whereas getSpeedBackup
        // returns the total cached by the last updateElement call.
        long speed = 0;
        Log.d("=============", "getSpeedBackup: mCurElementList size is "
                + (mCurElementList == null ? 0 : mCurElementList.size()));
        if (!EmptyUtils.isEmpty(mCurElementList)) {
            synchronized (mCurElementList) {
                for (TransferElement element : mCurElementList) {
                    speed += element.getSpeed();
                }
            }
        }
        return speed;
    }

    /**
     * 开始备份：为每个备份目录建立监听并启动扫描线程
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");
        // Set before the observers and scan start, so the run loop may start the WAIT elements
        // they add.
        handlerQueueThread.isBackuping = true;
        // 获取登陆信息
        LoginSession session = LoginManage.getInstance().getLoginSession();
        List<BackupFile> backupList = BackupFileDao.all(session.getUserInfo().getUid(),
                session.getDeviceInfo().getSn(), 4);
        if(backupList != null){
            RecursiveFileObserver observer;
            boolean isExist;
            for(BackupFile backupFile : backupList){
                // One recursive observer per backup record, rooted at its path; new files come
                // back through mObserverListener as single upload elements.
                observer = new RecursiveFileObserver(backupFile, backupFile.getPath(),
                        384, mObserverListener);
                isExist = false;
                for(RecursiveFileObserver existingObserver:mFileObserverList){
                    if(existingObserver == observer){
                        isExist = true;
                        break;
                    }
                }
                if(!isExist)
                    mFileObserverList.add(observer);
            }
            // The scan thread gets every record and reports its batch through mScanListener.
            mScanFileThread = new ScanningFileThread(backupList,mScanListener,4);
            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                for (RecursiveFileObserver fileObserver : mFileObserverList) {
                    FL.d(LOG_TAG,"startBackup observer path " + fileObserver.getmPath());
                    // Observers are started before the scan thread, so files created during the
                    // scan are also reported.
                    fileObserver.startWatching();
                }
            }
            if (mScanFileThread != null) {
                mScanFileThread.start();
            }
        }

    }

    /**
     * 取消全部任务后重新开始备份
     */
    public void stopBackup(BackupFile backupFile) {
        // Clears the queue, observers and scan, then rebuilds them from the database records.
        cancel();
        startBackup();
    }

    /**
     * 添加备份路径
     *
     * @param backupPath 添加的路径
     */
    public void addBackup(String backupPath) {
        if (handlerQueueThread != null) {
            // A running scan thread is given the new path; a new observer is added only when a
            // database record exists for that path.
            if (mScanFileThread != null) {
                mScanFileThread.setBackupFile(backupPath);
            }
            BackupFile backupFile = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(),
                    backupPath, 4);
            if (backupFile != null) {
                RecursiveFileObserver observer = new RecursiveFileObserver(backupFile, backupFile.getPath(),
                        384, mObserverListener);
                mFileObserverList.add(observer);
                observer.startWatching();
            }
        }
    }

    /**
     * Lists the root twice through BackupFileFilter, once with time 0 and once with scanTime, and
     * lowers the task total by the second listing's length. Each picture file of the first listing
     * that is already queued has its matching elements moved out of transferList into the returned
     * list.
     */
    private ArrayList<UploadElement> findBackupFiles(String rootPath, long scanTime) {
        ArrayList<UploadElement> filelist = new ArrayList<>();
        File root = new File(rootPath);
        if (root.isDirectory()) {
            File[] uploadTaskFiles = root.listFiles(new BackupFileFilter(4, 0));
            File[] files = root.listFiles(new BackupFileFilter(4, scanTime));
            mTaskTotal -= files.length;
            if (uploadTaskFiles != null) {
                for (File file : uploadTaskFiles) {
                    if (!file.isFile() || !FileUtils.isPictureFile(file.getName())) {
                        continue;
                    }
                    UploadElement uploadElement = findElement(file.getPath());
                    if (uploadElement != null && transferList != null) {
                        synchronized (transferList) {
                            Iterator iterator = transferList.iterator();
                            while (iterator.hasNext()) {
                                UploadElement element = (UploadElement) iterator.next();
                                if (element.getSrcPath().equals(uploadElement.getSrcPath())) {
                                    iterator.remove();
                                    filelist.add(element);
                                }
                            }
                        }
                    }
                }
            }
        }
        return filelist;
    }

    /**
     * Returns the speed total cached by updateElement, not a fresh sum.
     */
    public long getSpeedBackup() {
        long speed = 0;
        if (handlerQueueThread != null) {
            speed = speedsum;
        }
        return speed;
    }

    /**
     * Counter raised by scan batches and observer adds and reset to 0 by cancel; completions do
     * not lower it here.
     */
    public int getTaskTotal() {
        return mTaskTotal;
    }

    public boolean isBackuping() {
        if (handlerQueueThread != null)
            return handlerQueueThread.isBackuping();
        return false;
    }

    /**
     * 备份上传队列线程
     */
    private class HandlerQueueThread extends Thread {
        private static final String TAG = "Backup HandlerQueue";
        // 上传等待队列
        private List<UploadElement> mUploadList = null;
        // 上传文件线程队列
        private List<UploadFileThread> mThreadList = null;
        // 是否正在执行
        private boolean isRunning = false;
        // 上传结果监听
        private OnTransferResultListener<UploadElement> listener = null;
        // 上传进度监听
        private OnTransferFileListener<UploadElement> progressListener = null;
        // 是否正在备份
        private boolean isBackuping = true;
        // Set by notifyNewUploadTask under mUploadList until the run loop takes it
        private boolean hasNewTask = false;

        /**
         * Used by the outer class; the result listener stays null.
         */
        public HandlerQueueThread(List<UploadElement> uploadList,
                                  OnTransferFileListener<UploadElement> progressListener) {
            super();
            this.mUploadList = uploadList;
            mThreadList = new ArrayList<>();
            this.progressListener = progressListener;
        }

        /**
         * Takes a result listener instead, leaving progressListener null.
         */
        public HandlerQueueThread(List<UploadElement> uploadList,
                                  OnTransferResultListener<UploadElement> listener) {
            super();
            this.mUploadList = uploadList;
            mThreadList = new ArrayList<>();
            this.listener = listener;
        }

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
            // Each pass waits on this object while all slots are busy, then waits on mUploadList
            // for notifyNewUploadTask. A notify sent while the thread is not waiting is kept in
            // hasNewTask, so the next pass does not miss it.
            while (isRunning) {
                try {
                    synchronized (this) {
                        // An if rather than a loop: one notify from a stopped or finished worker
                        // ends this wait, and the slot count is checked again after the list wait.
                        if (mThreadList.size() >= getConcurrent()){
                            LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup task stop #####");
                            this.wait();
                        }
                    }
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    // An interrupt restarts the pass, which rechecks isRunning; stopThread clears
                    // it before interrupting, so the loop then ends.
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
                    // An interrupt during the list wait falls through; after stopThread the Wi-Fi
                    // loop exits at once and the start block finds isBackuping false, so the loop
                    // ends without starting a worker.
                    e1.printStackTrace();
                }
                LogUtils.p(LogLevel.ERROR, TAG, "###########################");
                // A signal can arrive while every slot is still busy, so the pass is skipped
                // rather than starting an extra worker.
                if (mThreadList.size() >= getConcurrent())
                    continue;
                // 执行上传文件任务
                //判断仅wif情况
                boolean isOnlyWif = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                // Polls every 60 seconds and rereads the setting each time, so turning the setting
                // off lets the pass go on; the interrupt from stopThread ends the sleep and the
                // cleared isRunning ends the loop.
                while (isRunning && isOnlyWif && !Utils.isWifiAvailable(context)){
                    try {
                        sleep(60*1000);
                        isOnlyWif = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                        LogUtils.p(LogLevel.DEBUG, TAG, "----Is Backup Only Wifi: " + isOnlyWif);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                // The list lock is held for the whole pass, so producers cannot add or remove
                // elements while workers are being started.
                synchronized (mUploadList) {
                    Iterator<UploadElement> iterator = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement element = iterator.next();
                            // Only WAIT elements are started, and none while all backups are
                            // paused. PAUSE, FAILED and START elements stay in the list untouched.
                            if (!isBackuping || element.getState() != TransferState.WAIT)
                                continue;
                            // 从队列中取出等待传输的文件，执行上传逻辑
                            LogUtils.p(LogLevel.ERROR, TAG, "开始上传： " + element.getSrcName());
                            // Each worker receives the login session held by LoginManage when it
                            // is created.
                            UploadFileThread thread = new UploadFileThread(element,
                                    LoginManage.getInstance().getLoginSession(), progressListener);
                            // The element is marked START so later passes skip it. cancel and
                            // pause check this state to decide whether a thread must be stopped.
                            // It is set before the worker runs, so a quick result is not overwritten.
                            element.setState(TransferState.START);
                            thread.start();
                            mThreadList.add(thread);
                            LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                            // Once the limit is reached, the remaining WAIT elements are picked up
                            // on a later pass after a worker ends and a new signal arrives.
                            if (mThreadList.size() >= getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Finds the worker by element identity, stops it, removes it and wakes a run loop waiting
         * for a slot; if no worker holds the element, nothing happens.
         */
        private synchronized void stopUploadThread(UploadElement e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Stop current backup thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread thread = iterator.next();
                    if (thread.getElement() == e) {
                        thread.stopUpload();
                        iterator.remove();
                        notify();
                        break;
                    }
                }
            }
        }

        /**
         * Clears isBackuping first, stops and drops every worker, wakes the run loop, then marks
         * every queued element PAUSE, whatever its former state.
         */
        private synchronized void stopAllUploadThread() {
            LogUtils.p(LogLevel.ERROR, TAG, "Stop current backup thread");
            isBackuping = false;
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread thread = iterator.next();
                    thread.stopUpload();
                    iterator.remove();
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
         * 通知停止上传线程
         *
         * @param uploadElement 上传文件
         */

        public void notifyStopUploadTask(UploadElement uploadElement) {
            // Called from the progress listener when a worker finishes; removes that worker and
            // wakes a run loop waiting for a slot, and the inner synchronized on this re-enters
            // the lock already held.
            synchronized (this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    while (iterator.hasNext()) {
                        UploadFileThread next = iterator.next();
                        if (next.getElement() == uploadElement) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                synchronized (this) {
                    LogUtils.p(LogLevel.ERROR, TAG, "Notify new backup task: " + getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                    this.notify();
                }
            }
        }

        /**
         * 通知开始一个添加上传线程
         */
        public void notifyNewUploadTask() {

            // The flag is set under the same lock the run loop waits on, so a signal sent while
            // the loop is busy is not lost; several signals before the next wait count as one.
            synchronized (mUploadList) {
                hasNewTask = true;
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR, TAG, "Notify backup list");
            }
        }

        /**
         * 停止该线程
         */
        public void stopThread() {
            // Clears both flags before interrupting, so whichever wait or sleep the interrupt
            // breaks, the loop sees isRunning false and ends.
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            this.interrupt();
        }

        /**
         * Sums the current speeds of the elements held by running workers.
         */
        public long getSpeedBackup() {
            long speed = 0;
            for (UploadFileThread thread : mThreadList) {
                long threadSpeed = thread.getElement().getSpeed();
                Log.d(LOG_TAG, "getSpeedBackup: speed name = " + thread.getElement().getSrcName());
                Log.d(LOG_TAG, "getSpeedBackup: speed = " + threadSpeed);
                speed += threadSpeed;
            }
            return speed;
        }

        /**
         * Reports the isBackuping flag.
         */
        public boolean isBackuping() {
            if (isBackuping) {
                Log.d(TAG, "isAlbumBackuping: -----------");
                return true;
            }
            return false;
        }

    }
}
