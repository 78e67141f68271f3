package com.lenovo.smartpan.model.baidu;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one entry of a Tianyi cloud folder listing (ServerTYFileListAPI): {"id", "name",
 * "path" (cloud path), "size" (bytes), "createDate" (display text), "mediaType" (-1 folder,
 * otherwise the file's media type), "icon": {"smallUrl", "largeUrl"} (thumbnails of pictures and
 * videos)}. Folders are marked with mediaType -1 by ServerTYFileListAPI.
 */
public class TianyiFileInfo {
    private long id;
    private String name;
    private String path;
    private long size;
    private String createDate;
    private int mediaType;
    @SerializedName("icon")
    private Icons icons;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public String getCreateDate() {
        return createDate;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public Icons getIcons() {
        return icons;
    }

    public static class Icons {
        private String smallUrl;
        private String largeUrl;

        public String getSmallUrl() {
            return smallUrl;
        }

        public String getLargeUrl() {
            return largeUrl;
        }
    }

    @Override
    public String toString() {
        return "TianyiFileInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", mediaType=" + mediaType +
                '}';
    }
}
