/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (the maps library needs
 * the Play services app): told when SupportMapFragment's map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
