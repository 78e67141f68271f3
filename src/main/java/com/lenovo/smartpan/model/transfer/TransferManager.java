package com.lenovo.smartpan.model.transfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the upload, download and backup queues. transferList holds the queued elements and is
 * also the monitor the subclasses' dispatcher threads wait on; at most getConcurrent() elements
 * run at once. Listeners hear of finished elements and of changes to the queue length.
 */
public abstract class TransferManager<T extends TransferElement> {

    /** Default number of transfers running at once. */
    private static final int DEFAULT_CONCURRENT = 2;

    protected static boolean IS_LOG = true;

    protected final List<T> transferList = Collections.synchronizedList(new ArrayList<T>());

    private volatile int concurrent = DEFAULT_CONCURRENT;

    private final List<OnTransferCompleteListener<T>> completeListeners = new ArrayList<>();
    private final List<OnTransferCountListener> countListeners = new ArrayList<>();

    /**
     * @param isLog whether the manager logs its queue work
     */
    public TransferManager(boolean isLog) {
        IS_LOG = isLog;
    }

    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent < 1 ? 1 : concurrent;
    }

    /**
     * Tells the count listeners how many elements are queued now.
     */
    public void notifyTransferCount() {
        int count = transferList.size();
        boolean isDownload = isDownloadManager();
        List<OnTransferCountListener> listeners;
        synchronized (countListeners) {
            listeners = new ArrayList<>(countListeners);
        }
        for (OnTransferCountListener listener : listeners) {
            listener.onChanged(isDownload, count);
        }
    }

    /**
     * Tells the complete listeners that element has finished.
     */
    public void notifyTransferComplete(T element) {
        List<OnTransferCompleteListener<T>> listeners;
        synchronized (completeListeners) {
            listeners = new ArrayList<>(completeListeners);
        }
        for (OnTransferCompleteListener<T> listener : listeners) {
            listener.onComplete(element.isDownload(), element);
        }
    }

    @SuppressWarnings("unchecked")
    public boolean addTransferCompleteListener(OnTransferCompleteListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (completeListeners) {
            return completeListeners.contains(listener) || completeListeners.add(listener);
        }
    }

    public boolean removeTransferCompleteListener(OnTransferCompleteListener listener) {
        synchronized (completeListeners) {
            return completeListeners.remove(listener);
        }
    }

    public boolean addTransferCountListener(OnTransferCountListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (countListeners) {
            return countListeners.contains(listener) || countListeners.add(listener);
        }
    }

    public boolean removeTransferCountListener(OnTransferCountListener listener) {
        synchronized (countListeners) {
            return countListeners.remove(listener);
        }
    }

    private boolean isDownloadManager() {
        return this instanceof DownloadManager || this instanceof DownloadBoxManager;
    }

    /**
     * Queues element; returns a handle (its hash code) or -1 when it was refused.
     */
    public abstract int enqueue(T element);

    /** Removes the element of this source path, stopping it if it runs; -1 if none. */
    public abstract int cancel(String srcPath);

    /** Removes every element. */
    public abstract boolean cancel();

    public abstract boolean pause(String srcPath);

    public abstract boolean pause();

    public abstract boolean resume(String srcPath);

    public abstract boolean resume();

    /** Queues the failed elements again. */
    public abstract boolean retry();

    /** Removes the failed elements. */
    public abstract boolean clear();

    /** A copy of the queue. */
    public abstract List<T> getTransferList();

    public abstract void onDestroy();

    public abstract T findElement(String srcPath);

    public interface OnTransferCompleteListener<T> {
        void onComplete(boolean isDownload, T element);
    }

    public interface OnTransferCountListener {
        void onChanged(boolean isDownload, int count);
    }
}
