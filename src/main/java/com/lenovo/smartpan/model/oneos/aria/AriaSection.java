/*
 * Wraps either an AriaInfo item or a titled header for a sectioned list; a header can also carry a
 * control labeled ctrlTitle.
 */
package com.lenovo.smartpan.model.oneos.aria;

import com.chad.library.adapter.base.entity.SectionEntity;

public class AriaSection extends SectionEntity<AriaInfo> {

    public boolean isRecordHeader = false;
    public boolean isEnableHeaderControl = false;
    public String ctrlTitle;

    /**
     * For an item section both flags stay false and ctrlTitle stays null.
     */
    public AriaSection(AriaInfo ariaInfo) {
        super(ariaInfo);
    }

    // Always builds a header section
    public AriaSection(boolean isRecordHeader, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        // Passing true marks this entry as a header titled by header.
        super(true, header);
        this.isRecordHeader = isRecordHeader;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }

}
