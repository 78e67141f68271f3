/*
 * Holds one file or directory entry as read from JSON by Gson, whose @SerializedName annotations
 * map snake_case keys such as fs_id and server_ctime onto the camel-case fields; under Gson's
 * default naming, the other fields use their own names as keys. Besides the all-fields constructor
 * and a path-and-name constructor, each field has a plain getter and setter, except the filename
 * getter, which derives the name from the path. The nested Icons type holds the thumbnail links
 * for the entry and is printed as part of toString.
 */
package com.lenovo.smartpan.model.baidu;

import com.google.gson.annotations.SerializedName;

public class BaiduFileInfo {
    /**
     * An entry built with the two-argument constructor keeps these 0 or null defaults in every
     * field except path and filename.
     */
    @SerializedName("fs_id")
    private long fileId = 0;
    private String path = null;
    @SerializedName("server_filename")
    private String filename = null;
    /**
     * Server and local times are kept as raw longs; the list adapter scales the server creation
     * time by 1000 before formatting it.
     */
    @SerializedName("server_mtime")
    private long sFileModifyTime = 0;
    @SerializedName("server_ctime")
    private long sFileCreateTime = 0;
    @SerializedName("local_mtime")
    private long lFileModifyTime = 0;
    @SerializedName("local_ctime")
    private long lFileCreateTime = 0;
    @SerializedName("isdir")
    private int isDir = 0;
    private int category = 0;
    private long size = 0;
    private String md5 = null;
    @SerializedName("dir_empty")
    private int dirEmpty = 0;
    /**
     * Stays null when the JSON has no thumbs object, so callers of getThumbs must handle null.
     */
    private Icons thumbs = null;

    public BaiduFileInfo(String path, String filename) {
        this.path = path;
        this.filename = filename;
    }

    /**
     * Takes md5 before size, unlike the order in which the fields are declared, so positional
     * arguments must follow this signature.
     */
    public BaiduFileInfo(long fileId, String path, String filename, long sFileModifyTime, long sFileCreateTime, long lFileModifyTime, long lFileCreateTime, int isDir, int category, String md5, long size, int dirEmpty,Icons thumbs) {
        this.fileId = fileId;
        this.path = path;
        this.filename = filename;
        this.sFileModifyTime = sFileModifyTime;
        this.sFileCreateTime = sFileCreateTime;
        this.lFileModifyTime = lFileModifyTime;
        this.lFileCreateTime = lFileCreateTime;
        this.isDir = isDir;
        this.category = category;
        this.md5 = md5;
        this.size = size;
        this.dirEmpty = dirEmpty;
        this.thumbs = thumbs;
    }

    public Icons getThumbs() {
        return thumbs;
    }

    public void setThumbs(Icons thumbs) {
        this.thumbs = thumbs;
    }
    /**
     * 文件或目录在PCS的临时唯一标识ID
     */
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    /**
     * 文件绝对路径
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 文件名，取路径的最后一段
     */
    public String getFilename() {
        // Splits the absolute path on "/" and returns the last piece, for example
        // "/apps/movie.torrent" gives "movie.torrent". String.split drops trailing empty pieces,
        // so "/apps/dir/" gives "dir". The stored filename field is not read, so setFilename does
        // not change this result, and a null path throws NullPointerException.
        String[] filenames = getPath().split("/");
        return filenames[filenames.length - 1];
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * 文件在服务器修改时间
     */
    public long getsFileModifyTime() {
        return sFileModifyTime;
    }

    public void setsFileModifyTime(long sFileModifyTime) {
        this.sFileModifyTime = sFileModifyTime;
    }

    /**
     * 文件在服务器创建时间
     */
    public long getsFileCreateTime() {
        return sFileCreateTime;
    }

    public void setsFileCreateTime(long sFileCreateTime) {
        this.sFileCreateTime = sFileCreateTime;
    }

    /**
     * 文件在客户端修改时间
     */
    public long getlFileModifyTime() {
        return lFileModifyTime;
    }

    public void setlFileModifyTime(long lFileModifyTime) {
        this.lFileModifyTime = lFileModifyTime;
    }

    /**
     * 文件在客户端创建时间
     */
    public long getlFileCreateTime() {
        return lFileCreateTime;
    }

    public void setlFileCreateTime(long lFileCreateTime) {
        this.lFileCreateTime = lFileCreateTime;
    }


    /**
     * 是否是目录 1 为目录 0 为文件
     */
    public int getIsDir() {
        return isDir;
    }

    public void setIsDir(int isDir) {
        this.isDir = isDir;
    }

    /**
     * 文件类型 1 视频 2 音乐 3 图片 4 文档 5 应用 6 其他 7 种子
     */
    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getDirEmpty() {
        return dirEmpty;
    }

    public void setDirEmpty(int dirEmpty) {
        this.dirEmpty = dirEmpty;
    }

    @Override
    public String toString() {
        // Prints the stored filename field, which can differ from the path-derived value that
        // getFilename returns.
        return "BaiduFileInfo{" +
                "fileId=" + fileId +
                ", path='" + path + '\'' +
                ", filename='" + filename + '\'' +
                ", sFileModifyTime=" + sFileModifyTime +
                ", sFileCreateTime=" + sFileCreateTime +
                ", lFileModifyTime=" + lFileModifyTime +
                ", lFileCreateTime=" + lFileCreateTime +
                ", isDir=" + isDir +
                ", category=" + category +
                ", size=" + size +
                ", md5='" + md5 + '\'' +
                ", dirEmpty=" + dirEmpty +
                ", thumbs=" + thumbs +
                '}';
    }


    /**
     * A non-static inner class, so each instance is tied to an enclosing BaiduFileInfo; its four
     * string fields take the icon and url1 to url3 keys by their field names.
     */
    public class Icons {
        private String icon;
        private String url1;
        private String url2;
        private String url3;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getUrl1() {
            return url1;
        }

        public void setUrl1(String url1) {
            this.url1 = url1;
        }

        public String getUrl2() {
            return url2;
        }

        public void setUrl2(String url2) {
            this.url2 = url2;
        }

        public String getUrl3() {
            return url3;
        }

        public void setUrl3(String url3) {
            this.url3 = url3;
        }

        @Override
        public String toString() {
            return "Icons{" +
                    "icon='" + icon + '\'' +
                    ", url1='" + url1 + '\'' +
                    ", url2='" + url2 + '\'' +
                    ", url3='" + url3 + '\'' +
                    '}';
        }
    }
}
