/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng (the maps library needs the
 * Play services app): a point on the earth in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
