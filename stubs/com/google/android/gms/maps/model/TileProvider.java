// Stand-in for play-services-maps' TileProvider (implemented by android-maps-utils' heatmap tile
// provider): the served library only works through the Google Play services app, which is not on
// these machines.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
