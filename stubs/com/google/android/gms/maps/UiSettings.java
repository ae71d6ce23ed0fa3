// Stand-in for Google Maps' UiSettings, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps;

/**
 * The map's built-in controls and gestures. There is no map view to draw them, so the settings
 * change nothing.
 */
public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
