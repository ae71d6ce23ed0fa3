// Stand-in for android-maps-utils' ClusterItem, because android-maps-utils needs the Maps SDK, which needs Google Play services and is not served.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** One point that a ClusterManager can group with its neighbours. */
public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
