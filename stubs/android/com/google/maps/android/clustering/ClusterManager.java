/*
 * Stand-in for maps-utils' com.google.maps.android.clustering.ClusterManager (the marker
 * clustering library for Google Maps, which needs the Play services app). It keeps its items;
 * cluster() groups those that fall into one grid cell of 100 dp at the camera's zoom and hands the
 * groups to its renderer, which draws each through the renderer's hooks as an item marker or, when
 * the renderer says so, as one cluster marker. It clusters again on each camera change, as the
 * map's camera change listener. As the map's marker click listener it passes a tap on one of its
 * markers to the item or cluster click listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {

        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {

        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {

        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {

        void onClusterItemInfoWindowClick(T item);
    }

    /** The side of a grid cell in dp at the camera's zoom (the world is 256 dp wide at zoom 0). */
    private static final double CELL_DP = 100;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    /*
     * Kept for the info window click listener of the map, which the app sets to its own listener,
     * so these two are not called.
     */
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> view) {
        renderer = view;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** The markers of single items. */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    /** Takes effect with the next cluster(). */
    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        double world = 256 * Math.pow(2, map.getCameraPosition().zoom);
        Map<String, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            String cell = (long) Math.floor(mercatorX(position.longitude) * world / CELL_DP)
                    + "," + (long) Math.floor(mercatorY(position.latitude) * world / CELL_DP);
            List<T> inCell = cells.get(cell);
            if (inCell == null) {
                inCell = new ArrayList<>();
                cells.put(cell, inCell);
            }
            inCell.add(item);
        }
        List<Cluster<T>> clusters = new ArrayList<>();
        for (List<T> inCell : cells.values())
            clusters.add(new ItemCluster<>(inCell));
        renderer.render(clusters);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null)
            return itemClickListener != null && itemClickListener.onClusterItemClick(item);
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null)
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        return false;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.min(Math.max(Math.sin(Math.toRadians(latitude)), -0.9999), 0.9999);
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static final class ItemCluster<T extends ClusterItem> implements Cluster<T> {

        private final List<T> items;

        ItemCluster(List<T> items) {
            this.items = items;
        }

        /** The mean of the items' positions. */
        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
