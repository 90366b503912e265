// Stand-in for the Google Maps class com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps), which draws only through the Google Play services app that Robolectric lacks.
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
}
