package com.lenovo.smartpan.model.transfer;

/**
 * Common state of an upload or download queued in a transfer manager: where it goes, how far it
 * got (length of size bytes, from offset), its speed, state and failure reason. Subclasses say what
 * the source is.
 */
public abstract class TransferElement {
    /** Id of the history row this element was restored from, if any. */
    protected long id;
    /** Transfer id given by the device (resumable upload) or by the client. */
    protected String pid;
    protected String url;
    protected String srcPath;
    protected String toPath;
    /** Total bytes. */
    protected long size;
    /** Byte position the current run started from. */
    protected long offset;
    /** Bytes transferred so far. */
    protected long length;
    /** Time of the last state change, in milliseconds. */
    protected long time;
    /** Bytes per second. */
    protected long speed;
    protected TransferState state = TransferState.WAIT;
    /** Name of the temporary file while the transfer is incomplete. */
    protected String tmpName;
    /** 0 upload, 1 download. */
    protected int type;
    protected TransferException exception = TransferException.NONE;

    public String getSrcPath() {
        return srcPath;
    }

    /**
     * The last segment of the source path, e.g. "/a/b.jpg" gives "b.jpg".
     */
    public String getSrcName() {
        String path = getSrcPath();
        if (path == null) {
            return null;
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public long getSize() {
        return size;
    }

    public abstract boolean isDownload();

    /**
     * True for an entry read back from the transfer history rather than a live transfer.
     */
    public boolean isRecord() {
        return false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getToPath() {
        return toPath;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public TransferState getState() {
        return state;
    }

    public void setState(TransferState state) {
        this.state = state;
    }

    public String getTmpName() {
        return tmpName;
    }

    public void setTmpName(String tmpName) {
        this.tmpName = tmpName;
    }

    public TransferException getException() {
        return exception;
    }

    public void setException(TransferException exception) {
        this.exception = exception;
    }
}
