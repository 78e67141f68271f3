package com.lenovo.smartpan.model.oneos.qbt;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * One entry of the sectioned torrent task list: a header row (headerType 1 = active tasks,
 * 2 = finished tasks, with an optional clickable control text on the right) or a wrapped
 * QbtTaskInfo.
 */
public class QbtSection extends SectionEntity<QbtTaskInfo> {

    public int headerType = 1;
    // Whether the header's control text is clickable
    public boolean isEnableHeaderControl = false;
    // Control text shown on the right of the header
    public String ctrlTitle;

    public QbtSection(QbtTaskInfo t) {
        super(t);
    }

    public QbtSection(int headerType, boolean isEnableHeaderControl, String header, String ctrlTitle) {
        super(true, header);
        this.headerType = headerType;
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.ctrlTitle = ctrlTitle;
    }
}
