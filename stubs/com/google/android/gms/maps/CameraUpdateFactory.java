// Stand-in for Google Maps' CameraUpdateFactory, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("CameraPosition must not be null");
        }
        return new CameraUpdate((current, map) -> cameraPosition);
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the map, less padding
     * pixels on each side, in the Web Mercator projection. Tilt and bearing become 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, map) -> {
            // Before layout, the map's size falls back to the screen's, so this works in this
            // stub, whereas the real method throws IllegalStateException while the map has no size
            // yet.
            int width = map.getWidth() - 2 * padding;
            int height = map.getHeight() - 2 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
                        + "the map is too small for the padding.");
            }
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double lngFraction = lngSpan / 360.0;
            double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double tile = 256.0 * map.getDensity();
            double zoomX = lngFraction == 0 ? Double.MAX_VALUE : log2(width / tile / lngFraction);
            double zoomY = latFraction == 0 ? Double.MAX_VALUE : log2(height / tile / latFraction);
            float zoom = (float) Math.min(zoomX, zoomY);
            return new CameraPosition(bounds.getCenter(), zoom, 0.0f, 0.0f);
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
