// Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptorFactory
// (play-services-maps), which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes marker icons.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor();
    }
}
