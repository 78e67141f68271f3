/*
 * A row in the transfer list: either a TransferElement with a backup flag, or a header. The
 * constructor used decides which fields are meaningful.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.lenovo.smartpan.model.transfer.TransferElement;

public class TransferSection extends SectionEntity<TransferElement> {

    public boolean isRecordHeader = false;

    public boolean isEnableHeaderControl = false;

    /**
     * Set only by the element constructor; header rows keep false.
     */
    public boolean isBackupTask = false;

    public String ctrlTitle;

    /**
     * Element row; the header flags stay false and ctrlTitle stays null.
     */
    public TransferSection(TransferElement element, boolean isBackupTask) {
        super(element);
        this.isBackupTask = isBackupTask;
    }

    /**
     * super(true, header) marks this as a header row; isBackupTask stays false.
     */
    public TransferSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
