// Stand-in for the Google Maps class com.google.android.gms.maps.MapFragment (play-services-maps),
// which draws only through the Google Play services app that Robolectric lacks. It is a framework
// android.app.Fragment (declared in layouts with <fragment android:name=...>) that shows an empty
// view and holds one GoogleMap, which getMapAsync hands out.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment showing a map.
 */
public class MapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap googleMap = new GoogleMap();

    public MapFragment() {
    }

    /**
     * The map area: an empty view, as nothing is drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Hands the map to callback.onMapReady, posted on the main looper as the real map answers
     * asynchronously.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    /**
     * The one map of this fragment, for tests to read markers, camera and listeners.
     */
    public GoogleMap getGoogleMap() {
        return googleMap;
    }
}
