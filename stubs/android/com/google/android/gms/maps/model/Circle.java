/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Circle (the maps library needs the
 * Play services app): a circle keeps the options it was added with and its changes; the
 * GoogleMap that added it draws it.
 */
package com.google.android.gms.maps.model;

public abstract class Circle {

    protected LatLng center;
    /** In metres. */
    protected double radius;
    protected final float strokeWidth;
    protected final int fillColor;
    protected boolean visible = true;

    protected Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
    }

    /** Draws the circle again on its map after a change. */
    protected abstract void changed();

    public void setCenter(LatLng center) {
        this.center = center;
        changed();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }
}
