/*
 * Stand-in for maps-utils' com.google.maps.android.clustering.ClusterItem (the marker clustering
 * library for Google Maps, which needs the Play services app): an item that ClusterManager places
 * on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();
}
