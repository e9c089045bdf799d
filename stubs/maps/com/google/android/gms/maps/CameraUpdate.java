/* Remplaçant (stand-in) du SDK Google Maps : voir SupportMapFragment. Un déplacement de la caméra. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng cible;
    final Float zoom;

    CameraUpdate(LatLng pCible, Float pZoom) {
        cible = pCible;
        zoom = pZoom;
    }
}
