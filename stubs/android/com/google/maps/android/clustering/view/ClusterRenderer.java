/*
 * Stand-in for maps-utils' com.google.maps.android.clustering.view.ClusterRenderer (the marker
 * clustering library for Google Maps, which needs the Play services app): puts ClusterManager's
 * clusters on the map as markers and tells which item or cluster a marker stands for.
 */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.List;

public interface ClusterRenderer<T extends ClusterItem> {

    /** Shows these clusters, and no longer the ones shown before that are not among them. */
    void render(List<Cluster<T>> clusters);

    /** The item whose marker this is, or null. */
    T getClusterItem(Marker marker);

    /** The cluster whose marker this is, or null. */
    Cluster<T> getCluster(Marker marker);
}
