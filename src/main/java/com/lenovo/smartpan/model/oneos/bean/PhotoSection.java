package com.lenovo.smartpan.model.oneos.bean;

/**
 * A header of the sticky photo grid: the date label of the section and where its photos were
 * taken.
 */
public class PhotoSection {
    private String time;
    private String province;
    private String city;
    private String district;

    public PhotoSection(String time, String province, String city, String district) {
        this.time = time;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public String getTime() {
        return time;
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
