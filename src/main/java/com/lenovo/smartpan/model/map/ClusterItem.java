package com.lenovo.smartpan.model.map;

import com.amap.api.maps.model.LatLng;

/**
 * One point shown on the photo map.
 */
public interface ClusterItem {

    /**
     * Position on the map (converted to the map's coordinates), used for clustering and drawing.
     */
    LatLng getPosition();

    /**
     * Thumbnail URL of the photo at this point.
     */
    String getPath();

    /**
     * The raw GPS position the device reported, used to ask the device for the files of an area.
     */
    LatLng getResLatLng();
}
