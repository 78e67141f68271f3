package com.lenovo.smartpan.model.backup.contacts;

/**
 * Step of a backup job: a backup exports from the phone then uploads to the device; a recovery
 * downloads from the device then imports into the phone.
 */
public enum BackupInfoStep {
    EXPORT,
    UPLOAD,
    DOWNLOAD,
    IMPORT
}
