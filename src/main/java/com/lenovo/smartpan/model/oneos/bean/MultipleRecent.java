/*
 * Wraps an ActionRecord as a list entry whose view type comes from the record's file type. The
 * type is worked out once, in the constructor. A later setRecord does not recompute it. The total
 * is a separate counter that callers set.
 */
package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MultipleRecent implements MultiItemEntity {

    public static final int PIC = 1;

    public static final int VIDEO = 2;

    public static final int AUDIO = 3;

    public static final int FILE = 4;

    /**
     * Set only in the constructor. It is one of PIC, VIDEO, AUDIO or FILE, or 0 when the record's
     * ftype matches none of them.
     */
    private int itemType;

    private int total = 0;

    private ActionRecord record;

    /**
     * The record must be non-null and have a non-null ftype, or the constructor throws
     * NullPointerException.
     */
    public MultipleRecent(ActionRecord record) {
        this.record = record;
        this.itemType = getMultipleType(record.getFtype());
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ActionRecord getRecord() {
        return record;
    }

    public void setRecord(ActionRecord record) {
        this.record = record;
    }

    /**
     * Case-insensitive match, so "Video" and "VIDEO" both give 2. Unknown strings fall back to the
     * current itemType, which is still 0 when this is called from the constructor.
     */
    public int getMultipleType(String ftype) {
        int type = this.itemType;
        if (ftype.equalsIgnoreCase("pic")) {
            type = PIC;
        } else if (ftype.equalsIgnoreCase("video")) {
            type = VIDEO;
        } else if (ftype.equalsIgnoreCase("audio")) {
            type = AUDIO;
        } else if (ftype.equalsIgnoreCase("file")) {
            type = FILE;
        }
        return type;
    }
}
