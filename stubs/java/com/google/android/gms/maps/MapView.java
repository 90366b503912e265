// Stand-in for the Google Maps class com.google.android.gms.maps.MapView (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks. It is an empty
// FrameLayout holding one GoogleMap, which getMapAsync hands out.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A view showing a map. The host forwards its lifecycle calls (onCreate, onResume, onPause,
 * onDestroy, onSaveInstanceState, onLowMemory) to it. As with the real view, the map exists from
 * onCreate until onDestroy; getMapAsync called outside that span waits for the next onCreate.
 */
public class MapView extends FrameLayout {

    private static final String STATE_KEY = "com.google.android.gms.maps.MapView.camera";

    private final GoogleMap googleMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final List<String> lifecycleCalls = new ArrayList<String>();
    private boolean created;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        googleMap = new GoogleMap(context);
    }

    /**
     * Hands the map to callback.onMapReady, posted on the main looper as the real map answers
     * asynchronously. Before onCreate (or after onDestroy) the callback waits for onCreate.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            deliver(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * Starts the map, restoring the camera position saved by onSaveInstanceState, and answers the
     * getMapAsync calls that were waiting.
     */
    public void onCreate(Bundle savedInstanceState) {
        lifecycleCalls.add("onCreate");
        created = true;
        if (savedInstanceState != null) {
            Bundle camera = savedInstanceState.getBundle(STATE_KEY);
            if (camera != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(camera.getDouble("latitude"), camera.getDouble("longitude")),
                        camera.getFloat("zoom")));
            }
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    public void onResume() {
        lifecycleCalls.add("onResume");
    }

    public void onPause() {
        lifecycleCalls.add("onPause");
    }

    /**
     * Ends the map; later getMapAsync calls wait for another onCreate.
     */
    public void onDestroy() {
        lifecycleCalls.add("onDestroy");
        created = false;
    }

    /**
     * Saves the camera position into outState, for onCreate to restore.
     */
    public void onSaveInstanceState(Bundle outState) {
        lifecycleCalls.add("onSaveInstanceState");
        CameraPosition position = googleMap.getCameraPosition();
        if (position != null) {
            Bundle camera = new Bundle();
            camera.putDouble("latitude", position.target.latitude);
            camera.putDouble("longitude", position.target.longitude);
            camera.putFloat("zoom", position.zoom);
            outState.putBundle(STATE_KEY, camera);
        }
    }

    /**
     * The real view frees its tile caches here; this one has none and only records the call.
     */
    public void onLowMemory() {
        lifecycleCalls.add("onLowMemory");
    }

    /**
     * The one map of this view, for tests to read markers, camera and listeners.
     */
    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * The names of the lifecycle calls forwarded to this view, in order (a read-only view).
     */
    public List<String> getLifecycleCalls() {
        return Collections.unmodifiableList(lifecycleCalls);
    }

    private void deliver(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }
}
