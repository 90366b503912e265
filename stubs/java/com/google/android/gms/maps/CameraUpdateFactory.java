// Stand-in for the Google Maps class com.google.android.gms.maps.CameraUpdateFactory (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes CameraUpdate objects.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * A move that centres the camera on latLng at the given zoom level.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
