// Stand-in for the Google Maps class com.google.android.gms.maps.CameraUpdate (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: the target to centre on and the zoom level.
 * GoogleMap.moveCamera and animateCamera apply it.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
