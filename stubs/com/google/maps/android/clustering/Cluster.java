// Stand-in for android-maps-utils' Cluster, because android-maps-utils needs the Maps SDK, which needs Google Play services and is not served.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** A group of items drawn together at one position. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
