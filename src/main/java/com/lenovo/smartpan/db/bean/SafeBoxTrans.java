package com.lenovo.smartpan.db.bean;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Row class for table "safebox_trans": a transfer into or out of the safe box. Same columns and
 * accessors as TransferHistory (it inherits them; ORMLite reads the fields of the superclass
 * too), kept in a table of its own so safe box transfers never show in the normal history.
 * isBackup is always false here.
 */
@DatabaseTable(tableName = "safebox_trans")
public class SafeBoxTrans extends TransferHistory {

    /**
     * ORMLite builds objects for rows through this no-arg constructor, so it must stay.
     */
    public SafeBoxTrans() {
    }

    /**
     * id should be null for a new row, so the database generates it. type is 1 for a download,
     * 2 for an upload (SafeBoxTransferDao.getTransferType).
     */
    public SafeBoxTrans(Long id, Long uid, String sn, Integer type, String name, String srcPath, String toPath,
                        Long size, Long length, Long duration, Long time, Boolean isComplete) {
        super(id, uid, sn, type, name, srcPath, toPath, size, length, duration, time, isComplete, false);
    }
}
