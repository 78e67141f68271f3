package com.lenovo.smartpan.model.transfer;

import com.lenovo.smartpan.db.bean.TransferHistory;
import com.lenovo.smartpan.db.dao.SafeBoxTransferDao;

import java.util.List;

/**
 * Download queue of safe-box files ("/.SafeBox/..."): the same queue as DownloadManager, whose
 * saved records live in the safe-box transfer table (SafeBoxTrans).
 */
public class DownloadBoxManager extends DownloadManager {

    private static DownloadBoxManager INSTANCE;

    public static synchronized DownloadBoxManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadBoxManager();
        }
        return INSTANCE;
    }

    private DownloadBoxManager() {
        super();
    }

    @Override
    protected List<? extends TransferHistory> loadRecords(long uid, String sn) {
        return SafeBoxTransferDao.all(uid, sn, SafeBoxTransferDao.getTransferType(true), false);
    }
}
