package com.lenovo.smartpan.model.map;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of map items close to each other on screen, drawn as one marker at the position of its
 * first item. Callers recognise cluster markers by marker.getObject().getClass() == Cluster.class,
 * so this class is final.
 */
public final class Cluster {

    private final LatLng mCenter;
    private final List<ClusterItem> mItems = new ArrayList<>();
    private Marker mMarker;

    Cluster(LatLng center) {
        mCenter = center;
    }

    void addClusterItem(ClusterItem item) {
        mItems.add(item);
    }

    public LatLng getCenterLatLng() {
        return mCenter;
    }

    public int getClusterCount() {
        return mItems.size();
    }

    public List<ClusterItem> getClusterItems() {
        return mItems;
    }

    public Marker getMarker() {
        return mMarker;
    }

    void setMarker(Marker marker) {
        mMarker = marker;
    }
}
