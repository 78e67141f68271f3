package com.lenovo.smartpan.model.oneos.bean;

/**
 * One choice of the video filters: a label and a range (milliseconds for shot-time filters,
 * seconds for duration filters). Filters are equal when label and range are, so a list keeps one
 * entry per distinct filter.
 */
public class VideoFilter {
    private final String content;
    private final long start;
    private final long end;

    public VideoFilter(String content, long start, long end) {
        this.content = content;
        this.start = start;
        this.end = end;
    }

    public String getContent() {
        return content;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoFilter)) {
            return false;
        }
        VideoFilter other = (VideoFilter) o;
        return start == other.start && end == other.end
                && (content == null ? other.content == null : content.equals(other.content));
    }

    @Override
    public int hashCode() {
        int result = content == null ? 0 : content.hashCode();
        result = 31 * result + (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (end ^ (end >>> 32));
        return result;
    }
}
