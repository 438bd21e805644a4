// Stand-in for play-services-maps' Tile (made by android-maps-utils' heatmap tile provider): the
// served library only works through the Google Play services app, which is not on these machines.
package com.google.android.gms.maps.model;

public final class Tile {

    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
