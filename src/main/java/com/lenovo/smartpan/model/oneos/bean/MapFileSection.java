package com.lenovo.smartpan.model.oneos.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.ArrayList;

/**
 * A row of the map file grid: either a date header naming the place of its files (mFileList
 * holds the files under it, mSelectedFileList the selected ones) or one file.
 */
public class MapFileSection extends SectionEntity<OneOSFile> {

    public ArrayList<OneOSFile> mFileList = new ArrayList<>();

    public ArrayList<OneOSFile> mSelectedFileList = new ArrayList<>();

    private String province;

    private String city;

    private String district;

    /**
     * Header row.
     */
    public MapFileSection(String header, String province, String city, String district) {
        super(true, header);
        this.province = province;
        this.city = city;
        this.district = district;
    }

    /**
     * File row.
     */
    public MapFileSection(OneOSFile file) {
        super(file);
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
