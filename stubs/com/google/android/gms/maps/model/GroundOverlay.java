// Stand-in for play-services-maps' GroundOverlay (used by android-maps-utils' KML layer): the served
// library only works through the Google Play services app, which is not on these machines. It sits
// in the map's overlay list until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {

    private final Collection<GroundOverlay> onMap;
    private boolean visible;

    /** Made by GoogleMap.addGroundOverlay; onMap is the map's list that remove() takes it out of. */
    public GroundOverlay(Collection<GroundOverlay> onMap, GroundOverlayOptions options) {
        this.onMap = onMap;
        this.visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onMap.remove(this);
    }
}
