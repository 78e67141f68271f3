/*
 * Queues local photos for album backup and uploads them one at a time through a dedicated queue
 * thread. A scanning thread and recursive file observers feed UploadElements into the inherited
 * transferList. The queue thread wakes on notifyNewUploadTask, waits for Wi-Fi when the user
 * setting requires it, and starts an UploadFileThread for a WAIT element while a worker slot is
 * free. Upload callbacks track per-file speed in mCurElementList; on completion they drop the
 * element, move the folder's stored backup time forward through BackupFileDao, and signal the
 * queue thread. pause, resume, retry and cancel work by changing element states and stopping
 * workers before signalling.
 */
package com.lenovo.smartpan.model.backup.file;

import android.content.Context;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.MyApplication;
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
import com.lenovo.smartpan.service.OneSpaceService;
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
 * Concurrency is set to 1 in the constructor, and the run loop compares the worker count against
 * getConcurrent(), so at most one upload runs at a time.
 */
public class BackupAlbumManager extends TransferManager<UploadElement> {
    private final static String LOG_TAG = "BackupAlbumManager";

    private LoginSession mLoginSession = null;

    /**
     * Holds the last-modified time of the most recently completed file, after
     * BackupFileFilter.belowQueued has adjusted it, before it is written to the folder record.
     */
    private long mLastBackupTime = 0;

    private ScanningFileThread mScanFileThread = null;

    /**
     * Counts files reported by scans and observer additions. Only cancel() resets it to zero, and
     * findBackupFiles subtracts from it; getTaskTotal exposes it.
     */
    private int mTaskTotal = 0;

    private Context context;

    /**
     * Runs when a scan finishes: found elements are appended under the transferList lock, and
     * scanNumber is added to the total rather than elements.size(); both are logged because they
     * can differ.
     */
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(ArrayList<UploadElement> elements, int scanNumber) {
            synchronized (transferList) {
                Log.d(LOG_TAG, "onComplete: scan backup count is " + elements.size());
                Log.d(LOG_TAG, "onComplete: scan file count is " + scanNumber);
                transferList.addAll(elements);
                mTaskTotal += scanNumber;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The queue thread is signalled only after the new elements are in the list, so its
            // next pass sees them.
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();

    /**
     * Only regular files are handled: pictures are queued directly into transferList, while a
     * video triggers the service's separate video backup when the service exists.
     */
    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile info, File file) {
            if (file.isFile()) {
                if (FileUtils.isPictureFile(file.getName())) {
                    String bucketName = Constants.PRE_BANCKUP_PICTURE_BY_FOLDER;
                    String parentPath = file.getParent();
                    // The bucket name ends with the file's immediate parent folder:
                    // /sdcard/DCIM/Camera/a.jpg gives parent "/sdcard/DCIM/Camera", the last split
                    // part "Camera", and a bucket of the prefix plus "Camera/".
                    String[] strs = parentPath.split(File.separator);
                    parentPath = strs[strs.length - 1];
                    Log.d("BackupAlbumManager ", "onAdd: parentPath" + parentPath);

                    bucketName += parentPath + File.separator;
                    UploadElement element = new UploadElement(file, bucketName, true, "backup");
                    synchronized (transferList) {
                        transferList.add(element);
                        mTaskTotal++;
                        handlerQueueThread.notifyNewUploadTask();
                        notifyTransferCount();
                    }
                } else if (FileUtils.isVideoFile(file.getName())) {
                    OneSpaceService service = MyApplication.getService();
                    if (service != null) {
                        service.startBackupVideo();
                    }
                }
            }
        }
    };


    /**
     * The three callbacks map to updateElement codes: onStart adds the element to speed tracking
     * (0), onTransmission refreshes its speed (1), and onComplete removes it (-1) after the list
     * bookkeeping.
     */
    private OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String path, UploadElement element) {
            updateElement(0, element);
        }

        @Override
        public void onTransmission(String path, UploadElement element) {
            updateElement(1, element);
        }

        @Override
        public void onComplete(String path, UploadElement element) {
            // The worker slot is freed first, waking the queue thread if it is blocked on a full
            // slot count, before the list lock is taken.
            handlerQueueThread.notifyStopUploadTask(element);
            synchronized (transferList) {
                element.setTime(System.currentTimeMillis());
                TransferState state = element.getState();
                if (state == TransferState.COMPLETE) {
                    // Update File Last Backup Time;
                    mLastBackupTime = element.getFile().lastModified();
                    String src = element.getSrcPath();
                    // Strips the file name and the separator before it to get the folder path:
                    // srcPath "/sdcard/DCIM/Camera/a.jpg" with srcName "a.jpg" gives index 20 and
                    // substring(0, 19) = "/sdcard/DCIM/Camera".
                    src = src.substring(0, src.lastIndexOf(element.getSrcName()) - 1);
                    Log.d(LOG_TAG, "onComplete src path is " + src);
                    // Looks up the stored backup-folder record of type 1 for this user uid and
                    // device serial, keyed by that folder path.
                    BackupFile suf = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid()
                            , mLoginSession.getDeviceInfo().getSn(), src, 1);
                    // The stored value is whatever belowQueued returns for this element against
                    // the elements still queued, not the raw file time.
                    mLastBackupTime = BackupFileFilter.belowQueued(mLastBackupTime, element, transferList);
                    // The folder's time only moves forward; with no record, or an older or equal
                    // time, the database is left unchanged.
                    if (null != suf && mLastBackupTime > suf.getTime()) {
                        suf.setTime(mLastBackupTime);
                        if (!BackupFileDao.update(suf)) {
                            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Update Database Last Backup Time Failed");
                            // On this path the element is still removed from transferList, and
                            // updateElement(-1) and the next-task signal still run.
                        } else {
                            LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Update Database Last Backup Time Success: "
                                    + FileUtils.formatTime(mLastBackupTime));
                        }
                    }

                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();

                } else {
                    // Any state other than COMPLETE also leaves the list here, so such an element
                    // is not among the FAILED entries that retry() and clear() look at.
                    transferList.remove(element);
                    notifyTransferComplete(element);
                    notifyTransferCount();
                    LogUtils.p(LogLevel.ERROR, LOG_TAG, "Upload Exception: " + state);
                }
            }
            // 传输完成，线程池删除掉，发送下一个上传文件
            try {
                // A short pause gives the queue thread time to get back to mUploadList.wait(); a
                // notify with no waiter is kept in hasNewTask.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Speed tracking drops the element only after the pause, and the new-task signal
            // follows so the next WAIT element can start.
            updateElement(-1, element);
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * The queue thread receives transferList itself as mUploadList, so synchronizing on either
     * name uses the same monitor, and its wait/notify pairs with the manager's list changes.
     */
    private HandlerQueueThread handlerQueueThread = new HandlerQueueThread(
            transferList, mUploadProgressListener);

    /**
     * Elements whose uploads have started, with their latest reported speeds. It is created lazily
     * and accessed under this manager's monitor, since updateElement and getSpeed are both
     * synchronized.
     */
    private ArrayList<TransferElement> mCurElementList = null;

    /**
     * Total speed rebuilt at the last progress or end callback; getSpeedBackup returns it without
     * recomputing.
     */
    private long speedsum = 0L;

    /**
     * On a new instance the queue thread has not started yet, so the session and context are
     * stored and the thread begins waiting for tasks; run() reads both.
     */
    public BackupAlbumManager(LoginSession loginSession, Context context) {
        super(true);
        setConcurrent(1);
        if (handlerQueueThread != null && !handlerQueueThread.isRunning) {
            mLoginSession = loginSession;
            this.context = context;

            handlerQueueThread.start();
        }
    }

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
            }
        }
        return -1;
    }

    @Override
    public int cancel(String file) {
        UploadElement element = findElement(file);
        if (element != null) {
            boolean isRunning = element.getState() == TransferState.START;
            if (isRunning && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isRunning) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                    return element.hashCode();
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
        if (mScanFileThread != null && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        synchronized (transferList) {
            transferList.clear();
            mTaskTotal = 0;
            if (mFileObserverList != null) {
                for (RecursiveFileObserver item : mFileObserverList) {
                    item.stopWatching();
                }
                mFileObserverList.clear();
            }
        }
        notifyTransferCount();
        return true;
    }

    @Override
    public boolean pause(String file) {
        UploadElement element = findElement(file);
        if (element == null) return false;

        boolean isRunning = element.getState() == TransferState.START;
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Pause Backup: " + file + "; state: " + element.getState());

        if (isRunning && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);
        if (isRunning) {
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
    public boolean resume(String file) {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue Backup: " + file);
        UploadElement element = findElement(file);
        if (element == null) return false;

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
                int runCount = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        runCount++;
                    } else {
                        element.setState(TransferState.WAIT);
                    }
                }
                if (runCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean retry() {//retry to upload the albums from the failed state
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                int runCount = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        runCount++;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setState(TransferState.WAIT);
                    }
                }
                if (runCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean clear() {//clear the albums from the failed state
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                Iterator<UploadElement> iterator = transferList.iterator();
                while (iterator.hasNext()) {
                    UploadElement element = iterator.next();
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
        synchronized (transferList) {//The operation of transferList.size() is synchronized ,lest the modification makes same time.
            List<UploadElement> list = new ArrayList<UploadElement>(Arrays.asList(new UploadElement[transferList.size()]));//init a list,size has sized.
            Collections.copy(list, transferList);//copy the changing list to the list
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
        synchronized (transferList) {
            for (RecursiveFileObserver item : mFileObserverList) {
                item.stopWatching();
            }
            mFileObserverList.clear();
        }
    }

    @Override
    public UploadElement findElement(String file) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(file)) {
                    return element;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Can't find element: " + file);
        return null;
    }

    /**
     * num is 0 on start, 1 on progress and -1 on end. Entries match by file name ignoring case.
     * While the list is null or empty, any call just adds the element. Example with [A 100, B 50]:
     * updateElement(1, A at 120) stores 120 on A and gives speedsum 170; then updateElement(-1, B)
     * removes B and leaves 120.
     */
    private synchronized void updateElement(int num, TransferElement element) {
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<TransferElement>();
            mCurElementList.add(element);
        } else {
            synchronized (mCurElementList) {
                if (num == 0) {
                    mCurElementList.add(element);
                } else {
                    // speedsum is rebuilt on every progress or end call as the sum over all
                    // tracked entries. On -1 the finishing entry is removed in the same pass and
                    // not counted.
                    speedsum = 0;
                    for (Iterator<TransferElement> iterator = mCurElementList.iterator(); iterator.hasNext(); ) {
                        TransferElement ele = iterator.next();
                        if (ele.getSrcName().equalsIgnoreCase(element.getSrcName())) {
                            if (num == -1) {
                                iterator.remove();
                            } else if (num == 1) {
                                speedsum += element.getSpeed();
                                ele.setSpeed(element.getSpeed());
                            }
                        } else {
                            speedsum += ele.getSpeed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sums the stored per-element speeds on every call, unlike getSpeedBackup, which returns the
     * value cached at the last callback.
     */
    public synchronized long getSpeed() {
        long sum = 0;
        Log.d("=============", "getSpeedBackup: mCurElementList size is "
                + (mCurElementList == null ? 0 : mCurElementList.size()));
        if (!EmptyUtils.isEmpty(mCurElementList)) {
            synchronized (mCurElementList) {
                for (TransferElement element : mCurElementList) {
                    sum += element.getSpeed();
                }
            }
        }

        return sum;
    }

    /**
     * Reads all type-1 folder records for the current login session, creates one observer per
     * folder and one scanning thread over the whole list, then starts the observers before the
     * scan. If the DAO returns null, nothing starts, although isBackuping is already set.
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");
        handlerQueueThread.isBackuping = true;
        //Start FileObservers;
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        List<BackupFile> list = BackupFileDao.all(loginSession.getUserInfo().getUid(),
                loginSession.getDeviceInfo().getSn(), 1);
        if (null != list) {
            for (BackupFile info : list) {
                RecursiveFileObserver rfo = new RecursiveFileObserver(info, info.getPath(),
                        384, mObserverListener);
                boolean flag = false;
                for (RecursiveFileObserver obs : mFileObserverList) {
                    if (obs == rfo) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    mFileObserverList.add(rfo);
                }
            }
            //Start Scaning File Thread;
            mScanFileThread = new ScanningFileThread(list, mScanListener, 1);

            // Start the observer
            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                for (RecursiveFileObserver item : mFileObserverList) {
                    FL.d(LOG_TAG, "startBackup observer path " + item.getmPath());
                    item.startWatching();
                }
            }
            if (mScanFileThread != null) {
                mScanFileThread.start();
            }
        }
    }

    /**
     * Restarts backup from scratch: cancel() clears the queue and observers, then startBackup
     * re-reads the folder records from the database.
     */
    public void stopBackup(BackupFile file) {
        cancel();
        startBackup();
    }

    /**
     * Hands the path to the running scan thread, if any, and starts an observer for that folder.
     * This happens only when a type-1 record exists for this user, device and path.
     */
    public void addBackup(String path) {
        if (handlerQueueThread != null) {
            if (mScanFileThread != null) {
                mScanFileThread.setBackupFile(path);
            }
            //Start FileObservers;
            BackupFile info = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(),
                    mLoginSession.getDeviceInfo().getSn(), path, 1);
            if (null != info) {
                RecursiveFileObserver rfo = new RecursiveFileObserver(info, info.getPath(),
                        384, mObserverListener);
                mFileObserverList.add(rfo);
                rfo.startWatching();
            }
        }
    }

    /**
     * Lists the folder with two filters, one with time 0 and one with the given time, and
     * subtracts the second count from mTaskTotal. It then moves every queued element whose path
     * matches a listed picture out of transferList and into the returned list.
     */
    private ArrayList<UploadElement> findBackupFiles(String folder, long time) {
        ArrayList<UploadElement> list = new ArrayList<UploadElement>();
        File dir = new File(folder);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles(new BackupFileFilter(1, 0L));
            File[] oldFiles = dir.listFiles(new BackupFileFilter(1, time));
            mTaskTotal -= oldFiles.length;
            if (null != files) {
                for (File file : files) {
                    if (file.isFile() && FileUtils.isPictureFile(file.getName())) {
                        UploadElement element = findElement(file.getPath());
                        if (null != element && null != transferList) {
                            synchronized (transferList) {
                                Iterator<UploadElement> iterator = transferList.iterator();
                                while (iterator.hasNext()) {
                                    UploadElement elem = iterator.next();
                                    if (elem.getSrcPath().equals(element.getSrcPath())) {
                                        iterator.remove();
                                        list.add(elem);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        return list;

    }

    /**
     * Returns speedsum as last rebuilt by updateElement, so it reflects the most recent progress
     * or end callback.
     */
    public long getSpeedBackup() {
        long speed1 = 0;
        if (handlerQueueThread != null) {
            speed1 = speedsum;
        }
        return speed1;
    }

    public int getTaskTotal() {
        return mTaskTotal;
    }

    /**
     * False after pause() or cancel() until resume() or startBackup sets the queue thread's flag
     * again.
     */
    public boolean isBackuping() {
        if (null != handlerQueueThread) {
            return handlerQueueThread.isBackuping();
        }
        return false;
    }

    /**
     * Uses two monitors: its own, which waits for a free worker slot and is notified when a worker
     * is removed, and mUploadList, which waits for new work and is paired with the hasNewTask
     * flag.
     */
    private class HandlerQueueThread extends Thread {
        private static final String TAG = "Backup HandlerQueue";
        private List<UploadElement> mUploadList = null;
        private List<UploadFileThread> mThreadList = null;
        private boolean isRunning = false;

        private OnTransferResultListener<UploadElement> listener = null;
        private OnTransferFileListener<UploadElement> progressListener = null;

        /**
         * Gates starting: while false, the run loop leaves every element where it is.
         */
        private boolean isBackuping = true;
        private boolean hasNewTask = false;

        public HandlerQueueThread(List<UploadElement> list, OnTransferFileListener<UploadElement> listener) {
            mUploadList = list;
            mThreadList = new ArrayList<UploadFileThread>();
            progressListener = listener;
        }

        /**
         * This constructor stores a result listener and leaves progressListener null; the manager
         * builds its queue thread with the progress-listener constructor.
         */
        public HandlerQueueThread(List<UploadElement> list, OnTransferResultListener<UploadElement> listener) {
            mUploadList = list;
            mThreadList = new ArrayList<UploadFileThread>();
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
            while (isRunning) {
                try {
                    synchronized (this) {
                        // Blocks while all slots are busy, until stopUploadThread,
                        // stopAllUploadThread or notifyStopUploadTask calls notify on this thread.
                        if (mThreadList.size() >= getConcurrent()) {
                            LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup task stop #####");
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // After an interrupt the loop re-checks isRunning; stopThread clears it before
                    // interrupting, so the thread exits.
                    continue;
                }
                try {
                    LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup list changed #####");
                    synchronized (mUploadList) {
                        // A notify sent while this thread is not waiting here is kept in
                        // hasNewTask, so the next pass does not miss it.
                        while (!hasNewTask) {
                            mUploadList.wait();
                        }
                        hasNewTask = false;
                    }
                } catch (InterruptedException e) {
                    // If stopThread interrupts this wait, the pass continues with isRunning and
                    // isBackuping false: the Wi-Fi loop is skipped, no element starts, and the
                    // outer loop ends.
                    e.printStackTrace();
                }
                LogUtils.p(LogLevel.ERROR, TAG, "###########################");
                // Check current running task count;
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                // 设置只有在无线状态下才进行备份
                boolean isOnlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();

                // Polls once a minute while Wi-Fi is required and unavailable, re-reading the
                // session settings each time, so turning the option off releases the wait on the
                // next poll.
                while (isRunning && isOnlyWifi && !Utils.isWifiAvailable(context)) {
                    try {
                        sleep(60 * 1000);
                        //updating the login session settings in the running thread.
                        mLoginSession = LoginManage.getInstance().getLoginSession();
                        isOnlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                        LogUtils.p(LogLevel.DEBUG, TAG, "----Is Backup Only Wifi: " + isOnlyWifi);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized (mUploadList) {
                    // Lock order is mUploadList, then mThreadList.
                    Iterator<UploadElement> iterator = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement element = iterator.next();
                            // Only WAIT elements are started, and none while all backups are
                            // paused, so PAUSE, FAILED and START entries stay in the list untouched.
                            if (!isBackuping || element.getState() != TransferState.WAIT) continue;
                            // Start Upload Thread;
                            LogUtils.p(LogLevel.ERROR, TAG, "开始上传： " + element.getSrcName());
                            UploadFileThread thread = new UploadFileThread(
                                    element, LoginManage.getInstance().getLoginSession(), progressListener);
                            // The element is marked START right away so the next pass, and
                            // pause/cancel, see it as running; before the worker runs, so a quick
                            // result is not overwritten.
                            element.setState(TransferState.START);
                            thread.start();
                            mThreadList.add(thread);
                            LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());

                            // Stops after filling the slots, so with concurrency 1 each pass
                            // starts at most one element.
                            if (mThreadList.size() >= getConcurrent()) break;
                        }
                    }
                }
            }
        }

        /**
         * Finds the worker by element identity, stops it, frees its slot and wakes the slot wait.
         * The element's state is left to the caller: pause sets PAUSE, cancel removes the element.
         */
        private synchronized void stopUploadThread(UploadElement element) {
            LogUtils.p(LogLevel.ERROR, TAG, "Stop current backup thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread thread = iterator.next();
                    if (thread.getElement() == element) {
                        thread.stopUpload();
                        iterator.remove();
                        notify();
                        break;
                    }
                }
            }
        }

        /**
         * Clears isBackuping first so no new uploads start, stops and removes every worker, wakes
         * the slot wait, and then marks every queued element PAUSE.
         */
        private synchronized void stopAllUploadThread() {
            LogUtils.p(LogLevel.ERROR, TAG, "Stop current backup thread");
            isBackuping = false;
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    iterator.next().stopUpload();
                    iterator.remove();
                }
                notify();
            }
            synchronized (mUploadList) {
                for (UploadElement item : mUploadList) {
                    item.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * Called from the upload completion callback. If stopUploadThread already removed the
         * worker, nothing is removed, but the slot wait is still notified.
         */
        public void notifyStopUploadTask(UploadElement element) {
            // Remove current executed task, -1;
            synchronized (HandlerQueueThread.this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                synchronized (HandlerQueueThread.this) {
                    LogUtils.p(LogLevel.ERROR, TAG, "Notify new backup task: " + this.getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                    this.notify();
                }
            }
        }

        /**
         * The flag is set under the list lock before notify, so a signal sent while the run loop
         * is busy elsewhere is still seen on its next wait.
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                hasNewTask = true;
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR, TAG, "Notify backup list");
            }
        }

        /**
         * Flags are cleared before the interrupt so the woken loop exits instead of starting work;
         * stopAllUploadThread leaves every queued element in PAUSE.
         */
        public void stopThread() {
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            this.interrupt();
        }

        /**
         * Sums the current speed of each running worker's element, logging each name and speed.
         */
        public long getSpeedBackup() {
            long speed = 0;
            for (UploadFileThread thread : mThreadList) {
                long speed1 = thread.getElement().getSpeed();
                Log.d(LOG_TAG, "getSpeedBackup: speed name = " + thread.getElement().getSrcName());
                Log.d(LOG_TAG, "getSpeedBackup: speed = " + speed1);
                speed += speed1;
            }
            return speed;
        }

        public boolean isBackuping() {
            Log.d(TAG, "isAlbumBackuping: -----------" + isBackuping);
            return isBackuping ? true : false;
        }
    }

}
