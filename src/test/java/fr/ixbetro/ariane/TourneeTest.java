/*
 * Tests how the app follows the dispatcher's answers over a whole tour, from choosing it to its
 * end. Position fixes are simulated, and the scheduled job is run by hand through travailPlanifie,
 * which returns the screen that the answer opens. repond waits for an answer by watching
 * WebService.pileMsgs being replaced. Other tests cover the list menu, an unknown token, and a
 * lost or unreadable answer.
 */
package fr.ixbetro.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fr.ixbetro.tools.Prefs;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Les réponses du répartiteur, du choix de la tournée jusqu'à sa fin. */
public class TourneeTest extends Hote {

    @Test
    public void uneTourneeDuChoixALaFin() {
        ItemActivity tournees = listeDesTournees();
        // The number of Volley threads is recorded here and compared at the end, so the tour must
        // not leave extra request threads behind.
        long fils = filsVolley().count();
        assertEquals(3, ((ListView) tournees.findViewById(R.id.list)).getCount());
        assertEquals(Color.parseColor("#E1BEE7"), couleur(tournees, 1));

        // Choosing tour 1 stores its id "T2", turns tracking on, and opens its points together
        // with the door-code dialog.
        touche(tournees, 1);
        ItemActivity points = suivant();
        assertEquals("T2", Prefs.getS(Prefs.Noms.ID_TOURNEE));
        assertEquals("Choisissez votre point à livrer", ((TextView) points.findViewById(R.id.titrepage)).getText());
        assertEquals("Code de la porte rue Mercière : 1234", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(MainActivity.activeTrack);

        ItemActivity liste = points;
        // Touching point 0 queues a "start" alert for point 201, and repond waits for the
        // dispatcher's answer.
        repond(() -> {
            touche(liste, 0);
            assertTrue(WebService.pileMsgs.toString().contains("{\"id\" : \"201\" , \"type\" : \"start\"}"));
        });

        // Loin du point : pas d'arrivée, le point est montré parti
        positionne(45.7700, 4.8400);
        points = travailPlanifie();
        assertEquals(Color.parseColor("#BBDEFB"), couleur(points, 0));
        assertTrue(WebService.pileMsgs.toString().contains("\"Lat\" : 45.77"));

        // These coordinates are those of point 201, so the next job run shows it in the arrived
        // colour.
        positionne(45.7578, 4.832);
        points = travailPlanifie();
        assertEquals(Color.parseColor("#C8E6C9"), couleur(points, 0));

        ItemActivity suite = points;
        // Point 1 is started and reached in the same way; its arrival ends the tour, which shows
        // the thank-you dialog, turns tracking off and cancels the job.
        repond(() -> touche(suite, 1));
        positionne(45.7615, 4.8315);
        travailPlanifie();
        assertEquals("Tournée Presqu'île terminée : merci !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(MainActivity.activeTrack);
        assertNull(planificateur().getPendingJob(BackService.idHf));
        // A request made after the end gets an answer but opens no new screen.
        repond(() -> MainActivity.ws.WSrequest(null));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(fils, filsVolley().count());
    }

    @Test
    public void leMenuDeLaListeRevientAuxTourneesEtQuitte() {
        ItemActivity points = listeDesPoints(0);
        shadowOf(points).clickMenuItem(R.id.SelectTournee);
        assertEquals("", Prefs.getS(Prefs.Noms.ID_TOURNEE));
        ItemActivity tournees = suivant();
        assertEquals("Croix-Rousse", ((TextView) ligne(tournees, 0).findViewById(R.id.titre)).getText());
        repond(() -> MainActivity.ws.WSrequest(null));
        assertNull(shadowOf(app()).getNextStartedActivity());

        shadowOf(tournees).clickMenuItem(R.id.action_quit);
        assertTrue(tournees.isFinishing());
    }

    @Test
    public void unJetonInconnuDuServeurOuvreLeLogin() {
        // A token the server does not know sends the driver back to Login when the list is asked
        // for.
        pref("pTOKEN", "perime");
        MainActivity.permIsOk = true;
        demarre().findViewById(R.id.goToListe).performClick();
        assertEquals(Login.class, suivant().getClass());
    }

    @Test
    public void uneReponseIllisibleOuPerdueGardeLaFileDesMessages() throws Exception {
        pref("pTOKEN", "jeton");
        MainActivity.permIsOk = true;
        MainActivity accueil = demarre();
        serveur.stop(0);
        WebService.pileMsgs.addMsg("alerte", "{\"id\" : \"101\" , \"type\" : \"arrived\"}");
        accueil.findViewById(R.id.goToListe).performClick();
        attends(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERREUR DE TRANSMISSION"));
        assertTrue(WebService.pileMsgs.toString().contains("\"type\" : \"arrived\""));
        assertTrue(WebService.pileMsgs.toString().contains("\"msgLog\""));

        // The replacement server is stored in serveur so that arreteServeur stops it after the
        // test.
        serveur = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        serveur.createContext("/", echange -> {
            // A length of 11 is the byte count of "pas du json".
            echange.sendResponseHeaders(200, 11);
            echange.getResponseBody().write("pas du json".getBytes());
            echange.close();
        });
        serveur.start();
        accueil.findViewById(R.id.goToListe).performClick();
        attends(() -> ShadowToast.getTextOfLatestToast().startsWith("Message catché"));
        assertFalse(WebService.pileMsgs.toString().contains("arrived"));
        assertTrue(WebService.pileMsgs.toString().contains("\"msgLog\""));
    }

    private static void positionne(double lat, double lon) {
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(lat);
        position.setLongitude(lon);
        // The fix is stamped with the current time before the LocationManager delivers it to
        // listeners.
        position.setTime(System.currentTimeMillis());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(position);
    }

    /** Le travail que JobScheduler lance toutes les pDelaiRefresh secondes. */
    private static <T extends Activity> T travailPlanifie() {
        // The job must still be planned, since the scheduler would not run it otherwise.
        assertNotNull(planificateur().getPendingJob(BackService.idHf));
        WebService travail = Robolectric.buildService(WebService.class).create().get();
        // The job parameters come from an empty Parcel, because the job under test does not need
        // real parameters.
        travail.onStartJob(JobParameters.CREATOR.createFromParcel(Parcel.obtain()));
        // Waits for the screen that the dispatcher's answer opens, then checks that the job
        // reported itself finished.
        T ecran = suivant();
        assertTrue(shadowOf(travail).getIsJobFinished());
        return ecran;
    }
}
