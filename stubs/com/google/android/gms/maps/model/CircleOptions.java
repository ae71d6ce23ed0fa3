// Stand-in for Google Maps' CircleOptions, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres on the earth's surface. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Nothing is drawn, so the look of a circle is not kept. */
    public CircleOptions strokeWidth(float width) {
        return this;
    }

    /**
     * Colours are dropped, where Maps keeps them for getStrokeColor and getFillColor.
     */
    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
