/*
 * A row in the other-transfers list that is either a task element or a section header. The two
 * constructors decide which. The header fields stay false or null on element rows, and
 * isSafeBoxTask stays false on header rows.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.lenovo.smartpan.model.transfer.OtherTransferElement;

public class OtherTransferSection extends SectionEntity<OtherTransferElement> {

    /**
     * Set only through the header constructor; it stays false for element rows.
     */
    public boolean isRecordHeader = false;

    public boolean isEnableHeaderControl = false;

    public boolean isSafeBoxTask = false;

    public String ctrlTitle;

    /**
     * Builds an element row; isRecordHeader and isEnableHeaderControl remain false.
     */
    public OtherTransferSection(OtherTransferElement oneOSTransferElement, boolean isSafeBoxTask) {
        super(oneOSTransferElement);
        this.isSafeBoxTask = isSafeBoxTask;
    }

    /**
     * super(true, header) marks the row as a header showing the header text; ctrlTitle is extra
     * text for the header's control.
     */
    public OtherTransferSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
