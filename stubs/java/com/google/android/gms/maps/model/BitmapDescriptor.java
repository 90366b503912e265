// Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps), which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker icon, made by BitmapDescriptorFactory. It keeps the bitmap it was made from.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The bitmap this icon was made from, for tests to tell icons apart.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
