// Stand-in for play-services-maps' CameraUpdateFactory: the served library only works through the
// Google Play services app, which is not on these machines. Zoom levels are clamped to [2, 21] and
// bounds are fitted with Web-Mercator arithmetic, as the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) ->
                new CameraPosition(latLng, WebMercator.clampZoom(zoom), current.tilt, current.bearing));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into the map's size less
     * padding px on every side. A single-point bounds gives the maximum zoom.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            double west = WebMercator.x(bounds.southwest.longitude);
            double spanX = WebMercator.x(bounds.northeast.longitude) - west;
            if (spanX < 0) spanX += 1; // crosses the 180th meridian
            double north = WebMercator.y(bounds.northeast.latitude);
            double south = WebMercator.y(bounds.southwest.latitude);
            double spanY = south - north;
            double room = WebMercator.worldPixels(0, density);
            double zoomX = log2(Math.max(1, width - 2 * padding) / (room * spanX));
            double zoomY = log2(Math.max(1, height - 2 * padding) / (room * spanY));
            LatLng centre = WebMercator.point(west + spanX / 2, (north + south) / 2);
            return new CameraPosition(centre, WebMercator.clampZoom(Math.min(zoomX, zoomY)), 0, 0);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
