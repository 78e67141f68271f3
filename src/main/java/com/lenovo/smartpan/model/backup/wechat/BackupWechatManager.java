/*
 * Backs up files from four fixed local folders by uploading them. startBackup loads or creates
 * four per-category settings rows (picture, video, doc, other), starts a scan thread for files
 * already present, and starts recursive file observers for new files; both add UploadElements to
 * the shared transferList. A single HandlerQueueThread waits on transferList and starts one
 * UploadFileThread per WAIT element, up to getConcurrent(), which the constructor sets to 1. The
 * progress listener's onComplete removes the finished element, saves the category's last backup
 * time to the database, and wakes the queue thread again. transferList's monitor is the lock
 * shared by all of these paths.
 */
package com.lenovo.smartpan.model.backup.wechat;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.bosphere.filelogger.FL;
import com.lenovo.smartpan.constant.Constants;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.bean.WechatBackup;
import com.lenovo.smartpan.db.dao.WechatBackupDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.backup.file.RecursiveFileObserver;
import com.lenovo.smartpan.model.phone.LocalFileType;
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

public class BackupWechatManager extends TransferManager<UploadElement> {
    private static final String LOG_TAG = "BackupWechatManager";

    /**登录会话*/
    private LoginSession mLoginSession = null;

    /**
     * Per-category settings rows, looked up by type codes 1 to 4 in startBackup. They are null
     * until startBackup runs, and while null both onAdd and the completion handler skip that
     * category.
     */
    private WechatBackup mPicBackupInfo;
    private WechatBackup mVideoBackupInfo;
    private WechatBackup mDocBackupInfo;
    private WechatBackup mOtherBackupInfo;

    /**
     * lastModified of the most recently completed file. It is copied into that category's row, and
     * the next startBackup hands the row's time to the scan thread through setBackupTime.
     */
    private long mLastBackupTime = 0;
    private ScanBackupThread mScanFileThread = null;
    /**
     * Raised by scan results and observer additions, lowered by stopBackup, and reset only by
     * cancel(). enqueue and completions leave it unchanged, so it counts tasks added since the
     * last cancel rather than tasks still pending.
     */
    private int mTaskTotal = 0;
    /**扫描文件结果监听器*/
    private ScanBackupThread.OnScanFileListener mScanListener = new ScanBackupThread.OnScanFileListener() {

        // Receives one batch from the scan thread. It appends the batch under the list lock, then
        // wakes the queue thread, which starts uploads only for elements in WAIT state.
        @Override
        public void onComplete(ArrayList<UploadElement> elements) {
            synchronized (transferList) {
                transferList.addAll(elements);
            }

            mTaskTotal += elements.size();

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //通知上传文件线程开始工作
            handlerQueueThread.notifyNewUploadTask();
            notifyTransferCount();
        }

    };

    /**
     * Observers for the backup folders. Filled by startBackup and stopped and emptied by cancel()
     * and onDestroy().
     */
    private List<RecursiveFileObserver> mFileObserverList = new ArrayList<RecursiveFileObserver>();


    private RecursiveFileObserver.OnObserverCallback mObserverListener = new RecursiveFileObserver.OnObserverCallback() {

        // Chooses a category in a fixed order: picture, video, doc, other. "Other" accepts a file
        // only when it matches none of the first three. Example: a .jpg with picture backup closed
        // and other backup open fails the picture branch and also fails "other", so it is not
        // queued.
        @Override
        public void onAdd(BackupFile backupFile, File file) {
            boolean isAdd = false;

            if (mPicBackupInfo != null && mPicBackupInfo.getOpen() && FileUtils.isPictureFile(file.getName())) {

                isAdd = true;
            } else if (mVideoBackupInfo != null && mVideoBackupInfo.getOpen() && FileUtils.isVideoFile(file.getName())) {
                isAdd = true;
            } else if (mDocBackupInfo != null && mDocBackupInfo.getOpen() && FileUtils.isDocFile(file.getName())) {
                isAdd = true;
            } else if (mOtherBackupInfo != null && mOtherBackupInfo.getOpen() && !FileUtils.isPictureFile(file.getName()) && !FileUtils.isVideoFile(file.getName()) && !FileUtils.isDocFile(file.getName())) {
                isAdd = true;
            }


            if (isAdd) {
                // Every observed file goes to the same fixed remote folder.
                UploadElement uploadElement = new UploadElement(file, "/来自：微信备份/", true, "wechat");
                // Add, count and notify happen under one lock. notifyNewUploadTask locks the same
                // list again, which is allowed because Java monitors are reentrant.
                synchronized (transferList) {
                    transferList.add(uploadElement);
                    mTaskTotal++;
                    //通知上传文件线程开始工作
                    handlerQueueThread.notifyNewUploadTask();
                    notifyTransferCount();
                }
            }
        }
    };

    /**上传文件进度监听器*/
    private OnTransferFileListener<UploadElement> mUploadProgressListener = new OnTransferFileListener<UploadElement>() {

        // State 0 registers the element in mCurElementList so that later progress events can
        // update its speed.
        @Override
        public void onStart(String path, UploadElement data) {
            updateElement(0, data);
        }

        // State 1 stores the element's current speed and recomputes speedsum.
        @Override
        public void onTransmission(final String path, final UploadElement data) {
            updateElement(1, data);
        }

        // Frees the element's slot in the queue thread's mThreadList first, so a thread waiting
        // for a free slot can proceed once it is woken.
        @Override
        public void onComplete(String path, UploadElement element) {
            handlerQueueThread.notifyStopUploadTask(element);
            synchronized (transferList) {
                element.setTime(System.currentTimeMillis());

                // For COMPLETE, the category whose check matches the file name gets the file's
                // lastModified as its time. Example: a finished photo with lastModified 1000 sets
                // mPicBackupInfo's time to 1000 and writes it through WechatBackupDao.update.
                // element.setTime above uses the wall clock instead.
                TransferState state = element.getState();
                if (state == TransferState.COMPLETE) {
                    mLastBackupTime = element.getFile().lastModified();

                    String fileName = element.getFile().getName();

                    if (mPicBackupInfo != null && mPicBackupInfo.getOpen() && FileUtils.isPictureFile(fileName)) {
                        mPicBackupInfo.setTime(mLastBackupTime);
                        WechatBackupDao.update(mPicBackupInfo);
                    } else if (mVideoBackupInfo != null && mVideoBackupInfo.getOpen() && FileUtils.isVideoFile(fileName)) {
                        mVideoBackupInfo.setTime(mLastBackupTime);
                        WechatBackupDao.update(mVideoBackupInfo);
                    } else if (mDocBackupInfo != null && mDocBackupInfo.getOpen() && FileUtils.isDocFile(fileName)) {
                        mDocBackupInfo.setTime(mLastBackupTime);
                        WechatBackupDao.update(mDocBackupInfo);
                    } else if (mOtherBackupInfo != null && mOtherBackupInfo.getOpen() && !FileUtils.isPictureFile(fileName) && !FileUtils.isVideoFile(fileName) && !FileUtils.isDocFile(fileName)) {
                        mOtherBackupInfo.setTime(mLastBackupTime);
                        WechatBackupDao.update(mOtherBackupInfo);
                    }

                    //移除上传完成列表
                    transferList.remove(element);
                    //发送上传完成通知
                    notifyTransferComplete(element);
                    notifyTransferCount();
                } else {
                    //移除上传完成列表
                    if (state != TransferState.FAILED) {
                        transferList.remove(element);
                    }
                    //发送上传完成通知
                    notifyTransferComplete(element);
                    notifyTransferCount();
                    LogUtils.p(LogLevel.ERROR, LOG_TAG, "Upload Exception: " + state);
                }


            }
            // The speed-list update and the wake-up below run outside the transferList lock.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Drops the finished element from the speed list (a FAILED one stays in transferList for retry/clear).
            updateElement(-1, element);
            //通知上传文件线程开始工作
            handlerQueueThread.notifyNewUploadTask();
        }

    };
    /**
     * 处理上传任务队列的线程
     */
    private HandlerQueueThread handlerQueueThread = new HandlerQueueThread(transferList, mUploadProgressListener);
    /**
     * Read only by the Wi-Fi check in the queue thread's run loop.
     */
    private Context context;

    /**
     * Field initializers run before this body, so handlerQueueThread already exists and is not yet
     * running. The session and context are therefore assigned before start(). With
     * setConcurrent(1), at most one upload runs at a time.
     */
    public BackupWechatManager(LoginSession loginSession, Context context) {
        super(true);
        setConcurrent(1);
        if (handlerQueueThread != null) {
            if (!handlerQueueThread.isRunning) {
                this.mLoginSession = loginSession;
                this.context = context;
                handlerQueueThread.start();
            }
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
                //通知线程开始上传任务
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return element.hashCode();
            } else {
                return -1;
            }
        }
    }

    @Override
    public int cancel(String path) {
        UploadElement element = findElement(path);
        if (element == null) {
            return -1;
        }

        boolean wasStart = (element.getState() == TransferState.START);
        if (wasStart && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        synchronized (transferList) {
            if (transferList.remove(element)) {
                if (wasStart) {
                    handlerQueueThread.notifyNewUploadTask();
                }
                notifyTransferCount();
                return element.hashCode();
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
        if (mScanFileThread != null) {
            if (mScanFileThread.isAlive()) {
                mScanFileThread.stopScanThread();
                mScanFileThread = null;
            }
        }
        synchronized (transferList) {
            transferList.clear();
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
    public boolean pause(String path) {
        UploadElement element = findElement(path);
        if (element == null) {
            return false;
        }

        boolean wasStart = (element.getState() == TransferState.START);
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Pause Backup: " + path + "; state: " + element.getState());
        if (wasStart && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);

        if (wasStart) {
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

    @Override
    public boolean resume() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "Continue all Backups");
        if (transferList != null) {
            synchronized (transferList) {
                int startNum = 0;
                handlerQueueThread.isBackuping = true;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        startNum++;
                        continue;
                    }
                    element.setState(TransferState.WAIT);
                }
                if (startNum < getConcurrent()) {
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
                int startNum = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        startNum++;
                        continue;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setState(TransferState.WAIT);
                    }
                }
                if (startNum < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean clear() {
        LogUtils.p(LogLevel.DEBUG, LOG_TAG, "clear all Backups");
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
        synchronized (transferList) {
            // Collections.copy needs a destination at least as long as the source, so the list is
            // first filled with as many nulls as transferList holds. The copy is a snapshot taken
            // under the lock, but its elements are the same objects as in transferList.
            ArrayList<UploadElement> list = new ArrayList<UploadElement>(Arrays.asList(new UploadElement[transferList.size()]));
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
        synchronized (transferList) {
            for (RecursiveFileObserver observer : mFileObserverList) {
                observer.stopWatching();
            }
            mFileObserverList.clear();
        }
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

    /**
     * Per-upload speed entries fed by the progress listener and matched by source name. It is
     * separate from transferList and guarded by its own monitor and the manager's.
     */
    private ArrayList<TransferElement> mCurElementList = null;

    /**
     * Each progress or finish event recomputes speedsum as the sum of speeds in mCurElementList,
     * matched by name ignoring case. The reporting element's speed comes from data. Example: A at
     * 100 and B at 200. Progress for B at 250 gives 350. Finishing A then gives 250, and A is
     * removed. When the list is null or empty, the first event of any state only creates
     * it with data.
     */
    private synchronized void updateElement(int state, TransferElement data) {
        if (EmptyUtils.isEmpty(mCurElementList)) {
            mCurElementList = new ArrayList<TransferElement>();
            mCurElementList.add(data);
            return;
        }
        synchronized (mCurElementList) {
            if (state == 0) {
                mCurElementList.add(data);
                return;
            }
            // speedsum is reset only on state 1 and -1 events; a state 0 event returns before this
            // point and leaves the previous sum.
            speedsum = 0;
            Iterator<TransferElement> iterator = mCurElementList.iterator();

            while (iterator.hasNext()) {
                TransferElement element = iterator.next();
                if (element.getSrcName().equalsIgnoreCase(data.getSrcName())) {
                    switch (state) {
                        case -1:
                            iterator.remove();
                            continue;
                        case 1:
                            speedsum += data.getSpeed();
                            element.setSpeed(data.getSpeed());
                            continue;
                    }
                    // A name match with any state other than 1 or -1 adds nothing to the sum.
                    continue;
                } else {
                    speedsum += element.getSpeed();
                }
            }
        }
    }

    /**
     * Sums the speeds stored in mCurElementList right now, rather than the last speedsum computed
     * by updateElement.
     */
    public synchronized long getSpeed() {
        long speed = 0;
        Log.d("=============", "getSpeedBackup: mCurElementList size is " + (mCurElementList == null ? 0 : mCurElementList.size()));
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
     * 开始备份
     */
    public void startBackup() {
        Log.d(LOG_TAG, "start backup");
        this.handlerQueueThread.isBackuping = true;
        // Uses the current session from LoginManage, not the one given to the constructor. The
        // user id and device serial key all the settings rows.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        long mUserId = loginSession.getUserInfo().getUid();
        String mDeviceId = loginSession.getDeviceInfo().getSn();

        List<WechatBackup> wechatBackupList = WechatBackupDao.query(mUserId, mDeviceId);

        ArrayList<String> mBackupPathList = new ArrayList<String>();

        // With no settings rows for this user and device, nothing is started: no observers and no
        // scan.
        if (!EmptyUtils.isEmpty(wechatBackupList)) {

            mBackupPathList.add(Constants.WECHATPATH_WEIXIN);
            mBackupPathList.add(Constants.WECHATPATH_WEIXIN_NEW);


            mBackupPathList.add(Constants.WECHATPATH_DOWNLOAD);
            mBackupPathList.add(Constants.WECHATPATH_DOWNLOAD_NEW);

            for (String path : mBackupPathList) {
                // CREATE and MOVED_TO make both newly written files and files moved into the
                // folders reach onAdd.
                RecursiveFileObserver fileObserver = new RecursiveFileObserver(path, FileObserver.CREATE | FileObserver.MOVED_TO, mObserverListener);
                boolean isExist = false;

                for (RecursiveFileObserver observer : mFileObserverList) {
                    if (observer == fileObserver) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mFileObserverList.add(fileObserver);
                }
            }

            // The scan thread gets the same four paths that the observers watch.
            mScanFileThread = new ScanBackupThread(mBackupPathList, mScanListener, false);
            // A missing row is created closed, with time 0. Its id is set only when the insert
            // returns a positive row id.
            mPicBackupInfo = WechatBackupDao.query(mUserId, mDeviceId, 1);
            if (mPicBackupInfo == null) {
                mPicBackupInfo = new WechatBackup(mUserId, mDeviceId, Constants.WECHATPATH_DOWNLOAD, 1, 2, 0l, false);
                long id = WechatBackupDao.insert(mPicBackupInfo);

                if (id > 0) {
                    mPicBackupInfo.setId(id);
                }
            }

            mVideoBackupInfo = WechatBackupDao.query(mUserId, mDeviceId, 2);
            if (mVideoBackupInfo == null) {
                mVideoBackupInfo = new WechatBackup(mUserId, mDeviceId, Constants.WECHATPATH_DOWNLOAD, 2, 2, 0l, false);
                long id = WechatBackupDao.insert(mVideoBackupInfo);
                if (id > 0) {
                    mVideoBackupInfo.setId(id);
                }
            }

            mDocBackupInfo = WechatBackupDao.query(mUserId, mDeviceId, 3);
            if (mDocBackupInfo == null) {
                mDocBackupInfo = new WechatBackup(mUserId, mDeviceId, Constants.WECHATPATH_DOWNLOAD, 3, 2, 0l, false);
                long id = WechatBackupDao.insert(mDocBackupInfo);
                if (id > 0) {
                    mDocBackupInfo.setId(id);
                }
            }

            mOtherBackupInfo = WechatBackupDao.query(mUserId, mDeviceId, 4);
            if (mOtherBackupInfo == null) {
                mOtherBackupInfo = new WechatBackup(mUserId, mDeviceId, Constants.WECHATPATH_DOWNLOAD, 4, 2, 0l, false);
                long id = WechatBackupDao.insert(mOtherBackupInfo);
                if (id > 0) {
                    mOtherBackupInfo.setId(id);
                }
            }


            // Flags are passed in picture, video, doc, other order. A category whose row was just
            // created is closed, so the scan skips it.
            mScanFileThread.setBackupInfo(mPicBackupInfo != null && mPicBackupInfo.getOpen(), mVideoBackupInfo != null && mVideoBackupInfo.getOpen(), mDocBackupInfo != null && mDocBackupInfo.getOpen(), mOtherBackupInfo != null && mOtherBackupInfo.getOpen());

            mScanFileThread.setBackupTime(mPicBackupInfo == null ? 0 : mPicBackupInfo.getTime(), mVideoBackupInfo == null ? 0 : mVideoBackupInfo.getTime(), mDocBackupInfo == null ? 0 : mDocBackupInfo.getTime(), mOtherBackupInfo == null ? 0 : mOtherBackupInfo.getTime());

            // Watching starts only after the four rows are loaded; until then onAdd drops events
            // because the rows are null.
            if (!EmptyUtils.isEmpty(mFileObserverList)) {
                for (RecursiveFileObserver observer : mFileObserverList) {
                    FL.d(LOG_TAG, "startBackup observer path " + observer.getmPath());
                    observer.startWatching();
                }
            }

            // The scan starts last, after the observers, so files created after this point can
            // also be caught by onAdd.
            if (mScanFileThread != null) {
                mScanFileThread.start();
            }
        }
    }

    /**
     * 根据类型删除任务
     */
    public void stopBackup(LocalFileType type) {
        // Removes queued elements of one category, whatever their state, and lowers mTaskTotal for
        // each. Running UploadFileThreads and the database rows are not touched here.
        Log.d("=============1", "transferList size is " + transferList.size());
        synchronized (transferList) {
            Iterator<UploadElement> iterator = transferList.iterator();
            while (iterator.hasNext()) {
                UploadElement element = iterator.next();
                String name = element.getSrcName();
                if (type == LocalFileType.PICTURE && FileUtils.isPictureFile(name)) {
                    iterator.remove();
                    mTaskTotal--;
                } else if (type == LocalFileType.VIDEO && FileUtils.isVideoFile(name)) {
                    iterator.remove();
                    mTaskTotal--;
                } else if (type == LocalFileType.AUDIO && FileUtils.isAudioFile(name)) {
                    iterator.remove();
                    mTaskTotal--;
                } else if (type == LocalFileType.DOC && FileUtils.isDoc(name)) {
                    iterator.remove();
                    mTaskTotal--;
                } else if (type == LocalFileType.OTHER) {
                    if (!FileUtils.isPictureFile(name) && !FileUtils.isVideoFile(name) && !FileUtils.isAudioFile(name) && !FileUtils.isDoc(name)) {
                        iterator.remove();
                        mTaskTotal--;
                    }
                }
            }
        }
        Log.d("=============2", "transferList size is " + transferList.size());
        notifyTransferCount();
    }

    /**
     * type is not used. The method does a full reset: cancel() clears the list and observers and
     * pauses the queue, and startBackup reloads the rows, sets isBackuping again and rescans.
     */
    public void addBackup(LocalFileType type) {
        cancel();
        startBackup();
    }

    /**
     * Returns the last sum computed by updateElement. handlerQueueThread is assigned when the
     * manager is created, so the zero branch is not reached.
     */
    public long getSpeedBackup() {
        if (handlerQueueThread != null) {
            return speedsum;
        }
        return 0;
    }

    public int getTaskTotal() {
        return mTaskTotal;
    }

    /**
     * Reports the queue thread's gate flag, not whether an upload thread is running.
     */
    public boolean isBackuping() {
        if (handlerQueueThread != null) {
            return handlerQueueThread.isBackuping();
        }
        return false;
    }

    /**
     * Written only by updateElement.
     */
    private long speedsum = 0;


    /**
     * 上传文件传输队列线程
     */
    private class HandlerQueueThread extends Thread {
        private static final String TAG = "Backup HandlerQueue";

        /**
         * The same object as the manager's transferList, so its monitor is the lock shared with
         * every method above.
         */
        private List<UploadElement> mUploadList = null;
        /**
         * Running upload threads. Its size compared with getConcurrent() decides whether another
         * upload may start.
         */
        private List<UploadFileThread> mThreadList = null;
        private boolean isRunning = false;
        private OnTransferResultListener<UploadElement> listener = null;
        private OnTransferFileListener<UploadElement> progressListener = null;

        /**
         * Gate checked for each element in run(). It is cleared by stopAllUploadThread and set by
         * start(), resume() and startBackup.
         */
        public boolean isBackuping = true;

        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferFileListener<UploadElement> progressListener) {
            mUploadList = uploadList;
            mThreadList = new ArrayList<UploadFileThread>();
            this.progressListener = progressListener;
        }

        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferResultListener<UploadElement> listener) {
            mUploadList = uploadList;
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

            // Each pass waits twice. It first waits on this thread's monitor while all slots are
            // taken; the stop and completion methods wake it. It then waits on the upload list
            // unless a WAIT element exists; notifyNewUploadTask wakes it.
            while (isRunning) {
                try {
                    synchronized (this) {
                        if (mThreadList.size() >= getConcurrent()) {
                            LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup task stop #####");
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (!isRunning) {
                        return;
                    }
                }

                boolean isOnlyWifi;

                try {
                    LogUtils.p(LogLevel.ERROR, TAG, "##### waiting for backup list changed #####");
                    synchronized (mUploadList) {
                        // Blocks here until a notify on the list, unless WAIT elements are
                        // already queued.
                        if (!hasWaitingElement()) {
                            mUploadList.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (!isRunning) {
                        return;
                    }
                }

                LogUtils.p(LogLevel.ERROR, TAG, "###########################");

                // A wake-up from the first wait does not guarantee a free slot, so the pass is
                // retried.
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                // While Wi-Fi-only backup is on and Wi-Fi is down, the thread polls every 60
                // seconds, re-reading the setting each time, before starting any upload.
                isOnlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                while (isOnlyWifi && !Utils.isWifiAvailable(context)) {
                    try {
                        sleep(60000);
                        isOnlyWifi = mLoginSession.getUserSettings().getIsBackupAlbumOnlyWifi();
                        LogUtils.p(LogLevel.DEBUG, TAG, "----Is Backup Only Wifi: " + isOnlyWifi);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        if (!isRunning) {
                            return;
                        }
                    }
                }
                // Locks are taken in the order list then thread list. stopUploadThread takes the
                // thread list while holding this thread's monitor.
                synchronized (mUploadList) {
                    Iterator<UploadElement> iterator = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement element = iterator.next();
                            if (!isBackuping || element.getState() != TransferState.WAIT) {
                                continue;
                            }

                            LogUtils.p(LogLevel.ERROR, TAG, "开始上传： " + element.getSrcName());
                            // Each upload uses the session current at start time, taken from
                            // LoginManage.
                            UploadFileThread fileThread = new UploadFileThread(element, LoginManage.getInstance().getLoginSession(), progressListener);
                            // Marked START before the thread is started, so later passes skip the
                            // element and a quick result is not overwritten.
                            element.setState(TransferState.START);
                            fileThread.start();
                            mThreadList.add(fileThread);
                            LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                            // Example with concurrency 1: the first WAIT element starts, the size
                            // becomes 1, and the loop breaks, leaving the other WAIT elements for
                            // later passes.
                            if (mThreadList.size() >= BackupWechatManager.this.getConcurrent()) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called while run() holds the list lock. It covers notifications sent while the thread
         * was not waiting, which would otherwise be lost.
         */
        private boolean hasWaitingElement() {
            for (UploadElement element : mUploadList) {
                if (element.getState() == TransferState.WAIT) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Matches by identity. The method is synchronized, so it owns this monitor for notify(),
         * which wakes run() from its wait for a free slot.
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
         * Every listed element becomes PAUSE, FAILED ones included, so resume() sees them but
         * retry() does not.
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
         * Called from upload completion. It drops the finished thread by identity and notifies
         * this monitor so run() can refill the slot. The nested lock on this is reentrant.
         */
        public void notifyStopUploadTask(UploadElement element) {
            synchronized (this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    while (iterator.hasNext()) {
                        UploadFileThread thread = iterator.next();
                        if (thread.getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                }

                synchronized (this) {
                    LogUtils.p(LogLevel.ERROR, TAG, "Notify new backup task: " + this.getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR, TAG, "上传任务数： " + mThreadList.size());
                    this.notify();
                }
            }
        }

        /**
         * 通知新的上传任务加入
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR, TAG, "Notify backup list");
            }
        }

        /**
         * 停止线程
         */
        public void stopThread() {
            isRunning = false;
            isBackuping = false;
            stopAllUploadThread();
            interrupt();
        }

        /**
         * Sums the current speed of each running thread's element, in mThreadList order.
         */
        public long getSpeedBackup() {
            long speed = 0;
            Iterator<UploadFileThread> iterator = mThreadList.iterator();
            while (iterator.hasNext()) {
                UploadFileThread thread = iterator.next();
                long tempSpeed = thread.getElement().getSpeed();
                Log.d(LOG_TAG, "getSpeedBackup: speed name = " + thread.getElement().getSrcName());
                Log.d(LOG_TAG, "getSpeedBackup: speed = " + tempSpeed);
                speed += tempSpeed;
            }
            return speed;
        }


        public boolean isBackuping() {
            if (isBackuping) {
                Log.d(TAG, "isAlbumBackuping: -----------");
                return true;
            }
            return false;
        }
    }

}
