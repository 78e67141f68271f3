/*
 * Orders backup records by getCreateTime with larger values first, so a record created at 500
 * comes before one created at 300; equal times compare as 0.
 */
package com.lenovo.smartpan.model.comp;

import com.lenovo.smartpan.model.backup.comcontacts.BackupRecordsItem;

import java.util.Comparator;

/**
 * 按照创建时间排序  降序
 */
public class OneOSBackupTimeComparator implements Comparator<BackupRecordsItem> {


    public OneOSBackupTimeComparator() {
    }


    @Override
    public int compare(BackupRecordsItem lhs, BackupRecordsItem rhs) {
        if (lhs.getCreateTime() < rhs.getCreateTime()) {
            return 1;
        } else if (lhs.getCreateTime() > rhs.getCreateTime()) {
            return -1;
        } else {
            return 0;
        }
    }
}
