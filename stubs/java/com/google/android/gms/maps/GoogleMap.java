// Stand-in for the Google Maps class com.google.android.gms.maps.GoogleMap (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks. It draws nothing;
// it keeps the markers, the camera position, the my-location flag and the listeners it is given,
// and tests read them through the getters below.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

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

    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * Adds a marker built from options and returns it.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet(),
                options.getIcon());
        markers.add(marker);
        return marker;
    }

    /**
     * Removes all markers. The camera, the my-location flag and the listeners stay.
     */
    public void clear() {
        markers.clear();
    }

    /**
     * Shows or hides the device location layer. Enabling it needs ACCESS_FINE_LOCATION or
     * ACCESS_COARSE_LOCATION granted, and throws SecurityException otherwise, as the real map does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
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

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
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

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The markers on the map, in the order they were added (a read-only view).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * The listener last set, or null; a test simulates a marker tap by calling it.
     */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    /**
     * The listener last set, or null; a test simulates an info window tap by calling it.
     */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }
}
