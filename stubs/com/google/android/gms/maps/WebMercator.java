// Part of the play-services-maps stand-in (the served library only works through the Google Play
// services app, which is not on these machines): the Web-Mercator arithmetic behind the camera and
// the projection. The world is 256 dp wide at zoom 0 and doubles with each zoom level; x and y are
// fractions of the world, x from the 180th meridian eastwards, y from the north edge southwards.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class WebMercator {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private WebMercator() {
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** The world's width in pixels at this zoom. */
    static double worldPixels(double zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    static LatLng point(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }
}
