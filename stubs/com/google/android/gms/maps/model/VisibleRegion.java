// Stand-in for play-services-maps' VisibleRegion: the served library only works through the Google
// Play services app, which is not on these machines. Only the bounding box is kept (the corner
// points are never read).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
