/*
 * Runs one upload on its own thread, and the constructor used decides which of the two listener
 * fields is set while the other stays null. run creates the API under the object's lock unless
 * stopUpload came first, then uploads outside the lock. stopUpload takes the same lock, so it
 * either stops the API from being created or stops the one already created. When a result listener
 * is set, it hears onResult once at the end of run on every path.
 */
package com.lenovo.smartpan.model.transfer;

import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.file.OneOSUploadFileAPI;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

/**
 * Uploads one element on its own thread through OneOSUploadFileAPI. A result listener hears once
 * when the upload has ended (in whatever state); a file listener is handed to the API and hears
 * start, progress and end.
 */
public class UploadFileThread extends Thread {
    private static final String TAG = UploadFileThread.class.getSimpleName();

    private final UploadElement mElement;
    private final LoginSession mLoginSession;
    private OnTransferResultListener<UploadElement> mResultListener = null;
    private OnTransferFileListener<UploadElement> mFileListener = null;
    private OneOSUploadFileAPI uploadFileAPI;
    /**
     * Written only while holding the lock; volatile so the value is visible across threads.
     */
    private volatile boolean isStopped = false;

    public UploadFileThread(UploadElement element, LoginSession loginSession,
                            OnTransferResultListener<UploadElement> listener) {
        // Rejecting null here means the chosen listener is always present once run starts.
        if (listener == null) {
            throw new NullPointerException("OnTransferResultListener is null");
        }
        this.mElement = element;
        this.mLoginSession = loginSession;
        this.mResultListener = listener;
    }

    public UploadFileThread(UploadElement element, LoginSession loginSession,
                            OnTransferFileListener<UploadElement> listener) {
        if (listener == null) {
            throw new NullPointerException("OnTransferFileListener is null");
        }
        this.mElement = element;
        this.mLoginSession = loginSession;
        this.mFileListener = listener;
    }

    @Override
    public void run() {
        // A stop that takes the lock before this block leaves uploadFileAPI null; a stop after it
        // finds the API and stops it.
        synchronized (this) {
            if (!isStopped) {
                uploadFileAPI = new OneOSUploadFileAPI(mLoginSession, mElement);
                uploadFileAPI.setOnUploadFileListener(mFileListener);
            }
        }
        // Read outside the lock; once assigned it is never reset, so this check is stable.
        if (uploadFileAPI != null) {
            try {
                uploadFileAPI.upload();
            } catch (RuntimeException e) {
                LogUtils.p(LogLevel.ERROR, TAG, "Upload error: " + e);
                mElement.setState(TransferState.FAILED);
                mElement.setException(TransferException.UNKNOWN_EXCEPTION);
                if (mFileListener != null) {
                    mFileListener.onComplete(null, mElement);
                }
            }
        } else {
            // Stopped before the API existed, so the element ends PAUSE without any upload being
            // attempted.
            mElement.setState(TransferState.PAUSE);
        }
        // Reached on every path, so the result listener hears exactly once per run.
        if (mResultListener != null) {
            mResultListener.onResult(mElement);
        }
    }

    /**
     * Stops the upload; the element ends PAUSE once the API notices.
     */
    public void stopUpload() {
        // Same lock as run, so creating the API and stopping it cannot interleave.
        synchronized (this) {
            isStopped = true;
            if (uploadFileAPI != null) {
                uploadFileAPI.stopUpload();
            }
        }
        LogUtils.p(LogLevel.DEBUG, TAG, "Stop upload: " + mElement.getSrcName());
    }

    public UploadElement getElement() {
        return mElement;
    }
}
