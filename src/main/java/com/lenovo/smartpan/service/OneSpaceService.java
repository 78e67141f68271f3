/*
 * Keeps the app's transfer and backup managers in one Android Service and hands them to in-process
 * clients through ServiceBinder.getService. onCreate fetches the event, token, download, upload
 * and box transfer managers through getInstance. Each of the five backup managers is created only
 * when its start method runs and is set back to null by the no-argument stop. notifyUserLogin
 * refreshes the token, starts event receiving, clears the previous session with changeUser, and
 * three seconds later reloads stored transfer records and starts each backup kind;
 * notifyUserLogout stops the token, runs the same clearing and closes the event connection. The
 * other methods forward pause, resume, retry, cancel and query calls to the matching manager, and
 * backup queries fall back to false, 0 or null when no manager exists.
 */
package com.lenovo.smartpan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.smartpan.MyApplication;
import com.lenovo.smartpan.db.bean.BackupFile;
import com.lenovo.smartpan.db.dao.BackupFileDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.TokenManage;
import com.lenovo.smartpan.model.backup.file.BackupAlbumManager;
import com.lenovo.smartpan.model.backup.file.BackupAudioManager;
import com.lenovo.smartpan.model.backup.file.BackupDocManager;
import com.lenovo.smartpan.model.backup.file.BackupVideoManager;
import com.lenovo.smartpan.model.backup.wechat.BackupWechatManager;
import com.lenovo.smartpan.model.oneos.EventMsgManager;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.model.phone.LocalFileType;
import com.lenovo.smartpan.model.transfer.DownloadBoxManager;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.DownloadManager;
import com.lenovo.smartpan.model.transfer.TransferManager;
import com.lenovo.smartpan.model.transfer.UploadBoxManager;
import com.lenovo.smartpan.model.transfer.UploadElement;
import com.lenovo.smartpan.model.transfer.UploadManager;

import java.io.File;
import java.util.List;

/**
 * The transfer and box manager fields are fixed after onCreate, but each backup manager field is
 * replaced on every start and nulled on stop, so a backup query only ever reflects the manager
 * built by the latest start.
 */
public class OneSpaceService extends Service {
    private static final String TAG = OneSpaceService.class.getSimpleName();

    /**
     * Application context from MyApplication rather than the service instance; it is the context
     * passed to every backup manager constructor.
     */
    private Context context;
    //Push Event
    private EventMsgManager mEventMsgManager;
    /**
     * Driven only by login and logout: refreshing starts in notifyUserLogin and stop runs in
     * notifyUserLogout.
     */
    private TokenManage mTokenManage;

    /**
     * Created lazily by onBind and reused for every later bind, so all clients of this instance
     * share one binder.
     */
    private ServiceBinder mBinder;
    /**
     * Null until the matching start method runs and null again after the no-argument stop; the
     * query methods below use that null to return false, 0 or null.
     */
    private BackupAlbumManager mBackupAlbumManager;
    private BackupVideoManager mBackupVideoManager;
    private BackupAudioManager mBackupAudioManager;
    private BackupWechatManager mBackupWechatManager;
    private BackupDocManager mBackupDocManager;
    private UploadManager mUploadManager;
    private DownloadManager mDownloadManager;
    // 保险箱上传下载
    private UploadBoxManager mUploadBoxManager;
    private DownloadBoxManager mDownloadBoxManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("activity", "OneSpaceService create.");
        context = MyApplication.getAppContext();
        // Only the shared managers are fetched here; backup managers need the login session and
        // are built later by the start methods.
        mEventMsgManager = EventMsgManager.getInstance();
        mDownloadManager = DownloadManager.getInstance();
        mUploadManager = UploadManager.getInstance();
        mDownloadBoxManager = DownloadBoxManager.getInstance();
        mUploadBoxManager = UploadBoxManager.getInstance();

        mTokenManage = TokenManage.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("activity", "OneSpaceService destroy.");
        // Only the event manager and the regular download and upload managers receive a destroy
        // call here.
        mEventMsgManager.onDestory();
        mDownloadManager.onDestroy();
        mUploadManager.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null) {
            mBinder = new ServiceBinder();
        }
        return mBinder;
    }

    /**
     * Binder for clients in the same process: getService returns the service object itself, so
     * callers invoke its methods directly instead of sending parcels.
     */
    public class ServiceBinder extends Binder {
        public OneSpaceService getService() {
            return OneSpaceService.this;
        }

        /**
         * Adds nothing to the default transaction handling and only delegates to Binder.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    }


    /**
     * START_STICKY asks Android to recreate the service after its process is killed and call this
     * again, possibly with a null intent; the intent is ignored here, so that case needs no
     * handling.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * 用户登录后调用，通知服务重新登录信息，开启相关操作
     */
    public void notifyUserLogin() {
        //刷新Token
        mTokenManage.refreshing();
        //开启消息监听服务
        mEventMsgManager.startReceive();

        // Cancels transfers and stops backups left from the previous session before the delayed
        // task below reloads records and restarts backups.
        changeUser();
        //延时3秒，启动相关自动操作
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so notifyUserLogin must run on a
        // thread that has one, such as the main thread, and the Runnable later runs on that same
        // thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                // Stored upload, download and box records are loaded before any backup starts.
                mUploadManager.initUploadRecord();
                mDownloadManager.initDownloadRecord();
                startBoxUpload();
                startBoxDownload();
                //开启备份
                startBackupAlbum();
                // Each start call checks its own auto-backup flag, so kinds that are turned off
                // are skipped while the others still start.
                startBackupVideo();
                startBackupAudio();
                startBackupWechat();
                startBackupDoc();
            }
        }, 3000);
    }

    /**
     * 用户登出时调用，通知服务解除相关信息
     */
    public void notifyUserLogout() {
        mTokenManage.stop();
        // Unlike login, nothing is restarted afterwards, so every backup manager stays null until
        // the next notifyUserLogin or an explicit start call.
        changeUser();
        stopOnEventMsgListener();
    }

    /**
     * 切换登录用户，进行相关操作。
     */
    public void changeUser() {
        cancelDownload();
        // Box transfers are cancelled along with the regular ones, so switching users leaves no
        // queued transfer of either kind.
        cancelUpload();
        cancelBoxDownload();
        cancelBoxUpload();
        // After these stops every backup manager is null, so the backup queries return false, 0 or
        // null until a start method runs again.
        stopBackupAlbum();
        stopBackupVideo();
        stopBackupAudio();
        stopBackupWechat();
        stopBackupDoc();
        // The player is told to exit through a broadcast rather than a direct call, so this step
        // runs the same whether or not any receiver is registered.
        exitPlayerService();
    }

    //OneOS Event Message 监听
    public void addOnEventMsgListener(EventMsgManager.OnEventMsgListener onEventMsgListener) {
        // The null checks only matter for calls made before onCreate; afterwards the event manager
        // field is always set.
        if (null != mEventMsgManager) {
            mEventMsgManager.setOnEventMsgListener(onEventMsgListener);
        }
    }

    public void removeOnEventMsgListener(EventMsgManager.OnEventMsgListener onEventMsgListener) {
        if (null != mEventMsgManager) {
            mEventMsgManager.removeOnEventMsgListener(onEventMsgListener);
        }
    }

    public void stopOnEventMsgListener() {
        if (null != mEventMsgManager) {
            // close is how notifyUserLogout ends event receiving; startReceive in notifyUserLogin
            // opens it again.
            mEventMsgManager.close();
        }
    }

    //Download Task
    public long addDownloadTask(OneOSFile oneOSFile, String path) {
        DownloadElement downloadElement = new DownloadElement(oneOSFile, path);
        // Returns whatever the download manager's enqueue yields for the new element; no duplicate
        // check is made here.
        return mDownloadManager.enqueue(downloadElement);
    }

    public List<DownloadElement> getDownloadList() {
        return mDownloadManager.getTransferList();
    }

    public void pauseDownload(String downloadId) {
        Log.d(TAG, "pause download: " + downloadId);
        mDownloadManager.pause(downloadId);
    }

    /**
     * The no-argument overloads act on every task of the manager, the String overloads on the
     * single task with that id.
     */
    public void pauseDownload() {
        Log.d(TAG, "pause all download task");
        mDownloadManager.pause();
    }

    public void continueDownload(String downloadId) {
        mDownloadManager.resume(downloadId);
    }

    public void continueDownload() {
        Log.d(TAG, "continue all download task");
        mDownloadManager.resume();
    }

    public void retryDownload() {
        Log.d(TAG, "retry all error download task");
        mDownloadManager.retry();
    }

    public void clearErrorDownload() {
        Log.d(TAG, "clear all error download task");
        mDownloadManager.clear();
    }

    public void cancelDownload(String downloadId) {
        mDownloadManager.cancel(downloadId);
    }

    public void cancelDownload() {
        // changeUser calls this to drop every regular download on both login and logout.
        mDownloadManager.cancel();
    }

    public void clearDownload() {
        mDownloadManager.clearDownload();
    }

    //Upload Task
    public long addUploadTask(File src, String dstDir) {
        // Always goes to the regular upload manager whatever dstDir is; only the three-argument
        // overload routes by path.
        UploadElement uploadElement = new UploadElement(src, dstDir);
        return mUploadManager.enqueue(uploadElement);
    }

    public long addUploadTask(File src, String dstDir, boolean conflictFolder) {
        UploadElement uploadElement = new UploadElement(src, dstDir);
        // conflictFolder becomes the element's overwrite flag.
        uploadElement.setOverwrite(conflictFolder);
        // Destinations under "/.SafeBox/" go to the box upload manager: "/.SafeBox/docs/" is
        // routed there, while "/photos/" or "/.SafeBox" without the trailing slash falls through
        // to the regular manager; a null dstDir throws NullPointerException here.
        if (dstDir.startsWith("/.SafeBox/")){
            return mUploadBoxManager.enqueue(uploadElement);
        }
        return mUploadManager.enqueue(uploadElement);
    }

    public List<UploadElement> getUploadList() {
        return mUploadManager.getTransferList();
    }

    public void pauseUpload(String uploadId) {
        Log.d(TAG, "pause upload: " + uploadId);
        mUploadManager.pause(uploadId);
    }

    /**
     * 根据文件夹任务ID，暂停文件夹及子文件上传。
     */
    public void pauseUploadByPid(String uploadId) {
        Log.d(TAG, "pause upload: " + uploadId);
        mUploadManager.pauseByPid(uploadId);
    }

    public void pauseUpload() {
        Log.d(TAG, "pause all upload task");
        mUploadManager.pause();
    }

    public void continueUpload(String uploadId) {
        Log.d(TAG, "continue upload: " + uploadId);
        mUploadManager.resume(uploadId);
    }

    /**
     * 根据文件夹任务ID，继续文件夹及子文件上传。
     */
    public void continueUploadByPid(String uploadId) {
        Log.d(TAG, "continue upload: " + uploadId);
        mUploadManager.resumeByPid(uploadId);
    }

    public void continueUpload() {
        Log.d(TAG, "continue all upload task");
        mUploadManager.resume();
    }

    public void retryUpload() {
        Log.d(TAG, "retry all error upload task");
        mUploadManager.retry();
    }

    public void clearErrorUpload() {
        Log.d(TAG, "clear all error upload task");
        mUploadManager.clear();
    }

    public void cancelUpload(String uploadId) {
        // Cancels one task by id; cancelUploadByPid is the call that removes a folder task
        // together with its children.
        mUploadManager.cancel(uploadId);
    }

    /**
     * 根据文件夹任务ID，移除文件夹及子文件上传任务。
     */
    public void cancelUploadByPid(String uploadId) {
        mUploadManager.cancelByPid(uploadId);
    }

    public void cancelUpload() {
        mUploadManager.cancel();
    }

    public void clearUpload() {
        mUploadManager.clearUpload();
    }

    //Transfer Task
    public boolean addDownloadCompleteListener(TransferManager.OnTransferCompleteListener onTransferCompleteListener) {
        // The manager is set in onCreate, so the fallback true is returned only for calls made
        // before that and does not mean a listener was registered.
        if (mDownloadManager != null) {
            return mDownloadManager.addTransferCompleteListener(onTransferCompleteListener);
        }
        return true;
    }

    public boolean removeDownloadCompleteListener(TransferManager.OnTransferCompleteListener onTransferCompleteListener) {
        if (mDownloadManager != null) {
            return mDownloadManager.removeTransferCompleteListener(onTransferCompleteListener);
        }
        return true;
    }

    /**
     * Same fallback as the download listener methods above.
     */
    public boolean addUploadCompleteListener(TransferManager.OnTransferCompleteListener onTransferCompleteListener) {
        if (mUploadManager != null) {
            return mUploadManager.addTransferCompleteListener(onTransferCompleteListener);
        }
        return true;
    }

    public boolean removeUploadCompleteListener(TransferManager.OnTransferCompleteListener onTransferCompleteListener) {
        if (mUploadManager != null) {
            return mUploadManager.removeTransferCompleteListener(onTransferCompleteListener);
        }
        return true;
    }

    /**
     * One listener is registered on both the download and upload managers, so it receives count
     * callbacks from each; removeTransferCountListener detaches it from both.
     */
    public void setOnTransferCountListener(TransferManager.OnTransferCountListener onTransferCountListener) {
        if (mDownloadManager != null) {
            mDownloadManager.addTransferCountListener(onTransferCountListener);
        }
        if (mUploadManager != null) {
            mUploadManager.addTransferCountListener(onTransferCountListener);
        }
    }

    public void removeTransferCountListener(TransferManager.OnTransferCountListener onTransferCountListener) {
        if (mDownloadManager != null) {
            mDownloadManager.removeTransferCountListener(onTransferCountListener);
        }
        if (mUploadManager != null) {
            mUploadManager.removeTransferCountListener(onTransferCountListener);
        }
    }

    // Album backup
    public void startBackupAlbum() {
        // A null session or missing settings does not block the start; only an explicit false
        // album flag does, and in that case any manager already running is left untouched because
        // the return comes before the cancel below.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null && loginSession.getBackupSettings() != null &&
                !loginSession.getBackupSettings().getAutoBackupAlbum()) {
            Log.e(TAG, "Do not open auto backup photo");
            return;
        }
        Log.d(TAG, "======Start BackupAlbum=======");
        // Cancelling the previous manager before replacing it keeps at most one album backup
        // running from this service.
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.cancel();
        }
        mBackupAlbumManager = new BackupAlbumManager(loginSession, context);
        mBackupAlbumManager.startBackup();
    }

    //增加backup路径
    public void addBackupAlbum(String path) {
        // With no manager, for example after changeUser or when the album flag is off, the path is
        // ignored rather than queued.
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.addBackup(path);
        }
    }

    /**
     * Cancels all album backup work and drops the manager; the BackupFile overload below stops one
     * entry and keeps the manager.
     */
    public void stopBackupAlbum() {
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.cancel();
            mBackupAlbumManager = null;
        }
    }

    public void stopBackupAlbum(BackupFile backupFile) {
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.stopBackup(backupFile);
        }
    }

    /**
     * These reach only the album manager; video, audio, Wechat and doc backups have their own
     * pause and continue methods.
     */
    public void pauseBackup() {
        Log.d(TAG, "pause all backup task");
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.pause();
        }
    }

    public void continueBackup() {
        Log.d(TAG, "continue all backup task");
        if (null != mBackupAlbumManager) {
            mBackupAlbumManager.resume();
        }
    }

    /**
     * Needs a login session with user and device info, or the getters below throw
     * NullPointerException. It stops first, rewrites the stored album records for that user and
     * device through BackupFileDao.resetBackupAlbum, then starts again so the new manager reads
     * the reset records; if the album flag is off, startBackupAlbum returns early and the backup
     * stays stopped.
     */
    public void resetBackupAlbum() {
        // 重置LibAlbum的信息
        stopBackupAlbum();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        int uId = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        // recode to db.
        BackupFileDao.resetBackupAlbum(uId, sn);
        startBackupAlbum();
    }

    /**
     * False both when the manager is idle and when none exists, so a stopped backup and a disabled
     * one look the same here.
     */
    public boolean isAlbumBackuping() {
        if (null != mBackupAlbumManager) {
            return mBackupAlbumManager.isBackuping();
        }
        return false;
    }

    public List<UploadElement> getAlbumBackupList() {
        // Returns null rather than an empty list when no manager exists, so callers must check;
        // the size and total getters return 0 instead.
        if (mBackupAlbumManager == null) return null;
        return mBackupAlbumManager.getTransferList();
    }

    public int getAlbumBackupListSize() {
        if (mBackupAlbumManager == null) return 0;
        return mBackupAlbumManager.getTransferList().size();
    }

    /**
     * Reports the manager's task total, a separate figure from the current transfer-list size
     * returned above.
     */
    public int getAblumBackupTotal() {
        if (mBackupAlbumManager == null) return 0;
        return mBackupAlbumManager.getTaskTotal();
    }

    public long getAlbumBackupSpeed() {
        if (mBackupAlbumManager == null) {
            return 0;
        }
        return mBackupAlbumManager.getSpeedBackup();
    }

    /**
     * Video backup
     */
    public void startBackupVideo() {
        // Same gate as the album start: only an explicit false video flag skips it, and a null
        // session still proceeds.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null && loginSession.getBackupSettings() != null &&
                !loginSession.getBackupSettings().getAutoBackupVideo()) {
            Log.e(TAG, "Do not open auto backup video");
            return;
        }
        Log.d(TAG, "======Start BackupAlbum=======");
        if (null != mBackupVideoManager) {
            mBackupVideoManager.cancel();
        }
        // The session passed here can be null, since the gate above lets a null session through.
        mBackupVideoManager = new BackupVideoManager(loginSession, context);
        mBackupVideoManager.startBackup();
    }

    /**
     * 增加backup路径
     *
     * @param path 视频文件路径
     */
    public void addBackupVideo(String path) {
        if (null != mBackupVideoManager) {
            mBackupVideoManager.addBackup(path);
        }
    }

    public void stopBackupVideo() {
        if (null != mBackupVideoManager) {
            mBackupVideoManager.cancel();
            mBackupVideoManager = null;
        }
    }

    /**
     * Stops one BackupFile entry on the running manager and keeps the manager, unlike the
     * no-argument stop.
     */
    public void stopBackupVideo(BackupFile backupFile) {
        if (null != mBackupVideoManager) {
            mBackupVideoManager.stopBackup(backupFile);
        }
    }

    public void pauseBackupVideo() {
        Log.d(TAG, "pause all backup video task");
        if (null != mBackupVideoManager) {
            mBackupVideoManager.pause();
        }
    }

    public void continueBackupVideo() {
        Log.d(TAG, "continue all backup video task");
        if (null != mBackupVideoManager) {
            mBackupVideoManager.resume();
        }
    }

    /**
     * Unlike the album reset, this loads each stored record for the user and device with code 2,
     * sets its time to 0 and writes it back, then restarts; a missing session, user info or device
     * info throws NullPointerException.
     */
    public void resetBackupVideo() {
        // 重置备份记录
        stopBackupVideo();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        int uId = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        // recode to db.
        for (BackupFile bf : BackupFileDao.all(uId, sn, 2)) { bf.setTime(0L); BackupFileDao.update(bf); }
        startBackupVideo();
    }

    public boolean isBackupingVideo() {
        if (null != mBackupVideoManager) {
            return mBackupVideoManager.isBackuping();
        }
        return false;
    }

    // video backup list size
    public int getBackupVideoList() {
        if (mBackupVideoManager == null) return 0;
        return mBackupVideoManager.getTransferList().size();
    }

    public int getBackupVideoTotal() {
        if (mBackupVideoManager == null) return 0;
        return mBackupVideoManager.getTaskTotal();
    }

    public long getBackupVideoSpeed() {
        if (mBackupVideoManager == null) {
            return 0;
        }
        return mBackupVideoManager.getSpeedBackup();
    }

    /**
     * Audio backup
     */
    public void startBackupAudio() {
        // Same gate as the other kinds: only an explicit false audio flag skips the start.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null && loginSession.getBackupSettings() != null &&
                !loginSession.getBackupSettings().getAutoBackupAudio()) {
            Log.e(TAG, "Do not open auto backup audio");
            return;
        }
        Log.d(TAG, "======Start BackupAlbum=======");
        if (null != mBackupAudioManager) {
            mBackupAudioManager.cancel();
        }
        mBackupAudioManager = new BackupAudioManager(loginSession, context);
        mBackupAudioManager.startBackup();
    }

    /**
     * 增加backup路径
     *
     * @param path 音频文件路径
     */
    public void addBackupAudio(String path) {
        if (null != mBackupAudioManager) {
            mBackupAudioManager.addBackup(path);
        }
    }

    public void stopBackupAudio() {
        if (null != mBackupAudioManager) {
            mBackupAudioManager.cancel();
            mBackupAudioManager = null;
        }
    }

    public void stopBackupAudio(BackupFile backupFile) {
        if (null != mBackupAudioManager) {
            mBackupAudioManager.stopBackup(backupFile);
        }
    }

    public void pauseBackupAudio() {
        Log.d(TAG, "pause all backup task");
        if (null != mBackupAudioManager) {
            mBackupAudioManager.pause();
        }
    }

    public void continueBackupAudio() {
        Log.d(TAG, "continue all backup task");
        if (null != mBackupAudioManager) {
            mBackupAudioManager.resume();
        }
    }

    /**
     * Same steps as resetBackupVideo, but over the records selected with code 3.
     */
    public void resetBackupAudio() {
        // 重置备份记录
        stopBackupAudio();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        int uId = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        // recode to db.
        for (BackupFile bf : BackupFileDao.all(uId, sn, 3)) { bf.setTime(0L); BackupFileDao.update(bf); }
        startBackupAudio();
    }

    public boolean isBackupingAudio() {
        if (null != mBackupAudioManager) {
            return mBackupAudioManager.isBackuping();
        }
        return false;
    }

    // audio backup list size
    public int getBackupAudioList() {
        if (mBackupAudioManager == null) return 0;
        return mBackupAudioManager.getTransferList().size();
    }

    public int getBackupAudioTotal() {
        if (mBackupAudioManager == null) return 0;
        return mBackupAudioManager.getTaskTotal();
    }

    public long getBackupAudioSpeed() {
        if (mBackupAudioManager == null) {
            return 0;
        }
        return mBackupAudioManager.getSpeedBackup();
    }

    /**
     * Wechat Backup
     */
    public void startBackupWechat() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Only an explicit "off" in the settings blocks the start, as for the other backups.
        if (loginSession != null && loginSession.getBackupSettings() != null &&
                !loginSession.getBackupSettings().getAutoBackupWechat()) {
            Log.e(TAG, "Do not open auto backup wechat");
            return;
        }
        Log.d(TAG, "======Start Backup Wechat =======");
        if (null != mBackupWechatManager) {
            mBackupWechatManager.cancel();
        }
        mBackupWechatManager = new BackupWechatManager(loginSession, context);
        mBackupWechatManager.startBackup();
    }

    /**
     * Queues a whole LocalFileType category on the running Wechat manager instead of a path; with
     * no manager the request is dropped.
     */
    public void addBackupWechatType(LocalFileType localFileType) {
        if (null != mBackupWechatManager) {
            mBackupWechatManager.addBackup(localFileType);
        }
    }

    public void stopBackupWechat() {
        if (null != mBackupWechatManager) {
            mBackupWechatManager.cancel();
            mBackupWechatManager = null;
        }
    }

    /**
     * Stops one LocalFileType category while keeping the manager, unlike the no-argument stop.
     */
    public void stopBackupWechat(LocalFileType localFileType) {
        if (null != mBackupWechatManager) {
            mBackupWechatManager.stopBackup(localFileType);
        }
    }

    /**
     * These reach only the Wechat manager.
     */
    public void pauseBackupWechat() {
        Log.d(TAG, "pause all backup task");
        if (null != mBackupWechatManager) {
            mBackupWechatManager.pause();
        }
    }

    public void continueBackupWechat() {
        Log.d(TAG, "continue all backup task");
        if (null != mBackupWechatManager) {
            mBackupWechatManager.resume();
        }
    }

    public boolean isBackupingWechat() {
        if (null != mBackupWechatManager) {
            return mBackupWechatManager.isBackuping();
        }
        return false;
    }

    /**
     * Returns the transfer-list size, not the list.
     */
    public int getBackupWechatList() {
        if (mBackupWechatManager == null) return 0;
        return mBackupWechatManager.getTransferList().size();
    }

    public int getBackupWechatTotal() {
        if (mBackupWechatManager == null) return 0;
        return mBackupWechatManager.getTaskTotal();
    }

    public long getBackupWechatSpeed() {
        if (mBackupWechatManager == null) {
            return 0;
        }
        return mBackupWechatManager.getSpeedBackup();
    }

    /**
     * Doc backup
     */
    public void startBackupDoc() {
        // Same gate as the other kinds: only an explicit false doc flag skips the start.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession != null && loginSession.getBackupSettings() != null &&
                !loginSession.getBackupSettings().getAutoBackupDoc()) {
            Log.e(TAG, "Do not open auto backup doc");
            return;
        }
        Log.d(TAG, "======Start BackupDoc=======");
        if (null != mBackupDocManager) {
            mBackupDocManager.cancel();
        }
        mBackupDocManager = new BackupDocManager(loginSession, context);
        mBackupDocManager.startBackup();
    }

    //增加backup路径
    public void addBackupDoc(String path) {
        if (null != mBackupDocManager) {
            mBackupDocManager.addBackup(path);
        }
    }

    public void stopBackupDoc() {
        if (null != mBackupDocManager) {
            mBackupDocManager.cancel();
            mBackupDocManager = null;
        }
    }

    public void stopBackupDoc(BackupFile backupFile) {
        if (null != mBackupDocManager) {
            mBackupDocManager.stopBackup(backupFile);
        }
    }

    public void pauseBackupDoc() {
        Log.d(TAG, "pause all backup task");
        if (null != mBackupDocManager) {
            mBackupDocManager.pause();
        }
    }

    public void continueBackupDoc() {
        Log.d(TAG, "continue all backup task");
        if (null != mBackupDocManager) {
            mBackupDocManager.resume();
        }
    }

    /**
     * Same steps as resetBackupVideo, but over the records selected with code 4.
     */
    public void resetBackupDoc() {
        // 重置备份记录
        stopBackupDoc();
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        int uId = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        // recode to db.
        for (BackupFile bf : BackupFileDao.all(uId, sn, 4)) { bf.setTime(0L); BackupFileDao.update(bf); }
        startBackupDoc();
    }

    public boolean isDocBackuping() {
        if (null != mBackupDocManager) {
            return mBackupDocManager.isBackuping();
        }
        return false;
    }

    /**
     * 获取文档备份列表。
     */
    public List<UploadElement> getDocBackupList() {
        // Returns null when no doc manager exists, while the size and total getters below return
        // 0.
        if (mBackupDocManager == null) return null;
        return mBackupDocManager.getTransferList();
    }

    /**
     * 获取文档备份列表大小。
     */
    public int getDocBackupListSize() {
        if (mBackupDocManager == null) return 0;
        return mBackupDocManager.getTransferList().size();
    }

    /**
     * 获取文档备份总数。
     */
    public int getDocBackupTotal() {
        if (mBackupDocManager == null) return 0;
        return mBackupDocManager.getTaskTotal();
    }

    public long getBackupDocSpeed() {
        if (mBackupDocManager == null) {
            return 0;
        }
        return mBackupDocManager.getSpeedBackup();
    }

    // box download
    public long addBoxDownloadTask(OneOSFile oneOSFile, String path) {
        // Box download calls skip the null check that startBoxDownload makes; the box managers are
        // set in onCreate, so calling these before it throws NullPointerException.
        DownloadElement downloadElement = new DownloadElement(oneOSFile, path);
        return mDownloadBoxManager.enqueue(downloadElement);
    }

    public List<DownloadElement> getBoxDownloadList() {
        return mDownloadBoxManager.getTransferList();
    }

    /**
     * Loads the stored box download records; notifyUserLogin does this after each login.
     */
    public void startBoxDownload() {
        if (mDownloadBoxManager != null) {
            mDownloadBoxManager.initDownloadRecord();
        }
    }

    public void pauseBoxDownload(String downloadId) {
        Log.d(TAG, "pause download: " + downloadId);
        mDownloadBoxManager.pause(downloadId);
    }

    public void pauseBoxDownload() {
        Log.d(TAG, "pause all download task");
        mDownloadBoxManager.pause();
    }

    public void continueBoxDownload(String downloadId) {
        mDownloadBoxManager.resume(downloadId);
    }

    public void continueBoxDownload() {
        Log.d(TAG, "continue all download task");
        mDownloadBoxManager.resume();
    }

    public void retryBoxDownload() {
        Log.d(TAG, "retry all error download task");
        mDownloadBoxManager.retry();
    }

    public void clearBoxErrorDownload() {
        Log.d(TAG, "clear all error download task");
        mDownloadBoxManager.clear();
    }

    public void cancelBoxDownload(String downloadId) {
        mDownloadBoxManager.cancel(downloadId);
    }

    /**
     * changeUser calls this to cancel every box download.
     */
    public void cancelBoxDownload() {
        mDownloadBoxManager.cancel();
    }

    public void clearBoxDownload() {
        mDownloadBoxManager.clearDownload();
    }

    // box upload
    public long addBoxUploadTask(File src, String dstDir) {
        UploadElement uploadElement = new UploadElement(src, dstDir);
        return mUploadBoxManager.enqueue(uploadElement);
    }

    /**
     * Always routes to the box manager; the "/.SafeBox/" prefix check in addUploadTask is not
     * applied here.
     */
    public long addBoxUploadTask(File src, String dstDir, boolean conflictFolder) {
        UploadElement uploadElement = new UploadElement(src, dstDir);
        uploadElement.setOverwrite(conflictFolder);
        return mUploadBoxManager.enqueue(uploadElement);
    }

    public List<UploadElement> getBoxUploadList() {
        return mUploadBoxManager.getTransferList();
    }

    /**
     * Loads stored box upload records; notifyUserLogin runs it in its delayed task before the
     * backups start.
     */
    public void startBoxUpload() {
        if (mUploadBoxManager != null) {
            mUploadBoxManager.initUploadRecord();
        }
    }

    /**
     * The box upload controls follow the regular upload ones but all go to the box manager without
     * a null check.
     */
    public void pauseBoxUpload(String uploadId) {
        Log.d(TAG, "pause upload: " + uploadId);
        mUploadBoxManager.pause(uploadId);
    }

    /**
     * 根据文件夹任务ID，暂停文件夹及子文件上传。
     */
    public void pauseBoxUploadByPid(String uploadId) {
        Log.d(TAG, "pause upload: " + uploadId);
        mUploadBoxManager.pauseByPid(uploadId);
    }

    public void pauseBoxUpload() {
        Log.d(TAG, "pause all upload task");
        mUploadBoxManager.pause();
    }

    public void continueBoxUpload(String uploadId) {
        Log.d(TAG, "continue upload: " + uploadId);
        mUploadBoxManager.resume(uploadId);
    }

    /**
     * 根据文件夹任务ID，继续文件夹及子文件上传。
     */
    public void continueBoxUploadByPid(String uploadId) {
        Log.d(TAG, "continue upload: " + uploadId);
        mUploadBoxManager.resumeByPid(uploadId);
    }

    public void continueBoxUpload() {
        Log.d(TAG, "continue all upload task");
        mUploadBoxManager.resume();
    }

    public void retryBoxUpload() {
        Log.d(TAG, "retry all error upload task");
        mUploadBoxManager.retry();
    }

    public void clearBoxErrorUpload() {
        Log.d(TAG, "clear all error upload task");
        mUploadBoxManager.clear();
    }

    public void cancelBoxUpload(String uploadId) {
        mUploadBoxManager.cancel(uploadId);
    }

    /**
     * 根据文件夹任务ID，移除文件夹及子文件上传任务。
     */
    public void cancelBoxUploadByPid(String uploadId) {
        mUploadBoxManager.cancelByPid(uploadId);
    }

    public void cancelBoxUpload() {
        mUploadBoxManager.cancel();
    }

    public void clearBoxUpload() {
        mUploadBoxManager.clearUpload();
    }

    /**
     * 关闭播放器。
     */
    public void exitPlayerService() {
        // Sends an implicit broadcast with no target package or component, with this action and
        // the state extra set to 0; any receiver registered for the action handles it, and
        // sendBroadcast returns without waiting for one.
        Intent intent = new Intent();
        intent.setAction("media_notification_action_service");
        intent.putExtra("media_notification_btn_state", 0);
        sendBroadcast(intent);
    }
}
