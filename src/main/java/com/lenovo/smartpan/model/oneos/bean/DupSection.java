package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of the duplicate list. Header rows are either a group summary (header control off: the
 * group's first file and how many copies there are) or the group's delete bar (header control on).
 * Item rows wrap one duplicate file. Every row carries the md5 of its group.
 * <p>
 * Item rows are equal when they wrap the same file of the same group, so a freshly built row finds
 * its twin in a selection list.
 */
public class DupSection extends SectionEntity<OneOSFile> {
    public String md5;
    public boolean isEnableHeaderControl;
    private OneOSFile file;
    private int fileCount;

    public DupSection(boolean isEnableHeaderControl, String header, String md5) {
        super(true, header);
        this.isEnableHeaderControl = isEnableHeaderControl;
        this.md5 = md5;
    }

    public DupSection(OneOSFile file, String md5) {
        super(file);
        this.file = file;
        this.md5 = md5;
    }

    public OneOSFile getFile() {
        return file;
    }

    public void setFile(OneOSFile file) {
        this.file = file;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DupSection)) {
            return false;
        }
        DupSection other = (DupSection) o;
        if (isHeader || other.isHeader) {
            return false;
        }
        return same(md5, other.md5) && same(t, other.t);
    }

    @Override
    public int hashCode() {
        if (isHeader) {
            return System.identityHashCode(this);
        }
        return 31 * (md5 == null ? 0 : md5.hashCode()) + (t == null ? 0 : t.hashCode());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
