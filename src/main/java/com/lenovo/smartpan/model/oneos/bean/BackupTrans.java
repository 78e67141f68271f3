package com.lenovo.smartpan.model.oneos.bean;

import com.lenovo.smartpan.model.transfer.TransferState;

/**
 * One automatic backup job as the transfer screen shows it: its name, type (1 pictures, 2 videos,
 * 3 audio, 4 documents, 5 WeChat), state, speed text, how many files the job holds (total) and how
 * many of them are still waiting (count).
 */
public class BackupTrans {
    private String backupName;
    private int backupType;
    private TransferState state;
    private String speed;
    private int total;
    private int count;

    public BackupTrans(String backupName, int backupType, TransferState state, String speed, int total, int count) {
        this.backupName = backupName;
        this.backupType = backupType;
        this.state = state;
        this.speed = speed;
        this.total = total;
        this.count = count;
    }

    public String getBackupName() {
        return backupName;
    }

    public int getBackupType() {
        return backupType;
    }

    public TransferState getState() {
        return state;
    }

    public String getSpeed() {
        return speed;
    }

    public int getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }
}
