/*
 * Wraps either a DeviceBDTaskInfo or a header title as one entry of a sectioned list. The
 * four-argument constructor always builds a header.
 */
package com.lenovo.smartpan.model.baidu;

import com.chad.library.adapter.base.entity.SectionEntity;

public class DeviceBDTaskSection extends SectionEntity<DeviceBDTaskInfo> {

    /**
     * Stays 1 unless set by the four-argument constructor, so item rows and plain headers report
     * type 1.
     */
    public int headerType = 1;
    // Whether the header's control area is clickable
    public boolean isEnableHeaderControl = false;
    // For the title of right
    public String ctrlTitle;

    public DeviceBDTaskSection(int headerType, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;

    }

    public DeviceBDTaskSection(DeviceBDTaskInfo t) {
        super(t);
    }

    public DeviceBDTaskSection(boolean isHeader, String header) {
        super(isHeader, header);
    }
}
