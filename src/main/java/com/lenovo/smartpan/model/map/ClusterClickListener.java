package com.lenovo.smartpan.model.map;

import com.amap.api.maps.model.Marker;

import java.util.List;

/**
 * Told when a cluster marker of a ClusterOverlay is tapped.
 */
public interface ClusterClickListener {

    /**
     * @param marker the tapped marker; its getObject() is the Cluster
     * @param items  every item of the tapped cluster
     */
    void onClick(Marker marker, List<ClusterItem> items);
}
