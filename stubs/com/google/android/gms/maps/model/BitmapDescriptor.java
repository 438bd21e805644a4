// Stand-in for play-services-maps' BitmapDescriptor: the served library only works through the
// Google Play services app, which is not on these machines. It holds what it was made from: a
// bitmap, or the hue of a default marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Stand-in only: the bitmap given to BitmapDescriptorFactory.fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in only: the hue given to BitmapDescriptorFactory.defaultMarker, or NaN. */
    public float getHue() {
        return hue;
    }
}
