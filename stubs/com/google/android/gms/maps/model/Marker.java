// Stand-in for play-services-maps' Marker: the served library only works through the Google Play
// services app, which is not on these machines. A marker keeps what its options set; removing it
// and its info window go through the map that made it (GoogleMap.addMarker).
package com.google.android.gms.maps.model;

public final class Marker {

    /** What a marker needs from the map it sits on; implemented by GoogleMap. */
    public interface Owner {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float rotation;
    private float zIndex;
    private boolean visible;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.position == null) throw new IllegalArgumentException("a marker needs a position");
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.rotation = options.rotation;
        // Unlike the real Marker, this keeps none of the options' alpha, anchors, draggable or
        // flat, and zIndex always starts at 0.
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Stand-in only (the real Marker hides its icon): what MarkerOptions.icon or setIcon gave. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) hideInfoWindow();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        owner.remove(this);
    }

    /** Asks the map's InfoWindowAdapter for the window (see GoogleMap.getShownInfoWindow). */
    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }
}
