package com.lenovo.smartpan.model.backup.contacts;

/**
 * Progress of a backup job; called on the job's background thread.
 */
public interface OnBackupInfoListener {
    void onStart(BackupInfoType type);

    /**
     * A step begins (progress is the percentage done, 0 at the start of a step).
     */
    void onBackup(BackupInfoType type, BackupInfoStep step, int progress);

    /**
     * Count progress within a step: total items, current item (1-based).
     */
    void onTransferring(BackupInfoType type, BackupInfoStep step, Long total, Long current);

    /**
     * The job ended; exception is null on success.
     */
    void onComplete(BackupInfoType type, BackupInfoException exception);
}
