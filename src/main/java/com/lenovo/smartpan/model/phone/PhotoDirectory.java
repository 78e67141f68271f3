package com.lenovo.smartpan.model.phone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One phone folder holding media (or documents), as the album and backup-folder lists show it: its
 * name, a cover (the path of its newest file, so the folder is the cover's parent), its files
 * newest first and the date sections of those files. mediaType: 1 picture, 2 video, 3 audio,
 * 4 document.
 */
public class PhotoDirectory {

    private String id;
    private String coverPath;
    private String name;
    private long dateAdded;
    private int mediaType;
    private boolean isBackup = false;
    private final List<LocalFile> photos = new ArrayList<>();

    public PhotoDirectory() {
    }

    public PhotoDirectory(String id, String name, int mediaType) {
        this.id = id;
        this.name = name;
        this.mediaType = mediaType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Path of the folder's cover file; the folder itself is its parent.
     */
    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean backup) {
        isBackup = backup;
    }

    public List<LocalFile> getPhotos() {
        return photos;
    }

    /**
     * Adds a file; the first one (or a newer one) becomes the cover.
     */
    public void addPhoto(LocalFile file) {
        photos.add(file);
        if (coverPath == null || file.lastModified() > dateAdded) {
            coverPath = file.getFile().getAbsolutePath();
            dateAdded = file.lastModified();
        }
    }

    /**
     * Sorts the files newest first and makes the newest the cover.
     */
    public void sortPhotos() {
        LocalSortTask.sortByDate(photos);
        if (!photos.isEmpty()) {
            coverPath = photos.get(0).getFile().getAbsolutePath();
            dateAdded = photos.get(0).lastModified();
        }
    }

    /**
     * Date titles of the files, one per distinct day, in the order of getPhotos().
     */
    public List<String> getSectionList() {
        return LocalSortTask.genSections(photos);
    }

    /**
     * The folder, i.e. the cover's parent.
     */
    public String getDirPath() {
        return coverPath == null ? null : new File(coverPath).getParent();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhotoDirectory)) {
            return false;
        }
        PhotoDirectory other = (PhotoDirectory) o;
        return id != null ? id.equals(other.id) : other.id == null && name != null && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "PhotoDirectory{" +
                "name='" + name + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", mediaType=" + mediaType +
                ", count=" + photos.size() +
                '}';
    }
}
