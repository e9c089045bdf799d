package fr.ixbetro.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Lance l'application de navigation choisie par le livreur (préférence pNavigateur) vers un point.
 */
public class NavigationApps {

    /**
     * Applications de navigation proposées : leurs noms sont les valeurs de pNavigateur.
     */
    public enum Apps {
        GOOGLE("com.google.android.apps.maps"),
        WAZE("com.waze");

        final String paquet;

        Apps(String pPaquet) {
            paquet = pPaquet;
        }
    }

    public static class LatLng {
        final double lat;
        final double lon;

        public LatLng(double pLat, double pLon) {
            lat = pLat;
            lon = pLon;
        }
    }

    private final Context mContext;
    private Apps mApp = Apps.GOOGLE;
    private LatLng mDestination;

    public NavigationApps(Context pContext) {
        mContext = pContext;
    }

    public void setDestination(Apps pApp, LatLng pDestination) {
        mApp = pApp;
        mDestination = pDestination;
    }

    /**
     * Avec pNavigation, guidage pas à pas vers la destination ; sinon le point est seulement montré.
     */
    public void guideMe(boolean pNavigation) {
        String position = mDestination.lat + "," + mDestination.lon;
        String uri;
        if (!pNavigation) {
            uri = "geo:" + position;
        } else if (mApp == Apps.WAZE) {
            uri = "waze://?ll=" + position + "&navigate=yes";
        } else {
            uri = "google.navigation:q=" + position;
        }
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        navigation.setPackage(mApp.paquet);
        // Le contexte est celui de l'application : pas de tâche en cours
        navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(navigation);
    }
}
