// Stand-in for play-services-maps' CameraUpdate: the served library only works through the Google
// Play services app, which is not on these machines. An update is a computation of the new camera
// from the current one and the map's size, done when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
