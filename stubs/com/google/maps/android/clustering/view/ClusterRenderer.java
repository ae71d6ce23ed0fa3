// Stand-in for android-maps-utils' ClusterRenderer, because android-maps-utils needs the Maps SDK, which needs Google Play services and is not served.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

/** Draws a ClusterManager's clusters on its map. */
public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void onAdd();

    void onRemove();
}
