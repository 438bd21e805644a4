// Stand-in for play-services-maps' OnMapReadyCallback: the served library only works through the
// Google Play services app, which is not on these machines.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
