// Stand-in for the Google Maps class com.google.android.gms.maps.GoogleMap (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks. It draws nothing;
// it keeps the markers, the camera position and the info-window listener it is given, and tests
// read them through the getters below.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of one MapView or MapFragment, handed to OnMapReadyCallback.onMapReady.
 */
public final class GoogleMap {

    /**
     * Called when a marker is tapped. Returning false keeps the map's default handling.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /**
     * Called when the info window of a marker is tapped.
     */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap() {
    }

    /**
     * Adds a marker built from options and returns it.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    /**
     * Removes all markers. The camera and the listener stay.
     */
    public void clear() {
        markers.clear();
    }

    /**
     * The device location layer: nothing is drawn, so there is nothing to show.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * Puts the camera at the update's target and zoom at once.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
    }

    /**
     * Moves the camera to the update's target and zoom. Nothing is drawn, so the animation ends at
     * once and the camera is left where it would end.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
    }

    /**
     * Nothing is drawn, so no marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /**
     * The camera position last given by moveCamera or animateCamera, or null if none was given.
     */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * The markers on the map, in the order they were added (a read-only view).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The listener last set, or null; a test simulates an info window tap by calling it.
     */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }
}
