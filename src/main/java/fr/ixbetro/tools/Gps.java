package fr.ixbetro.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fr.ixbetro.ariane.MainActivity;
import fr.ixbetro.ariane.WebService;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Location helper. The listener and the tracking flag are static, so every caller and instance
 * shares one pending update request.
 */
public final class Gps {


    private static SharedPreferences preferences;

    private Context mContext;
    private double mLat, mLon;
    private String mId;
    public static boolean mSuivi;

    public static LocationListener updateListener;

    /**
     * Holds a destination and the id reported once that destination is reached.
     */
    public Gps(final String pId, final double pLat, final double pLon, final Context pContext) {

        this.mId = pId;
        this.mLat = pLat;
        this.mLon = pLon;
        this.mContext = pContext;
    }

    public static LocationManager getLocMan(final Context pContext) {
        return(LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the last known position as JSON. Returns "" when tracking is off or no fix exists
     * yet. It also loads the preferences that checkArrived reads.
     */
    public static String track(final Context myContext) {

        if (!MainActivity.permIsOk)
            return "permission non ok";


        LocationManager locMan = getLocMan(myContext);
        preferences = PreferenceManager.getDefaultSharedPreferences(myContext);

        String tProvider = getProvider(locMan);


        String toSend = "";

        Date date = new Date();

        Long age;

        //Je cherche la dernière position connue
        Location lastPos = locMan.getLastKnownLocation(tProvider);

        if (MainActivity.activeTrack) {

            // Si pas de position connue
            if (lastPos == null) {
                // With no fix yet, a single update is requested and "" is returned, so a later
                // call can find a position.
                WebService.msgLog += "Pas de position connue\n";
                //Je force le serveur à me renvoyer la position par le provider
                refreshPosition(getProvider(locMan), locMan);
                return "";
            }

            // définition de l'âge de la position
            age = (date.getTime() - lastPos.getTime()) / 1000;
            // Age is in seconds. For example, now at 1,000,000 ms and a fix at 910,000 ms gives
            // 90.
            WebService.msgLog += "Age last position : " + age + "\n";


            // temps is epoch milliseconds and vitesse is metres per second. The numbers are
            // concatenated as Java prints them.
            toSend = "{\"Lat\" : " + lastPos.getLatitude() + ", \"Long\" : " + lastPos.getLongitude() + ", \"temps\" : " + lastPos.getTime() + ", \"vitesse\" : " + lastPos.getSpeed() + "}";

            // je force le rafraichissement si la page de suivi active est affichée ou si la position est trop vieille
            int limite = Integer.parseInt(preferences.getString("pRefreshGpsActive", "60"));


            // The limit is in seconds, and a non-numeric preference throws NumberFormatException.
            // With the default 60, a 90 s old fix triggers a refresh.
            if (age > limite || mSuivi)
                refreshPosition(getProvider(locMan), locMan);


            return toSend;

        } else
            return "";
    }


    /**
     * At most one listener is registered, because the previous one is removed first. The new
     * listener unregisters itself after its first fix, so each call yields at most one update.
     */
    public static void refreshPosition(final String pFournisseur, final LocationManager pLocMan) {

        WebService.msgLog += pFournisseur + " REFRESH" + "\n";


        // supprimer l'écouteur précédent
        if (updateListener != null) {
            pLocMan.removeUpdates(updateListener);
        }

        updateListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                // arreter le rafraichissemnt de la position (à chaque demande de position le serveur repasse ici
                pLocMan.removeUpdates(this);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Zero time and zero distance ask for the next fix as soon as the provider has one.
        pLocMan.requestLocationUpdates(pFournisseur, 0, 0, updateListener);
    }


    public static void forceUpdate(Context myContext) {

        // Uses the network provider rather than GPS.
        refreshPosition(LocationManager.NETWORK_PROVIDER, getLocMan(myContext));
    }


    public static void cancelLocationRequest(Context myContext) {
        LocationManager locMan = getLocMan(myContext);

        if (updateListener != null) {
            locMan.removeUpdates(updateListener);
        }

    }


    /**
     * Setting mSuivi makes track refresh on every call until the destination is within the radius.
     * Only the GPS last fix is read.
     */
    public void checkArrived(Context pContext) {

        mSuivi = true;

        // Récupération de la position
        LocationManager manager = getLocMan(pContext);
        Location lPos = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // si pas de position connue, je ferme
        if (lPos == null) return;

        // Comparaison des distances destination vs position actuelle

        // définition de l'objet où sont stockées les coordonnées de la destination
        Location oObjectif = new Location("point A");
        oObjectif.setLatitude(mLat);
        oObjectif.setLongitude(mLon);

        float distanceKm, distance, rayon;

        // définition de la position actuelle
        Location oPosition = new Location("point B");
        oPosition.setLatitude(lPos.getLatitude());
        oPosition.setLongitude(lPos.getLongitude());

        // définition distance à l'objectif
        distance = oObjectif.distanceTo(oPosition);

        // The radius is in metres, like distanceTo. It uses the preferences loaded by track.
        rayon = Float.parseFloat(preferences.getString("pRayon", "50"));

        DecimalFormat f = new DecimalFormat("#.##");
        // For example, 1234.5 m is logged as "1.23 km".
        distanceKm = distance / 1000;

        WebService.msgLog += "distance de l'arrrivée : " + f.format(distanceKm) + " km (rayon : " + rayon + ")\n";

        // On arrival, tracking stops, an "arrived" alert is queued, and the listener reference and
        // current id are cleared.
        if (distance < rayon) {
            mSuivi = false;
            WebService.pileMsgs.addMsg("alerte", "{\"id\" : \"" + mId + "\" , \"type\" : \"arrived\"}");
            WebService.gpsListner = null;
            MainActivity.currentId = 0;
            WebService.msgLog += "######### ARRIVATOOOO ########\n";
        }
    }


    public static String getProvider(LocationManager pLm) {
        // Always the GPS provider.
        return LocationManager.GPS_PROVIDER;
    }

}
