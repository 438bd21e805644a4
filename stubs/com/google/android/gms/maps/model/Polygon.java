// Stand-in for play-services-maps' Polygon (used by android-maps-utils' data layers): the served
// library only works through the Google Play services app, which is not on these machines. It sits
// in the map's polygon list until removed.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polygon {

    private final Collection<Polygon> onMap;
    private float zIndex;
    private boolean visible;
    private boolean clickable;

    /** Made by GoogleMap.addPolygon; onMap is the map's list that remove() takes it out of. */
    public Polygon(Collection<Polygon> onMap, PolygonOptions options) {
        this.onMap = onMap;
        this.zIndex = options.zIndex;
        // Unlike the real Polygon, points, holes and colours are not kept.
        this.visible = options.visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        onMap.remove(this);
    }
}
