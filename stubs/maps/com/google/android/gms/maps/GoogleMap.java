/*
 * Remplaçant (stand-in) du SDK Google Maps : voir SupportMapFragment. Rien n'est dessiné ; la carte
 * garde ses marqueurs, le centre et le zoom de sa caméra pour qu'on puisse les relire.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> marqueurs = new ArrayList<>();
    private LatLng cible;
    private float zoom;

    public void addMarker(MarkerOptions options) {
        marqueurs.add(options);
    }

    public void moveCamera(CameraUpdate deplacement) {
        if (deplacement.cible != null) {
            cible = deplacement.cible;
        }
        if (deplacement.zoom != null) {
            zoom = deplacement.zoom;
        }
    }

    public List<MarkerOptions> getMarqueurs() {
        return marqueurs;
    }

    public LatLng getCible() {
        return cible;
    }

    public float getZoom() {
        return zoom;
    }
}
