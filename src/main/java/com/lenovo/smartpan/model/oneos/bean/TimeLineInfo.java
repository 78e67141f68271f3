package com.lenovo.smartpan.model.oneos.bean;

/**
 * One entry of the device "timeline" reply: a period ("2020" for step year, "2020-05" for step
 * month, month 1-based), how many files it holds and the path of a cover file.
 */
public class TimeLineInfo {
    private String time;
    private int count;
    private String path;

    public String getTime() {
        return time;
    }

    public int getCount() {
        return count;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "TimeLineInfo{time='" + time + "', count=" + count + ", path='" + path + "'}";
    }
}
