/*
 * Keeps one process-wide queue of upload tasks and runs them on worker threads, at most
 * getConcurrent() at a time. Public calls change the shared transferList under its lock and then
 * wake the inner HandlerQueueThread. That thread waits for a free slot and for a list change, then
 * starts an UploadFileThread for each WAIT element until the limit is reached. Workers are handed
 * mUploadResultListener, which frees their slot, drops completed tasks from the list and wakes the
 * queue again. The queue starts only elements in WAIT state, so pause, resume and retry work by
 * rewriting that state.
 */
package com.lenovo.smartpan.model.transfer;

import android.util.Log;

import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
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
 * 上传管理器
 * <p>
 * 如果网络断开重连，可以把上传失败的任务设回上传等待状态
 */

public class UploadBoxManager extends TransferManager<UploadElement> {

    private static final String LOG_TAG = UploadBoxManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so the queue thread starts at that point, before any
     * task exists.
     */
    private static UploadBoxManager INSTANCE = new UploadBoxManager();

    /**
     * Owns the worker threads; every pause, cancel and resume goes through it to stop workers or
     * to wake the scan.
     */
    private HandlerQueueThread handlerQueueThread;


    private UploadBoxManager() {
        super(true);
        // The listener field is already assigned here, because Java runs field initializers after
        // super() and before the constructor body. The queue thread gets transferList itself
        // rather than a copy, so both sides must lock that list.
        handlerQueueThread = new HandlerQueueThread(transferList, mUploadResultListener);
        //启动任务处理队列线程
        if (handlerQueueThread != null && !handlerQueueThread.isRunning) {
            handlerQueueThread.start();
        }

    }

    /**
     * 获取单例
     */
    public static UploadBoxManager getInstance() {
        return INSTANCE;
    }

    /**
     * Rebuilds the queue from stored transfer records for the logged-in user and device. It adds
     * one element per record whose local source file still exists and silently skips records whose
     * file is gone. Each element keeps the record's id, pid and length and is set to overwrite at
     * the destination. It reads uid and serial number from the login session, so that session must
     * be present.
     */
    public void initUploadRecord() {
        List<SafeBoxTrans> trans = SafeBoxTransferDao.all(LoginManage
                .getInstance()
                .getLoginSession()
                .getUserInfo()
                .getUid(), LoginManage
                .getInstance()
                .getLoginSession()
                .getDeviceInfo()
                .getSn(), 2, false);

        Log.d("==========", "initUploadRecord: "+trans.toString());
        for (SafeBoxTrans download : trans) {
            File file = new File(download.getSrcPath());
            if (file.exists()) {
                UploadElement element = new UploadElement(file, download.getToPath());
                element.setId(download.getId());
                element.setPid(download.getPid());
                element.setOverwrite(true);
                element.setLength(download.getLength());
                // Each add is locked and followed by a queue wake-up and a count update, the same
                // way enqueue does it.
                synchronized (transferList) {
                    if (transferList.add(element)) {
                        //通知任务管理
                        handlerQueueThread.notifyNewUploadTask();
                        notifyTransferCount();

                    }
                }
            }
        }
    }

    /**
     * The worker's slot is released first, so a queue thread blocked at its concurrency limit can
     * move on. Only COMPLETE tasks leave the list; any other result stays listed, so retry() or
     * clear() can act on it later.
     */
    private OnTransferResultListener<UploadElement> mUploadResultListener = new OnTransferResultListener<UploadElement>() {
        @Override
        public void onResult(UploadElement element) {
            LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload file[" + element.getSrcName() + "] Result: " + element.getState());
            handlerQueueThread.notifyStopUploadTask(element);
            synchronized (transferList) {
                // The time is stamped for every result, not only for a success.
                element.setTime(System.currentTimeMillis());
                TransferState state = element.getState();
                switch (state) {
                    case COMPLETE:
                        transferList.remove(element); //上传成功后不记录
                        notifyTransferComplete(element);
                        notifyTransferCount();
                        break;
                    default:
                        LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload Exception: " + state);
                }
            }
            try {
                // The pause lets the queue thread, woken through notifyStopUploadTask above, get
                // back to mUploadList.wait(). A notify sent on mUploadList while nobody waits
                // there is recorded and picked up on the queue thread's next pass.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //刷新下一个任务
            handlerQueueThread.notifyNewUploadTask();
        }
    };

    /**
     * 上传
     */
    @Override
    public int enqueue(UploadElement element) {
        // Returns the element's hashCode as a handle. It returns -1 for null, or when the list
        // reports that the add made no change.
        if (element == null) {
            LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Upload element is null");
            return -1;
        }
        synchronized (transferList) {
            if (transferList.add(element)) {
                //通知任务管理
                handlerQueueThread.notifyNewUploadTask();
                notifyTransferCount();
                return element.hashCode();
            }
        }
        return -1;
    }

    @Override
    public int cancel(String src) {
        // Looks up the task by source path, so if two tasks share a path, the first one in the
        // list is cancelled. Returns the hashCode when the task is removed, otherwise -1.
        UploadElement element = this.findElement(src);
        if (element != null) {
            // The state is read before stopping because only a START or CHECKING task holds a
            // thread slot, so only then is the queue woken to fill it.
            boolean isRunning = element.getState() == TransferState.START
                    || element.getState() == TransferState.CHECKING;
            if (isRunning && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }
            // A WAIT, PAUSE or FAILED task is removed without waking the queue, since it held no
            // slot.
            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isRunning) {
                        //通知启动新的任务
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
     * 取消所有上传任务
     */
    @Override
    public boolean cancel() {
        // Stops every worker and empties the list. stopAllUploadThread first marks each element
        // PAUSE, which has no lasting effect because the list is cleared right after. Always
        // returns true.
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
     * Same steps as cancel(String), but the task is found by pid through findElementByPid, so a
     * task with an empty pid never matches.
     */
    public int cancelByPid(String src) {
        UploadElement element = this.findElementByPid(src);
        if (element != null) {
            boolean isRunning = element.getState() == TransferState.START
                    || element.getState() == TransferState.CHECKING;
            if (isRunning && handlerQueueThread != null) {
                handlerQueueThread.stopUploadThread(element);
            }
            synchronized (transferList) {
                if (transferList.remove(element)) {
                    if (isRunning) {
                        //通知启动新的任务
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
     * Does the same as cancel(): stops all workers, clears the list and updates the count.
     */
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
     * 暂停当前上传任务
     *
     * @param src 源本地文件
     */
    @Override
    public boolean pause(String src) {
        // Returns false only when no task has this source path. The state becomes PAUSE whatever
        // it was before, so a waiting task is also skipped by later scans until it is resumed.
        UploadElement element = this.findElement(src);
        if (element == null) {
            return false;
        }
        boolean isRunning = element.getState() == TransferState.START
                || element.getState() == TransferState.CHECKING;
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Pause Upload: " + src + "; state: " + element.getState());
        if (isRunning && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);
        if (isRunning) {
            //通知启动新的任务
            handlerQueueThread.notifyNewUploadTask();
        }
        return true;
    }


    public boolean pauseByPid(String src) {
        // Mirrors pause(String), with the lookup done by pid.
        UploadElement element = this.findElementByPid(src);
        if (element == null) {
            return false;
        }
        boolean isRunning = element.getState() == TransferState.START
                || element.getState() == TransferState.CHECKING;
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Pause Upload: " + src + "; state: " + element.getState());
        if (isRunning && handlerQueueThread != null) {
            handlerQueueThread.stopUploadThread(element);
        }
        element.setState(TransferState.PAUSE);
        if (isRunning) {
            //通知启动新的任务
            handlerQueueThread.notifyNewUploadTask();
        }
        return true;
    }


    /**
     * 暂停所有上传任务
     */
    @Override
    public boolean pause() {
        // Stops all running workers and marks every listed task PAUSE through stopAllUploadThread.
        // The tasks stay in the list and the queue is not woken, so nothing starts until a resume.
        if (handlerQueueThread != null) {
            handlerQueueThread.stopAllUploadThread();
        }
        return true;
    }

    /**
     * 恢复上传
     */
    @Override
    public boolean resume(String src) {
        // Sets the task back to WAIT whatever its current state, then wakes the queue; the task
        // starts on a scan only once a slot is free. Returns false when the path is unknown.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue Upload: " + src);
        UploadElement element = this.findElement(src);
        if (element == null) {
            return false;
        }
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }


    public boolean resumeByPid(String src) {
        // Same as resume(String), with the task found by pid.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue Upload: " + src);

        UploadElement element = this.findElementByPid(src);
        if (element == null) {
            return false;
        }
        element.setState(TransferState.WAIT);
        handlerQueueThread.notifyNewUploadTask();
        return true;
    }

    /**
     * 恢复所有上传
     */
    @Override
    public boolean resume() {
        // Every task that is not START or CHECKING is set to WAIT, FAILED ones included. Example:
        // with getConcurrent() of 2, one START task and three PAUSE tasks, the three become WAIT
        // and running is 1 < 2. The queue is woken and starts one of them.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Uploads");
        if (transferList != null) {
            synchronized (transferList) {
                int running = 0;
                for (UploadElement list : transferList) {
                    if (list.getState() == TransferState.START
                            || list.getState() == TransferState.CHECKING) {
                        running++;
                    } else {
                        list.setState(TransferState.WAIT);
                    }
                }
                if (running < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
            // A list that is empty after the pass is refilled from stored records. This runs
            // outside the synchronized block, and initUploadRecord locks the list for each add.
            if (transferList.size()==0) {
                initUploadRecord();
            }
        } else {
            initUploadRecord();
        }

        return true;
    }

    @Override
    public boolean retry() {
        // Unlike resume(), only FAILED tasks go back to WAIT and paused ones are left alone. The
        // running count checks START only, so CHECKING tasks are not counted. With a limit of 2
        // and one START task, the FAILED tasks become WAIT and the queue is woken.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Uploads");
        if (transferList != null) {
            synchronized (transferList) {
                int running = 0;
                for (UploadElement list : transferList) {
                    if (list.getState() == TransferState.START) {
                        running++;
                    } else if (list.getState() == TransferState.FAILED) {
                        list.setState(TransferState.WAIT);
                    }
                }
                if (running < getConcurrent()) {
                    handlerQueueThread.notifyNewUploadTask();
                }
            }
        }
        return true;
    }

    @Override
    public boolean clear() {
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Continue all Uploads");
        if (transferList != null) {
            synchronized (transferList) {
                // Removing through the iterator, rather than the list, avoids
                // ConcurrentModificationException. Only FAILED tasks are dropped and every other
                // state stays.
                Iterator<UploadElement> iterator = transferList.iterator();
                while(iterator.hasNext()){
                    UploadElement list = iterator.next();
                    if (list.getState() == TransferState.FAILED) {
                        iterator.remove();
                    }
                }

            }
        }
        return true;
    }

    /**
     * 获取任务列表
     */
    @Override
    public List<UploadElement> getTransferList() {
        synchronized (transferList) {
            // Collections.copy requires the target to be at least as long as the source, hence a
            // null-filled list of equal size. The result is a new list, but the elements are
            // shared, so callers see later state changes on them.
            List<UploadElement> list = new ArrayList<>(Arrays.asList(new UploadElement[transferList.size()]));
            Collections.copy(list, transferList);
            return list;
        }
    }

    /**
     * 释放上传资源
     */
    @Override
    public void onDestroy() {
        // Updates the count, then stops the queue thread and every running worker.
        notifyTransferCount();
        handlerQueueThread.stopThread();
    }


    /**
     * 查找上传任务是否存在
     */
    @Override
    public UploadElement findElement(String srcPath) {
        // The first match by source path wins; the list is read under its lock.
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                if (element.getSrcPath().equals(srcPath)) {
                    return element;
                }
            }
        }
        // A miss is only logged; callers treat the null result as not found.
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }


    public UploadElement findElementByPid(String srcPath) {
        synchronized (transferList) {
            for (UploadElement element : transferList) {
                // Elements without a pid are skipped, and the argument is a pid despite its name.
                if (!EmptyUtils.isEmpty(element.getPid()) && element.getPid().equals(srcPath)) {
                    return element;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    /**
     * 任务处理线程
     * <p>
     * 处理上传任务和通知队列线程
     */
    private class HandlerQueueThread extends Thread {

        private static final String TAG = "HandlerQueueThread";
        /**
         * Set just before super.start() and cleared by stopThread; the run loop tests it once per
         * pass.
         */
        private boolean isRunning = false;
        /**
         * The same object as transferList, so locking either name locks the same monitor.
         */
        private List<UploadElement> mUploadList;
        /**
         * Workers that currently hold a slot; its size is compared with getConcurrent() to decide
         * whether more may start.
         */
        private List<UploadFileThread> mThreadList;
        private OnTransferResultListener<UploadElement> listener;
        /**
         * Guarded by the mUploadList lock. It records a wake-up that arrived while the queue
         * thread was not waiting.
         */
        private boolean hasNewTask = false;

        public HandlerQueueThread(List<UploadElement> uploadList, OnTransferResultListener<UploadElement> listener) {
            this.mUploadList = uploadList;
            mThreadList = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public synchronized void start() {
            // The flag keeps a second start() from calling Thread.start() again, which would throw
            // IllegalThreadStateException.
            if (!isRunning) {
                isRunning = true;
                super.start();
            }
        }

        @Override
        public void run() {
            // Each pass blocks on this thread object while all slots are full, until
            // notifyStopUploadTask frees one. It then blocks on the task list until
            // notifyNewUploadTask signals, or it finds a pending signal, and then scans. Each wait
            // is guarded by a single if, not a loop, so the slot count is checked again after
            // waking.
            while (isRunning) {
                try {
                    synchronized (this) {
                        if (mThreadList.size() >= getConcurrent()) {
                            LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "##### waiting for Upload task stop #####");
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt, such as the one stopThread sends, goes straight back to the
                    // loop test, so a cleared isRunning ends the thread.
                    e.printStackTrace();
                    continue;
                }
                try {
                    LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "##### waiting for Upload list changed #####");
                    synchronized (mUploadList) {
                        if (!hasNewTask) {
                            mUploadList.wait();
                        }
                        // The flag is cleared under the same lock, so every signal set before this
                        // point is consumed by this one scan.
                        hasNewTask = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "###########################");

                // A wake-up from the list does not free a slot, so a full pool goes back to
                // waiting for a worker to stop.
                if (mThreadList.size() >= getConcurrent()) {
                    continue;
                }
                // The scan holds the list lock, then the worker-list lock, so no add, remove or
                // stop can change either list mid-iteration. Tasks start in list order: with a
                // limit of 3, one worker running and four WAIT tasks, the first two start and the
                // loop breaks at 3 workers.
                synchronized (mUploadList) {
                    Iterator<UploadElement> iterator = mUploadList.iterator();
                    synchronized (mThreadList) {
                        while (iterator.hasNext()) {
                            UploadElement element = iterator.next();
                            if (element.getState() == TransferState.WAIT) {
                                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "开始上传： " + element.getSrcName());

                                //执行上传
                                UploadFileThread uploadThread = new UploadFileThread(element, LoginManage.getInstance().getLoginSession(), listener);
                                // Marking START here keeps the next scan from starting the same
                                // element twice; it comes before the worker runs, so a quick
                                // FAILED or COMPLETE is not overwritten.
                                element.setState(TransferState.START);
                                uploadThread.start();
                                //添加到正在传输的列表中
                                mThreadList.add(uploadThread);
                                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "上传任务数： " + mThreadList.size());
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
         * 调用该方法前已线程安全，判断任务在不在正在传输的队列里，在的话就停掉
         */
        private synchronized void stopUploadThread(UploadElement element) {
            LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current Upload thread");
            // The stopped worker is removed here at once, so its slot is already free when the
            // caller wakes the queue.
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                Log.d(TAG, "stopUploadThread: mThreadList size is  == " + mThreadList.size());
                while (iterator.hasNext()) {
                    UploadFileThread thread = iterator.next();
                    Log.d(TAG, "stopUploadThread: thread.getElement().getSrcName() == " + thread.getElement().getSrcName());
                    Log.d(TAG, "stopUploadThread: element.getSrcName() ============== " + element.getSrcName());
                    // When the target has no pid, threads are matched by source path only, so the
                    // first running upload with the same path is the one stopped. When it has a
                    // pid, the running element must carry the same non-empty pid. At most one
                    // thread is stopped.
                    if (EmptyUtils.isEmpty(element.getPid())) {
                        if (thread.getElement().getSrcPath().equals(element.getSrcPath())) {
                            thread.stopUpload();
                            iterator.remove();
                            return;
                        }
                    } else {
                        if (thread.getElement().getPid().equals(element.getPid()) && !EmptyUtils.isEmpty(thread.getElement().getPid())) {
                            thread.stopUpload();
                            iterator.remove();
                            return;
                        }
                    }

                }
            }
        }

        /**
         * 调用该方法前已线程安全，停掉正在传输的所有任务，并把状态设为暂停
         */
        private synchronized void stopAllUploadThread() {
            // Every worker is stopped and dropped. Then every listed element becomes PAUSE,
            // including WAIT and FAILED ones, so later scans start nothing until some element is
            // set back to WAIT.
            LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Stop current Upload thread");
            synchronized (mThreadList) {
                Iterator<UploadFileThread> iterator = mThreadList.iterator();
                while (iterator.hasNext()) {
                    UploadFileThread thread = iterator.next();
                    thread.stopUpload();
                    iterator.remove();
                }
            }
            synchronized (mUploadList) {
                for (UploadElement list : mUploadList) {
                    list.setState(TransferState.PAUSE);
                }
            }
        }

        /**
         * 停止上传线程并通知上传队列
         *
         * @param element
         */
        public void notifyStopUploadTask(UploadElement element) {
            // Matches the worker by element identity (==), not by path, so only the thread built
            // for this exact element is removed. If stopUploadThread already removed it, nothing
            // is removed, but the notify still happens. notify() on this wakes run() if it is
            // blocked at the concurrency limit.
            synchronized (this) {
                synchronized (mThreadList) {
                    Iterator<UploadFileThread> iterator = mThreadList.iterator();
                    //删除已上传成功、失败或正在上传的任务，然后通知上传队列重新启用
                    while (iterator.hasNext()) {
                        UploadFileThread thread = iterator.next();
                        if (thread.getElement() == element) {
                            iterator.remove();
                            break;
                        }
                    }
                }
                synchronized (this) {
                    LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Notify new Upload task: " + HandlerQueueThread.this.getClass().getSimpleName());
                    LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "上传任务数： " + mThreadList.size());
                    this.notify();
                }
            }
        }

        /**
         * 通知刷新上传列表线程，开始新的上传任务
         */
        public void notifyNewUploadTask() {
            synchronized (mUploadList) {
                // notify() wakes only a thread already waiting on the list; if the queue thread is
                // elsewhere in its loop, the flag makes it scan on its next pass.
                hasNewTask = true;
                mUploadList.notify();
                LogUtils.p(LogLevel.ERROR, IS_LOG, TAG, "Notify Upload list");
            }
        }

        /**
         * 停止线程
         */
        public void stopThread() {
            // The flag is cleared before the interrupt so that run(), once broken out of its wait,
            // leaves the loop after that pass instead of continuing.
            isRunning = false; //停掉线程
            stopAllUploadThread(); //停掉所有正在运行的任务线程
            this.interrupt(); //停掉当前线程
        }

    }


}
