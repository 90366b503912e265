// Stand-in for the Google Maps class com.google.android.gms.maps.model.Marker (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap, returned by addMarker. It keeps the position, title, snippet and icon
 * it was added with. Each addMarker call returns a new Marker, and the listeners get that same
 * object, so it works as a map key by identity.
 */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(LatLng position, String title, String snippet, BitmapDescriptor icon) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * The icon the marker was added with, or null for the default pin.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
