// Stand-in for Google Play services' Maps OnMapReadyCallback, which no registry serves: what
// MapView.getMapAsync calls back with the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
