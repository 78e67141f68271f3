package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.ArrayList;

/**
 * A row of the sectioned photo grid: a date header, which also keeps the files of its section and
 * those of them that are selected (for select-all per section), or one photo.
 */
public class GridPhotoSection extends SectionEntity<OneOSFile> {
    public ArrayList<OneOSFile> mFileList = new ArrayList<>();
    public ArrayList<OneOSFile> mSelectedFileList = new ArrayList<>();

    public GridPhotoSection(String header) {
        super(true, header);
    }

    public GridPhotoSection(OneOSFile file) {
        super(file);
    }
}
