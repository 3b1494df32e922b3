/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the maps library needs the
 * Play services app): a change of the camera that GoogleMap applies; what it does not name stays.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** Null keeps the camera's target. */
    private final LatLng target;
    /** NaN keeps the camera's zoom. */
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition camera) {
        return new CameraPosition(target != null ? target : camera.target, Float.isNaN(zoom) ? camera.zoom : zoom);
    }
}
