/*
 * Stand-in for maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer (the
 * marker clustering library for Google Maps, which needs the Play services app). It draws each
 * cluster that shouldRenderAsCluster accepts as one marker titled with its size (in the cluster
 * manager's cluster marker collection), and every item of the others as its own marker (in the
 * marker collection): onBeforeClusterItemRendered on the new options, the marker, then
 * onClusterItemRendered. Markers still shown stay as they are; those no longer shown are removed.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Set<T>, Marker> clusterMarkersByItems = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final Map<Marker, Cluster<T>> markerClusters = new HashMap<>();

    /**
     * The context and map are ignored here; the library's renderer builds its cluster icons from
     * the context.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        markers = clusterManager.getMarkerCollection();
        clusterMarkers = clusterManager.getClusterMarkerCollection();
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two items already make a cluster here; the library's default asks for a larger minimum
        // size.
        return cluster.getSize() > 1;
    }

    /**
     * This runs at once, without animation or icons; the library's renderer updates markers in a
     * background task and animates them.
     */
    @Override
    public void render(List<Cluster<T>> clusters) {
        Map<T, Marker> shownItems = new HashMap<>();
        Map<Set<T>, Marker> shownClusters = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Set<T> key = new HashSet<>(cluster.getItems());
                Marker marker = clusterMarkersByItems.remove(key);
                if (marker == null)
                    marker = clusterMarkers.addMarker(new MarkerOptions()
                            .position(cluster.getPosition())
                            .title(String.valueOf(cluster.getSize())));
                markerClusters.put(marker, cluster);
                shownClusters.put(key, marker);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = itemMarkers.remove(item);
                    if (marker == null) {
                        MarkerOptions options = new MarkerOptions().position(item.getPosition());
                        onBeforeClusterItemRendered(item, options);
                        marker = markers.addMarker(options);
                        onClusterItemRendered(item, marker);
                        markerItems.put(marker, item);
                    }
                    shownItems.put(item, marker);
                }
            }
        }
        for (Marker marker : itemMarkers.values()) {
            markers.remove(marker);
            markerItems.remove(marker);
        }
        for (Marker marker : clusterMarkersByItems.values()) {
            clusterMarkers.remove(marker);
            markerClusters.remove(marker);
        }
        itemMarkers.clear();
        itemMarkers.putAll(shownItems);
        clusterMarkersByItems.clear();
        clusterMarkersByItems.putAll(shownClusters);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }
}
