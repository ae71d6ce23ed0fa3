// Stand-in for Google Maps' OnMapReadyCallback, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
