package com.lenovo.smartpan.model.oneos.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One geotagged picture of the smartkit address index (an entry of the "list" array that
 * addr:list and addr:bounds answer). lat/lng are raw GPS degrees; cttime is the shooting time in
 * seconds; province, city and district name the place.
 */
public class SmartFile {

    @SerializedName("fid")
    private int fid;

    @SerializedName("path")
    private String path;

    @SerializedName("size")
    private long size;

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    @SerializedName("cttime")
    private long createTime;

    @SerializedName("province")
    private String province;

    @SerializedName("city")
    private String city;

    @SerializedName("district")
    private String district;

    public int getFid() {
        return fid;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /**
     * Seconds since the epoch.
     */
    public long getCreateTime() {
        return createTime;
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
