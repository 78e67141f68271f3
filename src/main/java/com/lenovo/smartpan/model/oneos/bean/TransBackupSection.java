/*
 * A row in the backup-transfer list that is either a BackupTrans element or a header. The header
 * flags and ctrlTitle stay at their defaults on element rows.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

public class TransBackupSection extends SectionEntity<BackupTrans> {

    public boolean isRecordHeader = false;

    public boolean isEnableHeaderControl = false;

    public String ctrlTitle;


    public TransBackupSection(BackupTrans backupTrans) {
        super(backupTrans);
    }

    /**
     * isHeader sets isRecordHeader, isControl sets isEnableHeaderControl, and t becomes ctrlTitle.
     */
    public TransBackupSection(boolean isHeader, boolean isControl, String header, String t) {
        super(true, header);
        this.isRecordHeader = isHeader;
        this.isEnableHeaderControl = isControl;
        this.ctrlTitle = t;
    }
}
