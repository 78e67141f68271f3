/*
 * Copies one history row into the TransferElement fields once, in the constructor, and replaces
 * each null boxed value with a default, so the numeric fields never depend on the row being
 * complete. Afterwards the record only answers questions: a non-empty stored name overrides the
 * parent's name, TransferHistoryDao decides the direction from the stored type, and isRecord marks
 * it apart from live transfers.
 */
package com.lenovo.smartpan.model.transfer;

import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.TransferHistoryDao;

/**
 * A finished (or saved) transfer read back from the history table (TransferHistory, or its
 * safe-box subclass SafeBoxTrans), shown in the "completed" part of the transfer lists.
 */
public class TransferRecord extends TransferElement {

    private final String name;

    public TransferRecord(TransferHistory history) {
        Long id = history.getId();
        // A null id becomes 0.
        this.id = id == null ? 0 : id;
        this.pid = history.getPid();
        this.name = history.getName();
        this.srcPath = history.getSrcPath();
        this.toPath = history.getToPath();
        this.size = valueOf(history.getSize());
        this.length = valueOf(history.getLength());
        this.time = valueOf(history.getTime());
        Integer type = history.getType();
        // A null type becomes 2, and TransferHistoryDao.isDownload then decides its direction like
        // any stored type.
        this.type = type == null ? 2 : type;
        Boolean complete = history.getIsComplete();
        // Only an explicit true gives COMPLETE; a null or false flag gives PAUSE.
        this.state = complete != null && complete ? TransferState.COMPLETE : TransferState.PAUSE;
    }

    /**
     * Unboxes a nullable Long, so a row with a null size, for example, reads as 0 bytes.
     */
    private static long valueOf(Long value) {
        return value == null ? 0 : value;
    }

    @Override
    public String getSrcName() {
        // A null or empty stored name falls back to the name the parent derives.
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return super.getSrcName();
    }

    @Override
    public boolean isDownload() {
        return TransferHistoryDao.isDownload(type);
    }

    @Override
    public boolean isRecord() {
        return true;
    }

    @Override
    public String toString() {
        return "TransferRecord{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", srcPath='" + srcPath + '\'' +
                ", toPath='" + toPath + '\'' +
                ", size=" + size +
                ", type=" + type +
                '}';
    }
}
