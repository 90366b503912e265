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

import java.util.ArrayList;
import java.util.List;

/**
 * A view showing a map. The host forwards its lifecycle calls to it. As with the real view, the map
 * exists from onCreate until onDestroy; getMapAsync called outside that span waits for the next
 * onCreate.
 */
public class MapView extends FrameLayout {

    private final GoogleMap googleMap;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private boolean created;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        googleMap = new GoogleMap();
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
     * Starts the map and answers the getMapAsync calls that were waiting.
     */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : pendingCallbacks) {
            deliver(callback);
        }
        pendingCallbacks.clear();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Ends the map; later getMapAsync calls wait for another onCreate.
     */
    public void onDestroy() {
        created = false;
    }

    /**
     * The real view saves its camera here; this one draws nothing and keeps nothing.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * The real view frees its tile caches here; this one has none.
     */
    public void onLowMemory() {
    }

    /**
     * The one map of this view, for tests to read markers, camera and listeners.
     */
    public GoogleMap getGoogleMap() {
        return googleMap;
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
