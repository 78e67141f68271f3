/*
 * Wraps either a BaiduTaskInfo or a header title as one entry of a sectioned list. Header entries
 * can also carry a header type, a flag for whether their control area is clickable, and a title
 * for the right-hand control.
 */
package com.lenovo.smartpan.model.baidu;

import com.chad.library.adapter.base.entity.SectionEntity;

public class BaiduTaskSection extends SectionEntity<BaiduTaskInfo> {

    public int headerType = 1;
    // Whether the header's control area is clickable
    public boolean isEnableHeaderControl = false;
    // For the title of right
    public String ctrlTitle;

    public BaiduTaskSection(int headerType, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;

    }

    public BaiduTaskSection(BaiduTaskInfo t) {
        super(t);
    }

    public BaiduTaskSection(boolean isHeader, String header) {
        super(isHeader, header);
    }
}
