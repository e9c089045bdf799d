/* Remplaçant (stand-in) du SDK Google Maps : voir SupportMapFragment. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Works before any map exists in this stub, unlike the Maps SDK, where the factory must be
 * initialized first.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng cible) {
        return new CameraUpdate(cible, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
