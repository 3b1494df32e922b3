/*
 * Stand-in for maps-utils' com.google.maps.android.clustering.Cluster (the marker clustering
 * library for Google Maps, which needs the Play services app): the items that ClusterManager
 * found close together at the camera's zoom, and their middle.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
