package com.lenovo.smartpan.model.oneos.bean;

/**
 * A date label of a grouped photo list and the position of its header row in that list. Two
 * headers are equal when their labels are, so a list of headers can be searched with indexOf(new
 * SectionHeader(label)).
 */
public class SectionHeader {
    private final String header;
    private int startIndex = -1;

    public SectionHeader(String header) {
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SectionHeader)) {
            return false;
        }
        String other = ((SectionHeader) o).header;
        return header == null ? other == null : header.equals(other);
    }

    @Override
    public int hashCode() {
        return header == null ? 0 : header.hashCode();
    }
}
