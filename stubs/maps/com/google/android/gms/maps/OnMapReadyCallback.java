/* Remplaçant (stand-in) du SDK Google Maps : voir SupportMapFragment. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
