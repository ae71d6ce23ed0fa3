// Stand-in for Google Maps' Circle, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A circle on a map, made by GoogleMap.addCircle from its options. remove() takes it off the map it
 * was added to.
 */
public final class Circle {
    private final String id;
    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private final Collection<Circle> map;

    public Circle(String id, CircleOptions options, Collection<Circle> map) {
        this.id = id;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void remove() {
        map.remove(this);
    }
}
