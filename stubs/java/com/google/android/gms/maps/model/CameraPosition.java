// Stand-in for the Google Maps class com.google.android.gms.maps.model.CameraPosition
// (play-services-maps), which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

/**
 * Where the camera of a GoogleMap points: its target and zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
