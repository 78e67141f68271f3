package com.lenovo.smartpan.model.oneos.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A file or folder on the device, as the device lists it. The field names are the JSON keys the
 * device sends, so Gson fills them directly; icon, fmtSize, fmtTime and section are set by the
 * client after decoding. Two files are equal when their paths are equal, so a copy that came back
 * through an Intent or a new listing still matches the one in a selection list.
 */
public class OneOSFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    /** Parent directory as the device sends it (key "dir"). */
    @SerializedName("dir")
    private String srcDir;
    private String path;
    /** "dir", "pic", "video", "audio", "doc", "txt", ... */
    private String type;
    private int uid;
    private int gid;
    private long size;
    /** Modification time in seconds. */
    private long time;
    /** Creation (or shot) time in seconds. */
    private long cttime;
    private long udtime;
    private String md5;
    @SerializedName("access_at")
    private long accessAt;
    @SerializedName("has_exif")
    private int hasExif;
    /** 1 when the file is starred. */
    private int star;
    private String perm;
    private int fid;

    /** Client-side: drawable id of the type icon. */
    private int icon;
    /** Client-side: formatted size, empty for folders. */
    private String fmtSize;
    /** Client-side: formatted time. */
    private String fmtTime;
    /** Client-side: index of the group (day, month...) the file is shown under. */
    private int section;

    public OneOSFile() {
    }

    public boolean isDirectory() {
        return "dir".equalsIgnoreCase(type);
    }

    public boolean isPicture() {
        if (type != null) {
            return "pic".equalsIgnoreCase(type);
        }
        return hasExtension(name, ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp", ".heic");
    }

    public boolean isVideo() {
        if (type != null) {
            return "video".equalsIgnoreCase(type);
        }
        return hasExtension(name, ".mp4", ".mkv", ".avi", ".mov", ".rmvb", ".rm", ".flv", ".wmv",
                ".3gp", ".m4v", ".ts", ".mpg", ".mpeg");
    }

    public boolean isGif() {
        return hasExtension(name, ".gif");
    }

    private static boolean hasExtension(String fileName, String... extensions) {
        if (fileName == null) {
            return false;
        }
        String lower = fileName.toLowerCase();
        for (String ext : extensions) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSrcDir(String srcDir) {
        this.srcDir = srcDir;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getCttime() {
        return cttime;
    }

    public void setCttime(long cttime) {
        this.cttime = cttime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getFmtSize() {
        return fmtSize;
    }

    public void setFmtSize(String fmtSize) {
        this.fmtSize = fmtSize;
    }

    public String getFmtTime() {
        return fmtTime;
    }

    public void setFmtTime(String fmtTime) {
        this.fmtTime = fmtTime;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OneOSFile)) {
            return false;
        }
        OneOSFile other = (OneOSFile) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return "OneOSFile{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", type='" + type + '\'' +
                ", size=" + size +
                ", time=" + time +
                ", cttime=" + cttime +
                ", md5='" + md5 + '\'' +
                ", star=" + star +
                ", fid=" + fid +
                '}';
    }
}
