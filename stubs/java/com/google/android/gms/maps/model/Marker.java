// Stand-in for the Google Maps class com.google.android.gms.maps.model.Marker (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap, returned by addMarker. It keeps the position and title it was added
 * with. Each addMarker call returns a new Marker, and the listeners get that same object, so it
 * works as a map key by identity.
 */
public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
