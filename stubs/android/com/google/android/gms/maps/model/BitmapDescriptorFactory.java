// Stand-in for Google Play services' Maps BitmapDescriptorFactory, which no registry serves: makes the
// default (coloured) marker icon; only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
