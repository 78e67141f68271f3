package com.lenovo.smartpan.model.backup.contacts;

/**
 * What a backup job does.
 */
public enum BackupInfoType {
    BACKUP_CONTACTS,
    RECOVERY_CONTACTS,
    BACKUP_SMS,
    RECOVERY_SMS
}
