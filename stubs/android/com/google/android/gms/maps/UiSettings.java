/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the maps library needs the
 * Play services app): keeps which of the map's own controls are switched on. The stand-in's map
 * draws no toolbar, my-location button or zoom controls, so the flags are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
