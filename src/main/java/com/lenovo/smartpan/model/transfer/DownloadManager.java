/*
 * Keeps the download queue and runs it with one dispatcher thread plus one worker thread per
 * active download. enqueue, pause, resume and cancel change element states inside the transferList
 * monitor and then call notifyAll. The dispatcher waits on that same monitor, and when woken it
 * starts WAIT elements while fewer than getConcurrent() workers run. A stopped worker moves from
 * mThreadList to mStoppingList and stays there until onThreadEnd runs. Flags on that worker decide
 * whether the temp file is deleted or the element is queued again.
 */
package com.lenovo.smartpan.model.transfer;

import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginManage;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSDownloadFileAPI;
import com.lenovo.smartpan.model.oneos.bean.OneOSFile;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton download queue. A dispatcher thread starts WAIT elements, up to getConcurrent() at a
 * time, each on its own thread running OneOSDownloadFileAPI. Elements are keyed by their source
 * (device) path. Finished downloads leave the queue (their record in the history table is marked
 * complete by the API); failed and paused ones stay until retried, resumed or cleared.
 */
public class DownloadManager extends TransferManager<DownloadElement> {

    private static final String LOG_TAG = DownloadManager.class.getSimpleName();

    private static DownloadManager INSTANCE;

    /** Running download threads; guarded by the transferList monitor. */
    private final List<DownloadFileThread> mThreadList = new ArrayList<>();
    /** Threads told to stop that have not ended yet; their elements are not restarted meanwhile. */
    private final List<DownloadFileThread> mStoppingList = new ArrayList<>();

    private DispatchThread mDispatchThread;

    public static synchronized DownloadManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadManager();
        }
        return INSTANCE;
    }

    /**
     * Protected so that a subclass can reuse the queue with another record source; each instance
     * starts its own dispatcher thread.
     */
    protected DownloadManager() {
        super(true);
        mDispatchThread = new DispatchThread();
        mDispatchThread.start();
    }

    /**
     * Reloads the unfinished downloads saved for the logged-in user and device.
     */
    public void initDownloadRecord() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Without a session that carries both user and device info, nothing is restored.
        if (loginSession == null || loginSession.getUserInfo() == null || loginSession.getDeviceInfo() == null) {
            return;
        }
        long uid = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        List<? extends TransferHistory> records = loadRecords(uid, sn);
        if (records == null) {
            return;
        }
        for (TransferHistory record : records) {
            // Skips a record whose source path is already queued, so calling this twice adds no
            // duplicates.
            if (findElement(record.getSrcPath()) != null) {
                continue;
            }
            OneOSFile file = new OneOSFile();
            file.setPath(record.getSrcPath());
            file.setName(record.getName());
            // Null sizes and lengths from the table become 0; the saved id, pid and length are
            // copied so the element carries the record's progress.
            file.setSize(record.getSize() == null ? 0 : record.getSize());
            DownloadElement element = new DownloadElement(file, record.getToPath());
            if (record.getId() != null) {
                element.setId(record.getId());
            }
            element.setPid(record.getPid());
            element.setLength(record.getLength() == null ? 0 : record.getLength());
            enqueue(element);
        }
    }

    /**
     * Unfinished download records of this queue.
     */
    protected List<? extends TransferHistory> loadRecords(long uid, String sn) {
        // Subclasses override this to read another table, while the restore and dispatch logic
        // stays shared.
        return TransferHistoryDao.all(uid, sn, TransferHistoryDao.getTransferType(true), false);
    }

    /**
     * @return the element's hash code, or -1 when element is null or already queued
     */
    @Override
    public int enqueue(DownloadElement element) {
        if (element == null) {
            LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG, "Download element is null");
            return -1;
        }
        synchronized (transferList) {
            // Refuses a second element with the same source path, since every lookup goes by path;
            // findElement takes the same monitor again, which Java's reentrant monitors allow.
            if (findElement(element.getSrcPath()) != null || !transferList.add(element)) {
                return -1;
            }
            element.setState(TransferState.WAIT);
            // Wakes the dispatcher so the new WAIT element can start at once if a slot is free.
            transferList.notifyAll();
        }
        notifyTransferCount();
        return element.hashCode();
    }

    @Override
    public int cancel(String srcPath) {
        DownloadElement element;
        synchronized (transferList) {
            element = findElement(srcPath);
            if (element == null) {
                return -1;
            }
            // stopThread moves a running worker to mStoppingList. The lookup after it also finds a
            // worker that an earlier pause stopped. Marking that worker cancelled makes
            // onThreadEnd delete the temp file once the worker has really ended.
            stopThread(element, true);
            DownloadFileThread stopping = findStopping(element);
            if (stopping != null) {
                stopping.cancelled = true;
            }
            transferList.remove(element);
            transferList.notifyAll();
        }
        // For a START element, deleting the temp file is left to onThreadEnd while its worker
        // winds down; in any other state the file is removed here. Example: cancelling a PAUSE
        // element deletes its .tmp file right away.
        if (element.getState() != TransferState.START) {
            deleteTempFile(element);
        }
        notifyTransferCount();
        return element.hashCode();
    }

    /**
     * Stops and removes every download, keeping their partial files so the saved records can
     * resume them later (used when the user changes).
     */
    @Override
    public boolean cancel() {
        removeAll(false);
        return true;
    }

    /**
     * Stops and removes every download and deletes their partial files (the user cleared the
     * list).
     */
    public boolean clearDownload() {
        removeAll(true);
        return true;
    }

    private void removeAll(boolean deleteTemp) {
        List<DownloadElement> removed;
        synchronized (transferList) {
            // Workers are stopped with cancel equal to deleteTemp, so when clearing, each running
            // worker deletes its own temp file on ending, and the loop below handles the elements
            // that were not running.
            stopAllThreads(deleteTemp);
            removed = new ArrayList<>(transferList);
            transferList.clear();
        }
        if (deleteTemp) {
            for (DownloadElement element : removed) {
                if (element.getState() != TransferState.START) {
                    deleteTempFile(element);
                }
            }
        }
        notifyTransferCount();
    }

    @Override
    public boolean pause(String srcPath) {
        synchronized (transferList) {
            DownloadElement element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            // The stopped worker now sits in mStoppingList; clearing resumeAfterStop cancels an
            // earlier resume, so the element stays paused when that worker ends.
            stopThread(element, false);
            DownloadFileThread stopping = findStopping(element);
            if (stopping != null) {
                stopping.resumeAfterStop = false;
            }
            element.setState(TransferState.PAUSE);
            element.setSpeed(0);
            transferList.notifyAll();
        }
        return true;
    }

    @Override
    public boolean pause() {
        synchronized (transferList) {
            stopAllThreads(false);
            for (DownloadFileThread stopping : mStoppingList) {
                stopping.resumeAfterStop = false;
            }
            for (DownloadElement element : transferList) {
                element.setState(TransferState.PAUSE);
                element.setSpeed(0);
            }
        }
        return true;
    }

    @Override
    public boolean resume(String srcPath) {
        synchronized (transferList) {
            DownloadElement element = findElement(srcPath);
            if (element == null) {
                return false;
            }
            // A START element is left alone, so resuming an active download does not restart it.
            if (element.getState() != TransferState.START) {
                markWait(element);
            }
            transferList.notifyAll();
        }
        return true;
    }

    @Override
    public boolean resume() {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (element.getState() != TransferState.START) {
                    markWait(element);
                }
            }
            transferList.notifyAll();
        }
        return true;
    }

    @Override
    public boolean retry() {
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (element.getState() == TransferState.FAILED) {
                    markWait(element);
                }
            }
            transferList.notifyAll();
        }
        return true;
    }

    @Override
    public boolean clear() {
        synchronized (transferList) {
            for (Iterator<DownloadElement> iterator = transferList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getState() == TransferState.FAILED) {
                    iterator.remove();
                }
            }
        }
        notifyTransferCount();
        return true;
    }

    @Override
    public List<DownloadElement> getTransferList() {
        synchronized (transferList) {
            // Returns a snapshot taken under the monitor, so callers can iterate it while the
            // workers and the dispatcher change the live list.
            return new ArrayList<>(transferList);
        }
    }

    @Override
    public void onDestroy() {
        notifyTransferCount();
        // The dispatcher is stopped first so that no new worker starts while the running ones are
        // told to stop; their temp files are kept.
        mDispatchThread.stopDispatch();
        synchronized (transferList) {
            stopAllThreads(false);
        }
    }

    @Override
    public DownloadElement findElement(String srcPath) {
        if (srcPath == null) {
            return null;
        }
        synchronized (transferList) {
            for (DownloadElement element : transferList) {
                if (srcPath.equals(element.getSrcPath())) {
                    return element;
                }
            }
        }
        LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Can't find element: " + srcPath);
        return null;
    }

    /** Queues element again; if its old thread is still stopping, once that has ended. */
    private void markWait(DownloadElement element) {
        element.setState(TransferState.WAIT);
        // Also clears the failure reason, so a retried element no longer shows its old error.
        element.setException(TransferException.NONE);
        DownloadFileThread stopping = findStopping(element);
        if (stopping != null) {
            // The dispatcher skips an element whose previous worker has not ended; this flag makes
            // onThreadEnd set WAIT again and wake the dispatcher once that worker finishes.
            stopping.resumeAfterStop = true;
        }
    }

    /** Caller holds the transferList monitor. */
    private DownloadFileThread findStopping(DownloadElement element) {
        for (DownloadFileThread thread : mStoppingList) {
            if (thread.element == element) {
                return thread;
            }
        }
        return null;
    }

    /** Caller holds the transferList monitor. */
    private void stopThread(DownloadElement element, boolean cancel) {
        for (Iterator<DownloadFileThread> iterator = mThreadList.iterator(); iterator.hasNext(); ) {
            DownloadFileThread thread = iterator.next();
            if (thread.element == element) {
                thread.stopDownload(cancel);
                // The worker leaves mThreadList, so its slot is free at once, but it stays in
                // mStoppingList until it actually ends.
                iterator.remove();
                mStoppingList.add(thread);
                break;
            }
        }
    }

    /** Caller holds the transferList monitor. */
    private void stopAllThreads(boolean cancel) {
        for (DownloadFileThread thread : mThreadList) {
            thread.stopDownload(cancel);
            mStoppingList.add(thread);
        }
        // Every worker moves to mStoppingList, which frees all slots while each element stays
        // blocked from restarting until its worker ends.
        mThreadList.clear();
    }

    private static void deleteTempFile(DownloadElement element) {
        if (element.getToPath() == null || element.getSrcName() == null) {
            return;
        }
        // The partial file is a hidden file next to the target: toPath /a with source /d/b.jpg
        // gives /a/.b.jpg.tmp.
        File tmp = new File(element.getToPath(), "." + element.getSrcName() + ".tmp");
        if (tmp.exists() && !tmp.delete()) {
            LogUtils.p(LogLevel.ERROR, LOG_TAG, "Can't delete " + tmp);
        }
    }

    /**
     * Called by a download thread when its element has ended (any state).
     */
    private void onThreadEnd(DownloadFileThread thread) {
        DownloadElement element = thread.element;
        boolean completed = false;
        synchronized (transferList) {
            mThreadList.remove(thread);
            // Removing the worker from both lists releases its slot and unblocks its element
            // together.
            boolean wasStopping = mStoppingList.remove(thread);
            element.setTime(System.currentTimeMillis());
            // Cancellation wins over every other outcome; the cancelling call has already removed
            // the element from the queue.
            if (thread.cancelled) {
                deleteTempFile(element);
            } else if (element.getState() == TransferState.COMPLETE) {
                // completed is true only if the element was still queued, so a download that
                // cancel() removed meanwhile reports no completion.
                completed = transferList.remove(element);
            } else if (wasStopping && thread.resumeAfterStop) {
                // Resumed while it was stopping: queue it again now.
                element.setState(TransferState.WAIT);
            } else {
                LogUtils.p(LogLevel.ERROR, IS_LOG, LOG_TAG,
                        "Download " + element.getSrcName() + " ended: " + element.getState());
            }
            // Wakes the dispatcher in every case, because an ending worker frees a slot or makes a
            // skipped element startable.
            transferList.notifyAll();
        }
        // Listeners are called outside the monitor so their code cannot block the dispatcher or
        // the workers.
        if (completed) {
            notifyTransferComplete(element);
            notifyTransferCount();
        }
    }

    /**
     * Starts WAIT elements whenever a slot is free and the queue changes.
     */
    private class DispatchThread extends Thread {
        private volatile boolean running = true;

        DispatchThread() {
            super("DownloadDispatch");
            setDaemon(true);
        }

        @Override
        public void run() {
            // Each pass holds the monitor while it scans and starts what fits, then waits; wait
            // releases the monitor until the next notifyAll.
            while (running) {
                synchronized (transferList) {
                    for (DownloadElement element : transferList) {
                        // Stops scanning once the running workers reach the limit: with the
                        // default of 2 and two workers running, nothing else starts until one
                        // ends.
                        if (mThreadList.size() >= getConcurrent()) {
                            break;
                        }
                        // An element whose old worker is still stopping is skipped, so it is not
                        // started again while that worker runs.
                        if (element.getState() == TransferState.WAIT && findStopping(element) == null) {
                            LoginSession session = LoginManage.getInstance().getLoginSession();
                            LogUtils.p(LogLevel.DEBUG, IS_LOG, LOG_TAG, "Start download: " + element.getSrcName());
                            element.setState(TransferState.START);
                            DownloadFileThread thread = new DownloadFileThread(element, session);
                            mThreadList.add(thread);
                            thread.start();
                        }
                    }
                    try {
                        transferList.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        void stopDispatch() {
            running = false;
            interrupt();
        }
    }

    private class DownloadFileThread extends Thread {
        private final DownloadElement element;
        private final OneOSDownloadFileAPI api;
        private volatile boolean cancelled = false;
        /** Set when the element was resumed while this thread was still stopping. */
        private volatile boolean resumeAfterStop = false;

        DownloadFileThread(DownloadElement element, LoginSession session) {
            super("Download-" + element.getSrcName());
            this.element = element;
            this.api = new OneOSDownloadFileAPI(session, element);
        }

        @Override
        public void run() {
            try {
                api.download();
            } finally {
                // onThreadEnd runs in finally, so the slot is released and the element settled
                // even when download throws.
                onThreadEnd(this);
            }
        }

        void stopDownload(boolean cancel) {
            // The flag is set before the download is stopped, so it is already visible when the
            // ending worker reaches onThreadEnd.
            this.cancelled = cancel;
            api.stopDownload();
        }
    }
}
