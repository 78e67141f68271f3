/*
 * Downloads one file over HTTP into a local folder on the calling thread and records the outcome
 * in the transfer tables. download() fixes the URL, calls onStart, runs doHttpDownload, turns
 * every caught exception into FAILED or PAUSE through failed(), and then calls onComplete.
 * doHttpDownload checks the folder, any identical existing file, the temporary file and free
 * space. It then sends a GET, with Range when resuming, streams into the temporary file and hands
 * it to finish(), which renames it and calls complete(). stopDownload only sets a flag that the
 * read loop checks.
 */
package com.lenovo.smartpan.model.oneos.api.file;

import com.lenovo.smartpan.constant.OneOSAPIs;
import com.lenovo.smartpan.db.bean.SafeBoxTrans;
import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;
import com.lenovo.smartpan.model.LoginSession;
import com.lenovo.smartpan.model.oneos.api.OneOSBaseAPI;
import com.lenovo.smartpan.model.transfer.DownloadElement;
import com.lenovo.smartpan.model.transfer.OnTransferFileListener;
import com.lenovo.smartpan.model.transfer.TransferException;
import com.lenovo.smartpan.model.transfer.TransferState;
import com.lenovo.smartpan.utils.EmptyUtils;
import com.lenovo.smartpan.utils.LogLevel;
import com.lenovo.smartpan.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

/**
 * Downloads one device file (or, for a source path that is a full http URL, that URL) into the
 * element's local folder, synchronously on the calling thread. The bytes go into a hidden temporary
 * file beside the target ("." + name + ".tmp"); a later run resumes it with an HTTP Range request.
 * When done the temporary file is renamed to toPath/name and the saved transfer record (written by
 * whoever queued the download) is marked complete.
 */
public class OneOSDownloadFileAPI extends OneOSBaseAPI {
    private static final String TAG = OneOSDownloadFileAPI.class.getSimpleName();
    /**
     * Used for both the connect and the read timeout, so a stalled read fails after 30 s.
     */
    private static final int HTTP_TIMEOUT = 30 * 1000;
    /**
     * Each read fills at most 8 KiB. The element's length is updated after every read, and the
     * listener at most every PROGRESS_INTERVAL.
     */
    private static final int HTTP_BUFFER_SIZE = 8 * 1024;
    /** Progress is reported at most this often (ms). */
    private static final long PROGRESS_INTERVAL = 500;
    private static final String SAFE_BOX_PREFIX = "/.SafeBox/";

    /**
     * Used for the file URL and the saved record. It may be null: device paths then fail without a
     * request, and updateDB writes nothing.
     */
    private final LoginSession loginSession;
    private final DownloadElement downloadElement;
    private OnTransferFileListener<DownloadElement> listener;
    /**
     * volatile because stopDownload is called from a thread other than the one reading. Nothing in
     * this class clears it.
     */
    private volatile boolean isInterrupt = false;

    public OneOSDownloadFileAPI(LoginSession loginSession, DownloadElement element) {
        super(loginSession);
        this.loginSession = loginSession;
        this.downloadElement = element;
    }

    public void setOnDownloadFileListener(OnTransferFileListener<DownloadElement> listener) {
        this.listener = listener;
    }

    /**
     * Downloads the file; onStart and onComplete are always called, onTransmission while bytes
     * arrive. Returns true when the element ends COMPLETE.
     */
    public boolean download() {
        this.url = genDownloadUrl();
        // Clears the exception of an earlier run so a retry does not report an old error.
        downloadElement.setException(TransferException.NONE);
        if (listener != null) {
            listener.onStart(this.url, downloadElement);
        }
        try {
            doHttpDownload();
        } catch (SocketTimeoutException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Download timeout: " + e.getMessage());
            failed(TransferException.SOCKET_TIMEOUT);
        } catch (FileNotFoundException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Download file not found: " + e.getMessage());
            failed(TransferException.FILE_NOT_FOUND);
        } catch (IOException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Download IO error: " + e.getMessage());
            // When stopped, failed() sets PAUSE and ignores its argument, so the null passed here
            // is never stored.
            failed(isInterrupt ? null : TransferException.IO_EXCEPTION);
        } catch (RuntimeException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Download error: " + e);
            failed(TransferException.UNKNOWN_EXCEPTION);
        }
        // Speed is reset so a stopped or finished element does not keep showing its last rate.
        downloadElement.setSpeed(0);
        downloadElement.setTime(System.currentTimeMillis());
        // complete() has already written the finished record. PAUSE and FAILED update an existing
        // record with the current length, and no new record is inserted for them.
        if (downloadElement.getState() != TransferState.COMPLETE) {
            updateDB(false);
        }
        if (listener != null) {
            listener.onComplete(this.url, downloadElement);
        }
        return downloadElement.getState() == TransferState.COMPLETE;
    }

    /**
     * Stops a running download; it ends PAUSE and keeps its temporary file for a later resume.
     */
    public void stopDownload() {
        // The read loop checks the flag before each read, so the stop takes effect only when the
        // current read returns, which can take up to the 30 s read timeout.
        isInterrupt = true;
        LogUtils.p(LogLevel.DEBUG, TAG, "Download Stopped");
    }

    private String genDownloadUrl() {
        String srcPath = downloadElement.getSrcPath();
        if (isHttpUrl(srcPath)) {
            return srcPath;
        }
        return OneOSAPIs.getFileUrl(loginSession, srcPath) + "&action=download&client=android";
    }

    private static boolean isHttpUrl(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    private File getTargetDir() {
        String toPath = downloadElement.getToPath();
        return new File(toPath == null ? "" : toPath);
    }

    private String tmpName() {
        // Example: srcName "a.jpg" gives ".a.jpg.tmp" in the target folder, so the later rename
        // stays within one directory.
        return "." + downloadElement.getSrcName() + ".tmp";
    }

    /**
     * When stopped, every failure becomes PAUSE and the exception field keeps the NONE set at the
     * start. Otherwise the state is FAILED with the given reason.
     */
    private void failed(TransferException exception) {
        if (isInterrupt) {
            downloadElement.setState(TransferState.PAUSE);
        } else {
            downloadElement.setState(TransferState.FAILED);
            downloadElement.setException(exception);
        }
    }

    private void doHttpDownload() throws IOException {
        // Device paths need a session for their URL and record. Without one the download fails
        // before any request is sent.
        if (!isHttpUrl(downloadElement.getSrcPath()) && loginSession == null) {
            failed(TransferException.FAILED_REQUEST_SERVER);
            return;
        }
        String name = downloadElement.getSrcName();
        File dir = getTargetDir();
        // Fails on an empty name, or on a folder that neither exists nor can be created.
        if (EmptyUtils.isEmpty(name) || (!dir.isDirectory() && !dir.mkdirs())) {
            LogUtils.p(LogLevel.ERROR, TAG, "Can't create download folder: " + dir);
            failed(TransferException.FILE_NOT_FOUND);
            return;
        }
        File target = new File(dir, name);
        long size = downloadElement.getSize();
        // An identical file (same name and size) is already there.
        if (downloadElement.isCheck() && size > 0 && target.isFile() && target.length() == size) {
            LogUtils.p(LogLevel.DEBUG, TAG, "File exists locally: " + target);
            downloadElement.setLength(size);
            complete();
            return;
        }

        downloadElement.setState(TransferState.START);
        downloadElement.setTmpName(tmpName());
        File tmp = new File(dir, tmpName());
        // The resume offset is the number of bytes already in the temporary file. Example: 400
        // bytes of a 1000-byte file gives start 400.
        long start = tmp.isFile() ? tmp.length() : 0;
        // A temporary file longer than the expected size cannot be a prefix of the file, so the
        // download starts over.
        if (size > 0 && start > size) {
            start = 0;
        }
        // Only the bytes still missing need room. Example: size 1000 and start 400 need 600 usable
        // bytes. An unknown size of 0 skips this check.
        if (size > 0 && dir.getUsableSpace() < size - start) {
            LogUtils.p(LogLevel.ERROR, TAG, "Local space insufficient");
            failed(TransferException.LOCAL_SPACE_INSUFFICIENT);
            return;
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();
        conn.setConnectTimeout(HTTP_TIMEOUT);
        conn.setReadTimeout(HTTP_TIMEOUT);
        conn.setRequestMethod("GET");
        // Asks for the raw bytes, so Content-Length and the Range offsets count file bytes rather
        // than compressed ones.
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (start > 0) {
            // Example: start 400 sends "bytes=400-", which asks for everything from byte 400 to
            // the end.
            conn.setRequestProperty("Range", "bytes=" + start + "-");
        }
        try {
            int code = conn.getResponseCode();
            LogUtils.p(LogLevel.DEBUG, TAG, "Download " + this.url + " response: " + code + ", from " + start);
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // resumed at start
            } else if (code == HttpURLConnection.HTTP_OK) {
                // A 200 means the whole file is coming, either because no Range was sent or
                // because the server ignored it, so writing restarts at byte 0.
                start = 0;
            } else if (code == 416 && size > 0 && start == size) {
                // Range not satisfiable: the temporary file already holds every byte.
                downloadElement.setLength(start);
                // The 416 path reuses finish, so the complete temporary file is renamed without
                // reading a body.
                finish(tmp, target);
                return;
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                failed(TransferException.SERVER_FILE_NOT_FOUND);
                return;
            } else {
                failed(TransferException.FAILED_REQUEST_SERVER);
                return;
            }
            long contentLength = conn.getContentLengthLong();
            // Example: resuming at 400 with a Content-Length of 600 gives expected 1000. A missing
            // Content-Length (-1) falls back to the element's size, and 0 there disables the final
            // check.
            long expected = contentLength >= 0 ? start + contentLength : size;
            // offset records where this run began; length starts at the bytes already on disk.
            downloadElement.setOffset(start);
            downloadElement.setLength(start);

            long length = start;
            RandomAccessFile out = new RandomAccessFile(tmp, "rw");
            InputStream input = null;
            try {
                // Truncating to start drops stale bytes beyond the resume point, such as the whole
                // old temporary file when a 200 reset start to 0.
                out.setLength(start);
                out.seek(start);
                input = conn.getInputStream();
                byte[] buffer = new byte[HTTP_BUFFER_SIZE];
                long lastTime = System.currentTimeMillis();
                long lastLength = length;
                int len;
                // The stop flag is checked before each read, so a stop leaves at most one extra
                // buffer written.
                while (!isInterrupt && (len = input.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    length += len;
                    downloadElement.setLength(length);
                    long now = System.currentTimeMillis();
                    if (now - lastTime >= PROGRESS_INTERVAL) {
                        // Bytes since the last report, scaled to bytes per second. Example:
                        // 400,000 bytes in 500 ms gives 800,000.
                        downloadElement.setSpeed((length - lastLength) * 1000 / (now - lastTime));
                        lastTime = now;
                        lastLength = length;
                        if (listener != null) {
                            listener.onTransmission(this.url, downloadElement);
                        }
                    }
                }
            } finally {
                // The file is closed before finish renames it. An error while closing the input is
                // ignored so it cannot replace an exception already thrown by the loop.
                out.close();
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // A stopped download ends PAUSE without the length check, and its temporary file stays
            // for a Range resume.
            if (isInterrupt) {
                downloadElement.setState(TransferState.PAUSE);
                return;
            }
            // A body shorter or longer than expected ends FAILED, and the temporary file is kept.
            // The next run resumes from its length, or restarts if it exceeds the size.
            if (expected > 0 && length != expected) {
                LogUtils.p(LogLevel.ERROR, TAG, "Download incomplete: " + length + "/" + expected);
                failed(TransferException.IO_EXCEPTION);
                return;
            }
            finish(tmp, target);
        } finally {
            // Runs on every exit once the connection is opened, including the early returns and
            // thrown exceptions.
            conn.disconnect();
        }
    }

    private void finish(File tmp, File target) {
        // An existing file with the target name is deleted first so the temporary file can take
        // that name.
        if (target.exists() && !target.delete()) {
            failed(TransferException.IO_EXCEPTION);
            return;
        }
        if (!tmp.renameTo(target)) {
            LogUtils.p(LogLevel.ERROR, TAG, "Can't rename " + tmp + " to " + target);
            failed(TransferException.IO_EXCEPTION);
            return;
        }
        // The length is read from the renamed file on disk, so it matches what was actually
        // stored.
        downloadElement.setLength(target.length());
        complete();
    }

    private void complete() {
        downloadElement.setState(TransferState.COMPLETE);
        downloadElement.setException(TransferException.NONE);
        LogUtils.p(LogLevel.DEBUG, TAG, "Download complete: " + downloadElement.getSrcPath());
        // Writes the finished record here. download() then sees COMPLETE and skips its own
        // updateDB(false).
        updateDB(true);
    }

    /**
     * Writes progress into the saved record of this download (safe-box files in their own table);
     * a finished download without a record gets one.
     */
    private void updateDB(boolean isComplete) {
        String srcPath = downloadElement.getSrcPath();
        // URL sources and sessions lacking a user, device or uid have no record to update, so
        // nothing is written.
        if (isHttpUrl(srcPath) || loginSession == null || loginSession.getUserInfo() == null
                || loginSession.getDeviceInfo() == null || loginSession.getUserInfo().getUid() == null) {
            return;
        }
        long uid = loginSession.getUserInfo().getUid();
        String sn = loginSession.getDeviceInfo().getSn();
        String toPath = downloadElement.getToPath();
        try {
            // Sources under the safe-box prefix are recorded in the safe-box table. Both branches
            // otherwise work the same way.
            if (srcPath.startsWith(SAFE_BOX_PREFIX)) {
                // Looks the record up by user id, device serial, source and target paths, and
                // updates only the first match.
                List<SafeBoxTrans> list = SafeBoxTransferDao.query(uid, sn, srcPath, toPath, false);
                if (EmptyUtils.isEmpty(list)) {
                    // Only a finished download inserts a missing record. Paused or failed ones
                    // without a record leave the table unchanged.
                    if (isComplete) {
                        SafeBoxTransferDao.insert(new SafeBoxTrans(null, uid, sn,
                                SafeBoxTransferDao.getTransferType(true), downloadElement.getSrcName(), srcPath,
                                toPath, downloadElement.getSize(), downloadElement.getLength(), 0L,
                                System.currentTimeMillis(), true));
                    }
                } else {
                    SafeBoxTrans tran = list.get(0);
                    tran.setLength(downloadElement.getLength());
                    tran.setTime(System.currentTimeMillis());
                    tran.setIsComplete(isComplete);
                    SafeBoxTransferDao.update(tran);
                }
            } else {
                List<TransferHistory> list = TransferHistoryDao.query(uid, sn, srcPath, toPath, false);
                if (EmptyUtils.isEmpty(list)) {
                    if (isComplete) {
                        TransferHistoryDao.insert(new TransferHistory(null, uid, sn,
                                TransferHistoryDao.getTransferType(true), downloadElement.getSrcName(), srcPath,
                                toPath, downloadElement.getSize(), downloadElement.getLength(), 0L,
                                System.currentTimeMillis(), true, false));
                    }
                } else {
                    TransferHistory history = list.get(0);
                    history.setLength(downloadElement.getLength());
                    history.setTime(System.currentTimeMillis());
                    history.setIsComplete(isComplete);
                    TransferHistoryDao.update(history);
                }
            }
        } catch (RuntimeException e) {
            LogUtils.p(LogLevel.ERROR, TAG, "Update download record failed: " + e);
        }
    }
}
