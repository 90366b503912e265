// Stand-in for the Google Maps class com.google.android.gms.maps.model.MarkerOptions
// (play-services-maps), which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker builds a marker from. Each setter returns this options object.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Shown in the info window, which the stand-in does not draw. */
    public MarkerOptions snippet(String snippet) {
        return this;
    }

    /** The stand-in draws no marker, so the icon is not kept. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
