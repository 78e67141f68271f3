/*
 * Holds a map point built from AMap LatLng values: the position, a second LatLng and a path
 * string, returned unchanged through the three ClusterItem getters for the clustering code.
 */
package com.lenovo.smartpan.model.map;

import com.amap.api.maps.model.LatLng;

public class RegionItem implements ClusterItem{

    private LatLng mLatLng;

    private LatLng mResLatLng;

    private String mPath;

    public RegionItem(LatLng latLng, LatLng resLatLng, String path) {
        mLatLng = latLng;
        mPath = path;
        mResLatLng = resLatLng;
    }

    @Override
    public LatLng getPosition() {
        return mLatLng;
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public LatLng getResLatLng() {
        return mResLatLng;
    }
}
