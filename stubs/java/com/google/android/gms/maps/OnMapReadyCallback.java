// Stand-in for the Google Maps class com.google.android.gms.maps.OnMapReadyCallback (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps;

/**
 * Receives the map once MapView.getMapAsync or MapFragment.getMapAsync has it ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
