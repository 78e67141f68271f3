/*
 * Queues file uploads and runs them on worker threads, a limited number at a time. A singleton
 * manager keeps the shared transferList of UploadElement entries and changes their states (WAIT,
 * START, PAUSE, FAILED, COMPLETE). An inner dispatcher thread scans that same list and turns WAIT
 * entries into running UploadFileThread workers, up to getConcurrent() of them, which it tracks in
 * its own worker list. Each worker reports through one result listener, which frees its slot,
 * drops completed entries and wakes the dispatcher again. Any state change that should start work
 * must be followed by notifyNewUploadTask, since the dispatcher sleeps on the list monitor between
 * scans.
 */
package com.lenovo.smartpan.model.transfer;

import android.util.Log;

import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Public methods find entries by source path or by pid, change their state, and then nudge the
 * dispatcher; only the dispatcher creates workers.
 */
public class UploadManager extends TransferManager<UploadElement> {

    private static final String LOG_TAG = "UploadManager";

    /**
     * Created eagerly when the class loads; the constructor also starts the dispatcher thread, so
     * the first getInstance call already has a live dispatcher.
     */
    private static UploadManager INSTANCE = new UploadManager();

    /**
     * Dispatcher that owns the running workers; it is given transferList itself as its
     * mUploadList, so both sides synchronize on the same monitor.
     */
    private HandlerQueueThread handlerQueueThread;

    /**
     * Handed to every worker the dispatcher creates, so each finished or failed upload comes back
     * through onResult.
     */
    private OnTransferResultListener<UploadElement> mUploadResultListener =
            new OnTransferResultListener<UploadElement>() {

                @Override
                public void onResult(UploadElement element) {
                    LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG,
                            "Upload file[" + element.getSrcName()
                                    + "] Result: " + element.getState());
                    // Frees the worker slot first and notifies the dispatcher object itself, which
                    // is what the dispatcher waits on when all getConcurrent() slots are taken.
                    handlerQueueThread.notifyStopUploadTask(element);

                    synchronized (transferList) {
                        // The finish time is stamped for every outcome, not only for success.
                        element.setTime(System.currentTimeMillis());
                        TransferState state = element.getState();
                        // Only COMPLETE entries leave the list; FAILED and other end states stay,
                        // so retry can set them back to WAIT or clear can drop them.
                        if (state == TransferState.COMPLETE) {
                            transferList.remove(element);
                            notifyTransferComplete(element);
                            notifyTransferCount();
                        } else {
                            LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG,
                                    "Upload Exception: " + state);
                        }
                    }
                    //延迟
                    try {
                        // The pause lets the dispatcher, just woken by notifyStopUploadTask, reach
                        // its wait on the list. A list notify sent before it gets there would wake
                        // nobody.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Wakes the dispatcher from its list wait so it can start the next WAIT entry
                    // in the freed slot.
                    handlerQueueThread.notifyNewUploadTask();
                }
            };

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    private UploadManager() {
        super(true);
        // The superclass constructor has already run at this point, so the dispatcher receives the
        // live transferList reference.
        handlerQueueThread = new HandlerQueueThread(transferList, mUploadResultListener);
        if (handlerQueueThread != null && !handlerQueueThread.isRunning) {
            handlerQueueThread.start();
        }
    }

    /**
     * 上传任务进队列
     * @param element 上传任务节点
     * @return: hashCode
     */
    @Override
    public int enqueue(UploadElement element) {
        // A null element is rejected before any lock is taken; -1 is the failure value shared by
        // enqueue and the cancel variants.
        if (element == null) {
            LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload element is null");
            return -1;
        }

        synchronized (transferList) {
            // If add refuses the element, nothing is signalled and -1 comes back; on success the
            // dispatcher is woken and the element's hashCode is the result.
            if (transferList.add(element)) {
                //通知处理线程
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return Integer.valueOf(element.hashCode());
            } else {
                return -1;
            }
        }
    }

    /**
     * 删除上传任务
     */
    @Override
    public int cancel(String srcPath) {
        // Only START and CHECKING entries have a worker to stop; an entry in any other state is
        // simply removed from the list.
        boolean isUploading = false;

        UploadElement element = findElement(srcPath);
        if (element != null) {
            isUploading = element.getState() == TransferState.START
                    || element.getState() == TransferState.CHECKING;

            // The worker is stopped before the entry is removed and outside the transferList lock,
            // so this path never takes the worker-list monitor while holding the list monitor.
            if (isUploading && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }

            synchronized (transferList) {
                if (transferList.remove(element)) {
                    // The dispatcher is woken only when a running upload was removed, because only
                    // then has a slot opened for the next WAIT entry.
                    if (isUploading) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                } else {
                    // Removal fails if another thread removed the same entry between findElement
                    // and this lock; the caller then gets -1.
                    return -1;
                }
            }
        } else {
            return -1;
        }
        return Integer.valueOf(element.hashCode());
    }

    /**
     * Same steps as cancel(String), but the entry is found by pid, so entries without a pid cannot
     * be cancelled this way.
     */
    public int cancelByPid(String pid) {
        boolean isUploading = false;

        UploadElement element = findElementByPid(pid);
        if (element != null) {
            isUploading = element.getState() == TransferState.START
                    || element.getState() == TransferState.CHECKING;

            if (isUploading && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }

            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isUploading) {
                        handlerQueueThread.notifyNewUploadTask();
                    }
                    notifyTransferCount();
                } else {
                    return -1;
                }
            }
        } else {
            return -1;
        }
        return Integer.valueOf(element.hashCode());
    }

    /**
     * 取消所有上传任务
     */
    @Override
    public boolean cancel() {
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Remove all Upload tasks");
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        synchronized (transferList) {
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    public boolean clearUpload() {
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Remove all Upload tasks");
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        synchronized (transferList) {
            transferList.clear();
        }
        notifyTransferCount();
        return true;
    }

    /**
     * 暂停当前上传
     */
    @Override
    public boolean pause(String srcPath) {
        // Unlike cancel, the entry stays in the list as PAUSE, which the dispatcher's scan skips
        // until resume sets it back to WAIT.
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }

        boolean isUploading = element.getState() == TransferState.START
                || element.getState() == TransferState.CHECKING;

        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG,
                "Pause Upload: " + srcPath + "; state: " + element.getState());

        if (isUploading && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        // PAUSE is set on WAIT entries too, so a queued upload can be held back before it ever
        // starts.
        element.setState(TransferState.PAUSE);
        // As in cancel, the dispatcher is woken only if a running worker was stopped and a slot
        // freed.
        if (isUploading) {
            handlerQueueThread.notifyNewUploadTask();
        }

        return true;
    }

    /**
     * Same steps as pause(String), with the entry found by pid; entries with an empty pid are not
     * found.
     */
    public boolean pauseByPid(String pid) {
        UploadElement element = findElementByPid(pid);
        if (element == null) {
            return false;
        }

        boolean isUploading = element.getState() == TransferState.START
                || element.getState() == TransferState.CHECKING;

        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG,
                "Pause Upload: " + pid + "; state: " + element.getState());

        if (isUploading && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);
        if (isUploading) {
            handlerQueueThread.notifyNewUploadTask();
        }

        return true;
    }

    /**
     * 暂停当前正在上传的任务
     */
    @Override
    public boolean pause() {
        // stopAllUploadThread stops each worker and marks every entry PAUSE, including ones still
        // WAIT, so nothing restarts until a resume call.
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        return true;
    }

    /**
     * 继续上传当前任务
     */
    @Override
    public boolean resume(String srcPath) {
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue Upload: " + srcPath);
        UploadElement element = findElement(srcPath);
        if (element == null) {
            return false;
        }

        // The state becomes WAIT whatever it was before; the dispatcher decides when a free slot
        // lets it start.
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();

        return true;
    }

    /**
     * Same as resume(String), with the entry found by pid.
     */
    public boolean resumeByPid(String pid) {
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue Upload: " + pid);
        UploadElement element = findElementByPid(pid);
        if (element == null) {
            return false;
        }

        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();

        return true;
    }

    /**
     * 继续上传全部任务
     */
    @Override
    public boolean resume() {
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Uploads");

        if (transferList != null) {
            synchronized (transferList) {
                int startCount = 0;
                // START and CHECKING elements keep their running worker. Every other state,
                // including FAILED and COMPLETE, goes back to WAIT.
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START
                            || element.getState() == TransferState.CHECKING) {
                        startCount++;
                    } else {
                        element.setState(TransferState.WAIT);
                    }
                }

                // Example: if getConcurrent() returns 3 and two entries are START, startCount is
                // 2, so the dispatcher is woken to fill the third slot; with three running it is
                // left alone, and the next finished upload's listener wakes it instead.
                if (startCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    /**
     * 重试失败的上传任务
     */
    @Override
    public boolean retry() {
        // Narrower than resume(): only FAILED entries go back to WAIT, PAUSE entries stay paused,
        // and only START entries count toward the running total.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Uploads");

        if (transferList != null) {
            synchronized (transferList) {
                int startCount = 0;
                for (UploadElement element : transferList) {
                    if (element.getState() == TransferState.START) {
                        startCount++;
                    } else if (element.getState() == TransferState.FAILED) {
                        element.setState(TransferState.WAIT);
                    }
                }

                if (startCount < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean clear() {
        // Removes FAILED entries only; count listeners are not notified here and the dispatcher is
        // not woken.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Uploads");

        if (transferList != null) {
            synchronized (transferList) {
                for (Iterator<UploadElement> iterator = transferList.iterator(); iterator.hasNext();) {
                    UploadElement element = iterator.next();
                    if (element.getState() == TransferState.FAILED) {
                        iterator.remove();
                    }
                }
            }
        }
        return true;
    }

    /**
     * @return: TransferList 的副本
     */
    @Override
    public List<UploadElement> getTransferList() {
        // Collections.copy needs a destination at least as long as the source, so the list is
        // first filled with transferList.size() nulls; holding the lock keeps the size fixed
        // between sizing and copying. The copy holds the same element objects, so changing their
        // state still affects the queue.
        synchronized (transferList) {
            ArrayList<UploadElement> list = new ArrayList<>(Arrays.asList(
                    new UploadElement[transferList.size()]));
            Collections.copy(list, transferList);
            return list;
        }
    }

    /**
     * 关闭处理线程
     */
    @Override
    public void onDestroy() {
        // stopThread clears the run flag, stops and pauses every upload, and interrupts the
        // dispatcher out of any wait so its loop ends; no code here creates a new dispatcher
        // afterwards.
        notifyTransferCount();
        handlerQueueThread.stopThread();
    }

    /**
     * 找到对应上传任务结点
     * @param srcPath 上传SRC路径
     * @return 对应的上传任务
     */
    @Override
    public UploadElement findElement(String srcPath) {
        // Linear scan in list order: the first entry whose source path equals srcPath wins, and
        // null is returned when none does.
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    /**
     * Entries with an empty pid are skipped before comparing, so only entries that carry a pid can
     * match, and a null pid argument matches nothing.
     */
    public UploadElement findElementByPid(String pid) {
        synchronized (transferList) {
            Log.d(LOG_TAG, "transferList is " + transferList.toString());
            for (UploadElement element : transferList) {
                if (EmptyUtils.isEmpty(element.getPid())) {
                    continue;
                }
                if (element.getPid().equals(pid)) {
                    return element;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + pid);
        return null;
    }

    /**
     * 上传处理线程
     */
    private class HandlerQueueThread extends Thread {
        private static final String TAG = "HandlerQueueThread";
        /**
         * The manager's transferList itself; entries are started from it in list order.
         */
        private List<UploadElement> mUploadList = null;
        /**
         * Workers currently uploading; its size is compared with getConcurrent() to decide whether
         * a slot is free.
         */
        private List<UploadFileThread> mThreadList = null;
        /**
         * Loop flag for run(); it also keeps start() from starting the thread twice.
         */
        private boolean isRunning = false;
        private OnTransferResultListener<UploadElement> listener = null;

        public HandlerQueueThread(List<UploadElement> mList,
                                  OnTransferResultListener<UploadElement> listener) {
            super();
            this.mUploadList = mList;
            mThreadList = new ArrayList<UploadFileThread>();
            this.listener = listener;
        }

        /**
         * Guarded so a second call while running does nothing, instead of Thread.start throwing
         * IllegalThreadStateException.
         */
        @Override
        public synchronized void start() {
            if (!isRunning) {
                isRunning = true;
                super.start();
            }
        }

        @Override
        public void run() {
            // Two waits per round: first on this thread object until fewer than getConcurrent()
            // workers run, then on the list until a WAIT entry may exist. Example with
            // getConcurrent() at 2 and entries A, B and C all WAIT: the first round starts A and B
            // and breaks; the next round waits on this until a result frees a slot, then finds C
            // still WAIT and starts it.
            while (isRunning) {
                try {
                    synchronized (this) {
                        if (mThreadList.size() >= getConcurrent()) {
                            LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "##### waiting for Upload task stop #####");
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // After an interrupt the loop re-checks isRunning, which is how stopThread
                    // ends a dispatcher that is waiting for a free slot.
                    continue;
                }

                try {
                    LogUtils.p(LogLevel.ERROR, IS_LOG, TAG,
                            "##### waiting for Upload list changed #####");
                    synchronized (mUploadList) {
                        // The wait is skipped when a WAIT element is already queued. Otherwise the
                        // scan below runs only after it returns, so every change that can make a
                        // WAIT element startable must call notifyNewUploadTask.
                        if (!hasWaitingElement()) {
                            mUploadList.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "###########################");
                //找到可以开始上传的任务
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                synchronized (mUploadList) {
                    // Locks nest list first, then worker list; the stop methods take the worker
                    // list without holding the list monitor, so nothing in this class locks the
                    // two in the opposite order.
                    synchronized (mThreadList) {
                        for (Iterator<UploadElement> iterator = mUploadList.iterator();
                             iterator.hasNext();) {
                            UploadElement element = iterator.next();
                            if (element.getState() == TransferState.WAIT) {
                                //开始该任务
                                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG,
                                        "开始上传： " + element.getSrcName());
                                // The login session is read when the worker is created, not when
                                // the entry was enqueued.
                                UploadFileThread uploadFileThread = new UploadFileThread(element,
                                        LoginManage.getInstance().getLoginSession(), listener);
                                //改变状态
                                // (before the worker runs, so a quick FAILED is not overwritten)
                                element.setState(TransferState.START);
                                uploadFileThread.start();
                                mThreadList.add(uploadFileThread);
                                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG,
                                        "上传任务数： " + mThreadList.size());

                                // Ends the scan once all slots are full; remaining WAIT entries
                                // are picked up in a later round.
                                if (mThreadList.size() >= getConcurrent()) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Removes the worker from mThreadList but sends no notify itself; callers in this class
         * decide whether to call notifyNewUploadTask afterwards.
         */
        private synchronized void stopUploadThread(UploadElement element) {
            LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current Upload thread");
            synchronized (mThreadList) {
                for (Iterator<UploadFileThread> iterator = mThreadList.iterator();
                     iterator.hasNext();) {
                    UploadFileThread thread = iterator.next();
                    // Match by pid when both sides have one, otherwise by source path. Only the
                    // first match is stopped.
                    if (EmptyUtils.isEmpty(element.getPid())
                            || EmptyUtils.isEmpty(thread.getElement().getPid())) {
                        if (thread.getElement().getSrcPath().equals(element.getSrcPath())) {
                            thread.stopUpload();
                            iterator.remove();
                            break;
                        }
                    } else {
                        if (thread.getElement().getPid().equals(element.getPid())) {
                            thread.stopUpload();
                            iterator.remove();
                            break;
                        }
                    }

                }
            }
        }
        //去掉整个发送过程中的线程
        private void stopAllUploadThread() {
            LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current Upload thread");
            // Workers are stopped and dropped first, then every entry, running or queued, is set
            // to PAUSE, so the dispatcher finds no WAIT entry to restart.
            synchronized (mThreadList) {
                for (Iterator<UploadFileThread> iterator = mThreadList.iterator();
                     iterator.hasNext(); ) {
                    UploadFileThread thread = iterator.next();
                    thread.stopUpload();
                    iterator.remove();
                }
            }
            synchronized (mUploadList) {
                for (UploadElement element : mUploadList) {
                    element.setState(TransferState.PAUSE);
                }
            }
        }
        //移除已结束任务的线程，并唤醒等待空闲位置的处理线程
        public void notifyStopUploadTask(UploadElement element) {
            synchronized (this) {
                synchronized (mThreadList) {
                    for (Iterator<UploadFileThread> iterator = mThreadList.iterator();
                         iterator.hasNext();) {
                        UploadFileThread fileThread = iterator.next();
                        // Matches the exact element object the worker was given, not its path or
                        // pid.
                        if (fileThread.getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                synchronized (this) {
                    LogUtils.p(LogLevel.ERROR, IS_LOG, TAG,
                            "Notify new Upload task: " + this.getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR, IS_LOG, TAG,
                            "上传任务数： " + mThreadList.size());
                    // Wakes the dispatcher if it is waiting for a free slot; a notify sent while
                    // it is elsewhere reaches nobody, but run() re-checks mThreadList.size()
                    // before it waits again.
                    this.notify();
                }
            }
        }

        // Caller must hold the mUploadList monitor.
        private boolean hasWaitingElement() {
            // Returns true as soon as one WAIT entry exists, letting run() skip the list wait.
            for (UploadElement element : mUploadList) {
                if (element.getState() == TransferState.WAIT) {
                    return true;
                }
            }
            return false;
        }

        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                // notify wakes a single waiter; in this class only the dispatcher waits on the
                // list monitor.
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Notify Upload list");
            }
        }

        public void stopThread() {
            // The flag is cleared before the interrupt so the woken loop exits instead of starting
            // another round, and stopAllUploadThread pauses every entry so a scan already under
            // way finds nothing WAIT to start.
            isRunning = false;
            stopAllUploadThread();
            this.interrupt();
        }
    }

    /**
     * Rebuilds queue entries from stored history for the logged-in user and device, so it depends
     * on the current login session.
     */
    public void initUploadRecord() {
        //查询未完成的上传记录（类型 2 为上传）
        List<TransferHistory> uploadHistoryList = TransferHistoryDao.all(
                LoginManage.getInstance().getLoginSession().getUserInfo().getUid().intValue(),
                LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn(),
                2,
                false);
        Log.d(LOG_TAG, "initUploadRecord: list is " + uploadHistoryList.toString());
        for (TransferHistory transferHistory:
              uploadHistoryList) {
            File file = new File(transferHistory.getSrcPath());
            // Records whose local source file no longer exists are skipped and stay in history
            // untouched.
            if (file.exists()) {
                UploadElement element = new UploadElement(file, transferHistory.getToPath());
                // The id, pid and length are copied from the record and overwrite is forced on;
                // the pid is what lets cancelByPid, pauseByPid and resumeByPid reach these
                // entries.
                element.setId(transferHistory.getId());
                element.setPid(transferHistory.getPid());
                element.setOverwrite(true);
                element.setLength(transferHistory.getLength());
                synchronized (transferList) {
                    // Each restored entry wakes the dispatcher, but the dispatcher only starts
                    // entries whose state is WAIT.
                    if (transferList.add(element)) {
                        //通知处理线程
                        handlerQueueThread.notifyNewUploadTask();
                        notifyTransferCount();
                    }
                }

            }
        }
    }
}
