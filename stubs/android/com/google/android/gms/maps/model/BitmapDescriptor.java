// Stand-in for Google Play services' Maps BitmapDescriptor, which no registry serves: a marker icon.
// The stand-in map draws every marker alike, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
