package com.lenovo.smartpan.model.backup.contacts;

/**
 * Why a backup job failed.
 */
public enum BackupInfoException {
    /** Reading the phone's contacts failed. */
    ERROR_EXPORT,
    /** The phone has nothing to back up. */
    NO_BACKUP,
    /** Talking to the device failed (opening, uploading or downloading a backup). */
    DOWNLOAD_ERROR,
    /** The backup holds nothing to recover. */
    NO_RECOVERY,
    /** Writing into the phone's contacts failed. */
    ERROR_IMPORT,
    /** Another job is running. */
    BUSY
}
