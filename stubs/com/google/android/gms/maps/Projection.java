// Stand-in for play-services-maps' Projection: the served library only works through the Google
// Play services app, which is not on these machines. Like the real one it is a snapshot of the
// camera and map size taken when GoogleMap.getProjection was called.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        double world = WebMercator.worldPixels(camera.zoom, density);
        double halfX = widthPx / world / 2;
        double halfY = heightPx / world / 2;
        double centreX = WebMercator.x(camera.target.longitude);
        double centreY = WebMercator.y(camera.target.latitude);
        double north = WebMercator.latitude(Math.max(0, centreY - halfY));
        double south = WebMercator.latitude(Math.min(1, centreY + halfY));
        double west;
        double east;
        if (halfX >= 0.5) {
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = WebMercator.longitude(centreX - halfX);
            east = WebMercator.longitude(centreX + halfX);
        }
        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
