/*
 * Runs audio backups as a queue of uploads. Elements enter the shared transferList from enqueue,
 * from a folder scan thread and from recursive file observers that report files created in or
 * moved into the configured backup folders. One HandlerQueueThread waits for change notices and
 * then starts an UploadFileThread for each WAIT element, up to the concurrency limit. Workers
 * report back through mUploadProgressListener. On completion it frees the slot, records the newest
 * backup time in the database if the upload succeeded, drops the element and wakes the queue
 * again. pause, resume, retry and cancel only change element states and worker lists, then notify
 * the queue thread to act on them.
 */
package com.lenovo.smartpan.model.backup.file;

import android.content.Context;
import android.os.FileObserver;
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
 * The constructor sets concurrency to one, so the queue thread runs at most one upload worker at a
 * time.
 */
public class BackupAudioManager extends TransferManager<UploadElement> {

    private final static String LOG_TAG = "BackupAudioManager";

    private LoginSession mLoginSession = null;
    /**
     * Holds the lastModified time of the file that last completed, as adjusted by
     * BackupFileFilter.belowQueued, before it is compared with the folder's stored backup time.
     */
    private long mLastBackupTime = 0;

    private ScanningFileThread mScanFileThread = null;

    /**
     * Running count of scanned tasks: each scan result adds its count, cancel() resets it to zero
     * and findBackupFiles subtracts the number of files newer than the given time.
     */
    private int mTaskTotal = 0;
    /**
     * Called when ScanningFileThread finishes; the elements and the count are added under the list
     * lock so the queue thread never sees a half-added batch.
     */
    private ScanningFileThread.OnScanFileListener mScanListener = new ScanningFileThread.OnScanFileListener() {
        @Override
        public void onComplete(final ArrayList<UploadElement> elements, int count) {
            synchronized (transferList) {
                transferList.addAll(elements);
                mTaskTotal += count;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Sets the new-task flag, so the queue thread's list wait ends and it looks for WAIT
            // elements among the ones just added.
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }
    };

    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();
    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {
        @Override
        public void onAdd(BackupFile backupfile, File file) {
            // The remote folder is the prefix plus only the name of the file's direct parent; for
            // /sdcard/Music/Rock/a.mp3 the split gives "", sdcard, Music, Rock, so the path is the
            // prefix followed by Rock/.
            String tempPath = Constants.PRE_BANCKUP_MUSIC_BY_FOLDER;

            String []splitstrings = file.getParent().split(File.separator);

            tempPath += splitstrings[splitstrings.length-1] + File.separator;

            UploadElement tempFile = new UploadElement(file, tempPath, true, "backup");
            synchronized (transferList) {
                transferList.add(tempFile);

                // Notifying while still holding the list lock is allowed because
                // notifyNewUploadTask takes the same lock again, and Java monitors are reentrant.
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
            }
        }
    };

    /**
     * Worker callbacks map onto updateElement types: 0 when an upload starts, 1 on each progress
     * report and -1 when it ends.
     */
    private OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {
        @Override
        public void onStart(String path, UploadElement uploadElement) {
            updateElement(0,uploadElement);
        }

        @Override
        public void onTransmission(String savePath, final UploadElement uploadElement) {
            updateElement(1,uploadElement);
        }

        @Override
        public void onComplete(final String path, final UploadElement uploadElement) {
            //remove upload task
            handlerQueueThread.notifyStopUploadTask(uploadElement);

            synchronized (transferList) {
                uploadElement.setTime(System.currentTimeMillis());
                TransferState state = uploadElement.getState();
                if (state == TransferState.COMPLETE) {
                    mLastBackupTime = uploadElement.getFile().lastModified();
                    String secSrcPath = uploadElement.getSrcPath();
                    // Cuts the file name and the separator before it to get the folder key; for
                    // srcPath /sdcard/Music/a.mp3 with srcName a.mp3, lastIndexOf gives 14, so
                    // substring(0, 13) yields /sdcard/Music.
                    secSrcPath = secSrcPath.substring(0, secSrcPath.lastIndexOf(uploadElement.getSrcName()) - 1);
                    Log.d(LOG_TAG,"onComplete src path is " + secSrcPath);
                    BackupFile bf = BackupFileDao.getBackupInfo(mLoginSession.
                            getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(), secSrcPath, 3);
                    // belowQueued may replace the time, given this element and the elements still
                    // queued, before it is compared with the stored time.
                    mLastBackupTime = BackupFileFilter.belowQueued(mLastBackupTime, uploadElement, transferList);
                    // The stored time only moves forward: it is written when the new time is later
                    // than the record's, and nothing is written when the folder has no record.
                    if (null != bf && mLastBackupTime > bf.getTime()) {
                        bf.setTime(mLastBackupTime);
                        // If this update fails, the error is logged and the file is still removed
                        // and reported as complete.
                        if (!BackupFileDao.update(bf)) {
                            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Update Database Last Backup Time Failed");
                        } else {
                            LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Update Database Last Backup Time Success: " + FileUtils.formatTime(mLastBackupTime));
                        }
                    }

                    transferList.remove(uploadElement);
                    notifyTransferComplete(uploadElement);
                    notifyTransferCount();
                } else {
                    transferList.remove(uploadElement);
                    notifyTransferComplete(uploadElement);
                    notifyTransferCount();
                    LogUtils.p(LogLevel.ERROR,LOG_TAG, "Upload Exception: " + state);
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Type -1 drops this element from mCurElementList and rebuilds speedsum without it.
            updateElement(-1,uploadElement);

            //start next task
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * Built during field initialization around the inherited transferList, so the queue thread
     * waits on and locks the same list object as the manager. The progress-listener constructor is
     * used, so its result listener stays null.
     */
    private HandlerQueueThread handlerQueueThread = new HandlerQueueThread(
            transferList, mUploadProgressListener);

    /**
     * Elements reported as uploading, kept only for speed totals; created on the first
     * updateElement call.
     */
    private ArrayList<TransferElement> mCurElementList = null;
    /**
     * Cached sum of speeds, rebuilt by each progress or finish event in updateElement and returned
     * by getSpeedBackup.
     */
    private long speedsum=0;
    private Context context;

    public BackupAudioManager(LoginSession login, Context context) {
        super(true);
        setConcurrent(1);

        // Returns before saving the session and context when the queue thread is already running.
        if (handlerQueueThread == null || handlerQueueThread.isRunning)
            return;
        mLoginSession = login;
        this.context = context;
        // Started last because run() reads mLoginSession and context in its Wi-Fi check.
        handlerQueueThread.start();
    }

    @Override
    public int enqueue(UploadElement baseElement) {
        // Returns -1 for a null element or when the list refuses it; otherwise the element's
        // hashCode serves as the task id.
        if (null == baseElement) {
            LogUtils.p(LogLevel.ERROR,LOG_TAG, "Upload element is null");
            return -1;
        }

        synchronized (transferList) {
            if (transferList.add(baseElement)) {
                //switch to other thread to employ upload
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();// update count
                return baseElement.hashCode();
            }
            return -1;
        }
    }

    @Override
    public int cancel(String srcPath) {
        UploadElement uploadElement = findElement(srcPath);
        if (null != uploadElement) {
            // Only a START element has a worker, so only then is a worker stopped and a slot
            // freed.
            boolean started = uploadElement.getState() == TransferState.START;
            if (started && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(uploadElement);
            }

            synchronized (transferList){
                if (transferList.remove(uploadElement)) {
                    // start next task
                    if (started) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();// update count
                    return uploadElement.hashCode();
                }
            }
        }

        return -1;
    }

    @Override
    public boolean cancel() {

        LogUtils.p(LogLevel.DEBUG,LOG_TAG,"Remove all Backup tasks");
        // stop upload thread
        if (handlerQueueThread != null)
            handlerQueueThread.stopAllUploadThread();

        if (null != mScanFileThread && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }

        synchronized (transferList) {
            transferList.clear();
            mTaskTotal = 0;

            // Observers are stopped and dropped, so files that appear after this point are not
            // reported until startBackup builds new ones.
            if (null != mFileObserverList) {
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
        UploadElement uploadElement = findElement(srcPath);
        if (null == uploadElement)
            return false;

        boolean running = (uploadElement.getState() == TransferState.START);
        LogUtils.p(LogLevel.DEBUG,LOG_TAG, "Pause Backup: " + srcPath + "; state: " + uploadElement.getState());
        if (running && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(uploadElement);
        }
        // PAUSE is set in every case, so a WAIT element is also held back, because the queue
        // thread starts only WAIT elements.
        uploadElement.setState(TransferState.PAUSE);
        if (running) {
            // A new-task notice is needed only when a running worker was stopped, so the freed
            // slot can go to the next WAIT element.
            handlerQueueThread.notifyNewUploadTask();// start next task
        }
        return true;
    }

    @Override
    public boolean pause() {
        // stop all upload thread
        if (handlerQueueThread != null)
            handlerQueueThread.stopAllUploadThread();
        return true;
    }

    @Override
    public boolean resume(String srcPath) {
        LogUtils.p(LogLevel.DEBUG,LOG_TAG,"Continue Backup: " + srcPath);
        UploadElement uploadElement = findElement(srcPath);
        if (null == uploadElement)
            return false;
        // Sets WAIT and wakes the queue, but does not turn isBackuping back on; after pause() or
        // cancel() the element starts only once resume() or startBackup has done that.
        uploadElement.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    @Override
    public boolean resume() {
        LogUtils.p(LogLevel.DEBUG,LOG_TAG,"Continue all Backups");
        if (null != transferList) {
            synchronized (transferList) {
                // Turns isBackuping back on before states are reset, so the pass triggered below
                // can start elements.
                handlerQueueThread.isBackuping = true;
                int count=0;
                for (UploadElement uploadElement : transferList) {
                    boolean started = uploadElement.getState() == TransferState.START;
                    if (started) {
                        count++;
                    } else {
                        // Every element not running becomes WAIT, whether it was paused, failed or
                        // in any other state.
                        uploadElement.setState(TransferState.WAIT);
                    }
                }
                // Wakes the queue only when a slot is free; with the limit of one and one START
                // element, count 1 is not below 1, and the running worker's completion will wake
                // it later.
                if(count<getConcurrent())
                    handlerQueueThread.notifyNewUploadTask();
            }
        }
        return true;

    }

    @Override
    public boolean retry() {
        LogUtils.p(LogLevel.DEBUG,LOG_TAG,"Continue all Backups");
        if (null != transferList) {
            synchronized (transferList) {
                int count=0;
                for (UploadElement uploadElement : transferList) {
                    boolean started = uploadElement.getState() == TransferState.START;
                    if (started) {
                        count++;
                    } else {
                        // Only FAILED elements go back to WAIT; paused ones stay paused and
                        // isBackuping is left unchanged.
                        if(uploadElement.getState() == TransferState.FAILED)
                            uploadElement.setState(TransferState.WAIT);
                    }
                }
                if(count<getConcurrent())
                    handlerQueueThread.notifyNewUploadTask();
            }
        }
        return true;

    }

    @Override
    public boolean clear() {
        LogUtils.p(LogLevel.DEBUG,LOG_TAG,"Continue all Backups");
        if (null != transferList) {
            synchronized (transferList) {
                // Removal goes through the iterator because removing from the list inside a
                // for-each loop would throw ConcurrentModificationException.
                Iterator<UploadElement> iterator=transferList.iterator();
                while(iterator.hasNext()){
                    UploadElement uploadElement=iterator.next();
                    if(uploadElement.getState() == TransferState.FAILED){
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList){
            // Collections.copy needs a destination at least as long as the source, so the list is
            // first filled with nulls of the same length. The result is a separate list, but the
            // elements in it are the live queue elements.
            List<UploadElement> tempList = new ArrayList<UploadElement>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(tempList, transferList);
            return tempList;
        }
    }

    @Override
    public void onDestroy() {
        // update count again for case
        notifyTransferCount();
        // stopThread stops the workers, marks elements PAUSE and interrupts the queue thread out
        // of any wait or sleep; the queued elements are left in transferList.
        handlerQueueThread.stopThread();
        if (null != mScanFileThread && mScanFileThread.isAlive()) {
            mScanFileThread.stopScanThread();
            mScanFileThread = null;
        }
        synchronized (transferList) {
            for (RecursiveFileObserver observer : mFileObserverList) {
                observer.stopWatching();
            }
            mFileObserverList.clear();
        }
    }

    /**
     * Returns the first element whose srcPath equals the argument exactly, or null if none does.
     */
    @Override
    public UploadElement findElement(String srcPath) {
        synchronized (transferList) {
            for (UploadElement uploadElement : transferList) {
                if (uploadElement.getSrcPath().equals(srcPath))
                    return uploadElement;
            }
        }
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    /**
     * Synchronized on the manager, like getSpeed, so speed updates and reads do not interleave;
     * the inner lock on the list adds nothing beyond that.
     */
    private synchronized void updateElement(int type,TransferElement element){
        // The first call, or any call once the list is empty, creates a new list holding just this
        // element.
        if(EmptyUtils.isEmpty(mCurElementList)){
            mCurElementList=new ArrayList<>();
            mCurElementList.add(element);
        }else{
            synchronized (mCurElementList) {
                if (type == 0) {
                    mCurElementList.add(element);
                    return;
                } else {
                    // speedsum is rebuilt from every entry. For example, with entries a at 100 and
                    // b at 50, a progress event for a at 120 gives 170. On -1, the removed entry's
                    // last speed is left out.
                    speedsum = 0;
                    Iterator<TransferElement> iterator = mCurElementList.iterator();
                    while (iterator.hasNext()) {
                        TransferElement temp = iterator.next();
                        // Entries are matched by source name, ignoring case, not by full path.
                        if (temp.getSrcName().equalsIgnoreCase(element.getSrcName())) {
                            if (type == -1) {
                                iterator.remove();
                            } else if (type == 1) {
                                speedsum += element.getSpeed();
                                temp.setSpeed(element.getSpeed());
                            }
                        } else {
                            speedsum += temp.getSpeed();
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes the sum from every entry's stored speed on each call, unlike getSpeedBackup,
     * which returns the cached speedsum.
     */
    public synchronized long getSpeed(){
        long tempspeed = 0;
        Log.d("=============","getSpeedBackup: mCurElementList size is "+(mCurElementList == null ? 0 : mCurElementList.size()));

        if(EmptyUtils.isEmpty(mCurElementList))
            return tempspeed;

        synchronized (mCurElementList) {
            for (TransferElement temp : mCurElementList) {
                tempspeed += temp.getSpeed();
            }
        }
        return tempspeed;
    }

    /**
     * Dynamic Backup Related Content
     */
    public void startBackup() {
        Log.d(LOG_TAG,"start backup");
        // Re-enables the queue thread's start gate, which pause() and cancel() turn off.
        handlerQueueThread.isBackuping = true;
        // Reads the session from LoginManage instead of the mLoginSession saved by the
        // constructor.
        LoginSession session = LoginManage.getInstance().getLoginSession();

        //Scanning Backup List Content
        List<BackupFile> backupPaths = BackupFileDao.all(session.getUserInfo().getUid(), session.getDeviceInfo().getSn(), 3);
        // With no stored folders, nothing is watched and no scan thread is created.
        if (null != backupPaths) {
            for (BackupFile bf : backupPaths) {
                // One observer per stored folder, watching CREATE and MOVED_TO, so both new files
                // and files moved in reach onAdd.
                RecursiveFileObserver tempObserver = new RecursiveFileObserver(bf, bf.getPath(),
                        FileObserver.CREATE | FileObserver.MOVED_TO, mObserverListener);
                boolean find = false;
                for (RecursiveFileObserver observer : mFileObserverList) {
                    if (observer == tempObserver) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    mFileObserverList.add(tempObserver);
                }
            }
            // The scan thread receives the full folder list and reports through mScanListener; it
            // is kept so addBackup and cancel can reach it.
            mScanFileThread = new ScanningFileThread(backupPaths, mScanListener, 3);

            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    FL.d(LOG_TAG, "startBackup observer path " + observer.getmPath(), new Object[0]);
                    // Watching starts before the scan thread runs.
                    observer.startWatching();
                }
            }
            if (null != mScanFileThread) {
                mScanFileThread.start();
            }
        }
    }

    /**
     * cancel() stops everything and clears the queue, observers and total, then startBackup
     * rebuilds them from the folders stored in the database.
     */
    public void stopBackup(BackupFile backupFile) {
        cancel();
        startBackup();
    }

    public void addBackup(String backupPath) {
        LogUtils.p(LogLevel.DEBUG,LOG_TAG,"add audio backup path is "+backupPath);
        if(null == handlerQueueThread)
            return;

        // When a scan thread exists it is given the new path; otherwise only the observer below is
        // set up.
        if(null != mScanFileThread){
            mScanFileThread.setBackupFile(backupPath);
        }

        BackupFile bf = BackupFileDao.getBackupInfo(mLoginSession.getUserInfo().getUid(), mLoginSession.getDeviceInfo().getSn(), backupPath, 3);
        // A path with no stored record gets no observer.
        if (null != bf) {
            RecursiveFileObserver tempObserver = new RecursiveFileObserver(bf, bf.getPath(),
                    FileObserver.CREATE | FileObserver.MOVED_TO, mObserverListener);
            mFileObserverList.add(tempObserver);
            tempObserver.startWatching();
        }
    }

    private ArrayList<UploadElement> findBackupFiles(String backupPath, long bkTime) {
        ArrayList<UploadElement> backupFiles = new ArrayList<>();

        File dir = new File(backupPath);
        if (dir.isDirectory()) {
            // Two listings of the same folder: one with time 0 and one with bkTime, whose length
            // is subtracted from mTaskTotal.
            File[] backupSubFiles = dir.listFiles(new BackupFileFilter(3, 0));
            File[] newBackupFiles = dir.listFiles(new BackupFileFilter(3, bkTime));
            mTaskTotal = mTaskTotal - newBackupFiles.length;

            if (null != backupSubFiles) {
                for (File subfile : backupSubFiles) {
                    if(subfile.isFile() && FileUtils.isPictureFile(subfile.getName())) {
                        // The lookup confirms the path is queued; the iterator then removes every
                        // queued element with that path, duplicates included.
                        UploadElement removeElement = findElement(subfile.getPath());
                        if(null != removeElement && null != transferList){
                            synchronized (transferList){
                                Iterator<UploadElement> iterator = transferList.iterator();
                                while(iterator.hasNext()) {
                                    UploadElement uploadElement = iterator.next();
                                    if(uploadElement.getSrcPath().equals(removeElement.getSrcPath())) {
                                        iterator.remove();
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        return backupFiles;
    }


    /**
     * Returns the speedsum cached by the last progress or finish event, without summing again.
     */
    public long getSpeedBackup() {
        if(handlerQueueThread!=null){
            return speedsum;
        }else{
            return 0;
        }
    }

    /**
     * Read without the list lock, so a scan running at the same time may not be counted yet.
     */
    public int  getTaskTotal() {
        return mTaskTotal;
    }

    public boolean isBackuping(){
        if(handlerQueueThread!=null){
            return handlerQueueThread.isBackuping();
        }else {
            return false;
        }
    }


    /**
     * Scheduler thread. mUploadList is the manager's transferList itself, mThreadList holds the
     * running workers, and this object's monitor carries the wait for a free slot.
     */
    private class HandlerQueueThread extends Thread {
        private static final String TAG = "Backup HandlerQueue";
        private List<UploadElement> mUploadList = null;
        private List<UploadFileThread> mThreadList = null;
        private boolean isRunning = false;
        private OnTransferResultListener<UploadElement> listener = null;
        private OnTransferFileListener<UploadElement> progressListener = null;
        /**
         * Gate checked for each element: while false, WAIT elements are skipped and stay queued.
         */
        private boolean isBackuping=true;
        /**
         * Guarded by the mUploadList lock, so a notice sent before run() reaches its wait is not
         * lost: the loop sees the flag and does not wait.
         */
        private boolean mHasNewTask = false;

        public HandlerQueueThread(List<UploadElement> baseElementList,
                                  OnTransferFileListener<UploadElement> listener) {
            mUploadList = baseElementList;
            mThreadList = new ArrayList<UploadFileThread>();
            progressListener = listener;
        }

        public HandlerQueueThread(List<UploadElement> baseElementList,
                                  OnTransferResultListener<UploadElement> listener) {
            mUploadList = baseElementList;
            mThreadList = new ArrayList<UploadFileThread>();
            this.listener = listener;
        }

        @Override
        public synchronized void start() {
            // Thread.start may run only once per thread, so the flag makes later calls do nothing.
            if (!isRunning) {
                isRunning = true;
                isBackuping = true;
                super.start();
            }
        }

        /**
         * Each pass waits twice. It first waits on this while every slot is busy, until
         * notifyStopUploadTask wakes it. It then waits on the list unless notifyNewUploadTask has
         * flagged a change since the last pass. Nothing starts without a list notify.
         */
        @Override
        public void run() {
            while(isRunning) {
                try {
                    synchronized (this) {
                        if (mThreadList.size() >= getConcurrent())
                        {
                            LogUtils.p(LogLevel.ERROR,TAG,"##### waiting for backup task stop #####");
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the slot wait restarts the pass; after stopThread the
                    // loop check then ends the thread.
                    e.printStackTrace();
                    continue;
                }

                try {
                    LogUtils.p(LogLevel.ERROR,TAG,"##### waiting for backup list changed #####");

                    synchronized (mUploadList) {
                        // The while loop ignores wakeups that come without the flag; clearing the
                        // flag means several notices sent before the wake lead to one pass.
                        while (!mHasNewTask) {
                            mUploadList.wait();
                        }
                        mHasNewTask = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LogUtils.p(LogLevel.ERROR,TAG,"###########################");
                // Checked again after the list wait, since a worker may have taken the free slot
                // in the meantime.
                if(mThreadList.size()>=getConcurrent())
                    continue;

                boolean network = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                // When the Wi-Fi-only setting is on, this polls every 60000 ms (one minute),
                // re-reading the setting each time. It leaves when Wi-Fi is available, the
                // setting is off or the thread is stopped.
                while (isRunning && network && !Utils.isWifiAvailable(context)) {
                    try {
                        Thread.sleep(60000);

                        network = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                        LogUtils.p(LogLevel.DEBUG,TAG,"----Is Backup Only Wifi: " + network);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //notifying next upload task.
                synchronized (mUploadList) {
                    Iterator<UploadElement> iterator=mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement uploadElement = iterator.next();
                            // Elements in PAUSE, FAILED or START are passed over; only WAIT
                            // elements get a worker.
                            if (!isBackuping || uploadElement.getState() != TransferState.WAIT)
                                continue;

                            LogUtils.p(LogLevel.ERROR,TAG,"开始上传： " + uploadElement.getSrcName());
                            UploadFileThread uploadFileThread = new UploadFileThread(
                                    uploadElement, LoginManage.getInstance()
                                    .getLoginSession(), progressListener);
                            // START marks the element as occupying a slot. cancel, pause and
                            // resume all count slots by this state. It is set before the worker
                            // runs, so a quick result is not overwritten.
                            uploadElement.setState(TransferState.START);
                            uploadFileThread.start();
                            mThreadList.add(uploadFileThread);

                            LogUtils.p(LogLevel.ERROR,TAG,"上传任务数： " + mThreadList.size());
                            // Stops once the limit is reached; with the limit of one, each pass
                            // starts at most one upload.
                            if (mThreadList.size() >= getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Finds the worker by element identity, stops it, removes it and notifies this monitor, so
         * a queue thread waiting for a slot can go on.
         */
        private synchronized void stopUploadThread(UploadElement uploadElement) {
            LogUtils.p(LogLevel.ERROR,TAG, "Stop current backup thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread upload = iterator.next();
                    if (upload.getElement() == uploadElement) {
                        upload.stopUpload();
                        iterator.remove();
                        notify();
                        break;
                    }
                }
            }
        }

        private synchronized void stopAllUploadThread(){
            LogUtils.p(LogLevel.ERROR,TAG, "Stop current backup thread");
            // Set before the workers stop, so a pass already running starts nothing new.
            isBackuping=false;
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()){
                    UploadFileThread upload = iterator.next();
                    upload.stopUpload();
                    iterator.remove();
                }
                notify();
            }
            synchronized (mUploadList) {
                for (UploadElement uploadElement : mUploadList) {
                    // Every element, including those just stopped, becomes PAUSE, so none restarts
                    // until resume or retry sets WAIT.
                    uploadElement.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * Called from a worker's completion callback; removes that worker by element identity and
         * notifies the slot wait so the queue thread can go on.
         */
        public void notifyStopUploadTask(UploadElement uploadElement) {
            synchronized (this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    while (iterator.hasNext()) {
                        UploadFileThread upload = iterator.next();
                        if (upload.getElement() == uploadElement) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                synchronized (this) {
                    LogUtils.p(LogLevel.ERROR,TAG, "Notify new backup task: "
                            + getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR,TAG, "上传任务数： " + mThreadList.size());
                    notify();
                }

            }
        }

        /**
         * The flag is set under the same lock the queue thread checks it under, so a notice sent
         * while the thread is busy is still seen on its next pass.
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                mHasNewTask = true;
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR,TAG, "Notify backup list");
            }
        }

        public void stopThread() {
            // After the interrupt ends a wait or the one-minute sleep, the rest of the pass starts
            // nothing because isBackuping is false, and the loop then exits.
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            this.interrupt();
        }

        /**
         * Sums the speeds of elements that have a running worker, reading mThreadList without its
         * lock.
         */
        public long getSpeedBackup(){
            long mspeed=0;
            for (UploadFileThread upload : mThreadList){
                long speed = upload.getElement().getSpeed();
                Log.d(LOG_TAG,"getSpeedBackup: speed name = "+upload.getElement().getSrcName());
                Log.d(LOG_TAG,"getSpeedBackup: speed = "+speed);
                mspeed += speed;
            }
            return mspeed;
        }
        /**
         * Reports the gate flag; it is true from construction and from start, and false after
         * stopAllUploadThread or stopThread.
         */
        public boolean isBackuping(){
            if(isBackuping){
                Log.d(TAG,"isAlbumBackuping: -----------");
                return true;
            }else{
                return false;
            }
        }

    }
}
