/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (the maps library needs the
 * Play services app): a marker keeps the options it was added with. The GoogleMap that added it
 * draws it as a view in the map's view (whose tag is the marker and whose content description is
 * the title), and shows, hides and removes it; a click on that view is a tap on the marker.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public abstract class Marker {

    protected final LatLng position;
    protected final String title;
    protected final String snippet;
    protected final float anchorU;
    protected final float anchorV;
    protected final float zIndex;
    private final BitmapDescriptor icon;

    protected Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        icon = options.icon;
    }

    /** The icon's bitmap, or null when the marker has no icon. */
    protected final Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    public abstract boolean isInfoWindowShown();

    public abstract void remove();
}
