// Stand-in for Google Maps' BitmapDescriptor, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps.model;

/** Says which image a marker is drawn with; nothing is drawn here, so it keeps nothing. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
