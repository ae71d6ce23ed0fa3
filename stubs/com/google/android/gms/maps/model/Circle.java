// Stand-in for Google Maps' Circle, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A circle on a map, made by GoogleMap.addCircle from its options. remove() takes it off the map it
 * was added to.
 */
public final class Circle {
    private final CircleOptions options;
    private final Collection<Circle> map;

    public Circle(CircleOptions options, Collection<Circle> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    /**
     * Only leaves the given collection; no drawn map is touched.
     */
    public void remove() {
        map.remove(this);
    }
}
