/*
 * Tests the buttons on a row of the point list and the map screen, with data from the stub server.
 * listeDesPoints logs in, grants location and opens a tour. Each button's result is read from the
 * intent it starts or from the toast it shows.
 */
package fr.ixbetro.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Les boutons d'un point à livrer et la carte des points. */
public class PointTest extends Hote {

    @Test
    public void lesInfosOuvrentLaPageDuPoint() {
        ItemActivity points = listeDesPoints(0);
        ligne(points, 1).findViewById(R.id.info).performClick();
        WebActivity page = suivant();
        // WebActivity uses its WebView as the whole content view, so it is the only child of
        // android.R.id.content.
        WebView vue = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8089/point/102", shadowOf(vue).getLastLoadedUrl());
    }

    @Test
    public void leGuidageLanceLeNavigateurChoisi() {
        ItemActivity points = listeDesPoints(1);
        ligne(points, 0).findViewById(R.id.guideMe).performClick();
        assertTrue(WebService.pileMsgs.toString().contains("{\"id\" : \"201\" , \"type\" : \"start\"}"));
        Intent google = shadowOf(app()).getNextStartedActivity();
        assertEquals("google.navigation:q=45.7578,4.832", google.getDataString());
        assertEquals("com.google.android.apps.maps", google.getPackage());

        pref("pNavigateur", "WAZE");
        ligne(points, 1).findViewById(R.id.guideMe).performClick();
        Intent waze = shadowOf(app()).getNextStartedActivity();
        assertEquals("waze://?ll=45.7615,4.8315&navigate=yes", waze.getDataString());
        assertEquals(Intent.ACTION_VIEW, waze.getAction());
    }

    @Test
    public void sansPositionPasDeGuidage() {
        demarre();
        // The Login started by launching without a token is cleared, so the final assertNull only
        // sees what the click started.
        shadowOf(app()).clearNextStartedActivities();
        ItemActivity points = lance(new Intent(app(), ItemActivity.class).putExtra("json",
                "{\"methode\":\"listeItems\",\"msg\":\"\",\"data\":[{\"id\":\"7\",\"titre\":\"Sans adresse\","
                        + "\"contenu\":\"\",\"couleur\":\"#FFFFFF\",\"gps\":\"inconnue\",\"url\":\"\"}]}"));
        ligne(points, 0).findViewById(R.id.guideMe).performClick();
        // With the gps value "inconnue", the click shows a toast and starts no navigation.
        assertEquals("Pas de position connue :  guidage impossible", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void laCarteMontreChaquePoint() {
        ItemActivity tournees = listeDesTournees();
        shadowOf(tournees).clickMenuItem(R.id.MapActivity);
        assertEquals(0, carte(suivant()).getMarqueurs().size());
        assertEquals("Json parsing error: No value for gps", ShadowToast.getTextOfLatestToast());

        touche(tournees, 0);
        shadowOf((ItemActivity) suivant()).clickMenuItem(R.id.MapActivity);
        GoogleMap carte = carte(suivant());
        assertEquals(3, carte.getMarqueurs().size());
        assertEquals("Pharmacie du Plateau", carte.getMarqueurs().get(1).getTitle());
        assertEquals(45.7749, carte.getMarqueurs().get(1).getPosition().latitude, 0);
        assertEquals(4.829, carte.getCible().longitude, 0);
        assertEquals(14, carte.getZoom(), 0);
    }

    private static GoogleMap carte(MapsActivity activite) {
        // The getMapAsync callback fills the array; carte[0] is returned straight after, so it
        // stays null if the callback has not run by then.
        GoogleMap[] carte = new GoogleMap[1];
        ((SupportMapFragment) activite.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(prete -> carte[0] = prete);
        return carte[0];
    }
}
