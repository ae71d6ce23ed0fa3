// Stand-in for Google Maps' BitmapDescriptor, because the Maps SDK needs Google Play services and is not served.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Says which image a marker is drawn with: a resource, a bitmap, or the default pin in a hue.
 * The getters are for whoever draws or checks the markers.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The drawable resource id, or 0 when the image is not a resource. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap, or null when the image is not a bitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue of the default pin, or NaN when the image is not the default pin. */
    public float getHue() {
        return hue;
    }
}
