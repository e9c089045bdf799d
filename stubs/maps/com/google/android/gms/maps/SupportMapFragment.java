/*
 * Remplaçant (stand-in) du SDK Google Maps, qui demande les services Google Play et dessine la carte :
 * ni l'un ni l'autre ne tournent ici. Ce fragment montre une vue vide et remet sa GoogleMap, qui garde
 * marqueurs et caméra sans rien dessiner, aux demandeurs dès que sa vue est créée.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap carte = new GoogleMap();
    private final List<OnMapReadyCallback> enAttente = new ArrayList<>();
    private boolean prete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prete = true;
        for (OnMapReadyCallback rappel : enAttente) {
            rappel.onMapReady(carte);
        }
        enAttente.clear();
    }

    public void getMapAsync(OnMapReadyCallback rappel) {
        if (prete) {
            rappel.onMapReady(carte);
        } else {
            enAttente.add(rappel);
        }
    }
}
