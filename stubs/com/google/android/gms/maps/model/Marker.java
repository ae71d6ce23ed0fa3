// Stand-in for Google Maps' Marker, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on a map, made by GoogleMap.addMarker from its options. remove() takes it off the map it
 * was added to.
 */
public final class Marker {
    private final MarkerOptions options;
    private final Collection<Marker> map;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position cannot be null");
        }
        this.options = options;
        this.map = map;
    }

    /**
     * These stay as the options gave them; the Maps SDK's Marker also has setters.
     */
    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public void remove() {
        map.remove(this);
    }
}
