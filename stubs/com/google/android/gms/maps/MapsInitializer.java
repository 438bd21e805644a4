// Stand-in for play-services-maps' MapsInitializer: the served library only works through the
// Google Play services app, which is not on these machines. Nothing needs initialising here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns 0, Google Play services' ConnectionResult.SUCCESS. */
    public static int initialize(Context context) {
        return 0;
    }
}
