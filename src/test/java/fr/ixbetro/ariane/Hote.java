package fr.ixbetro.ariane;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import fr.ixbetro.tools.Gps;

import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * La part de l'hôte Android : lance les écrans que l'application demande et fait tourner la boucle
 * principale. Chaque test part d'un processus neuf, avec le serveur de stubs/serveur démarré.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hote {
    static final int PORT = 8089;
    HttpServer serveur;

    @Before
    public void processusNeuf() throws Exception {
        MainActivity.listItemEnCours = false;
        MainActivity.activeTrack = false;
        MainActivity.permIsOk = false;
        MainActivity.loginEnCours = false;
        MainActivity.currentId = 0;
        WebService.datas = "";
        WebService.r_message_test = "";
        WebService.guideMe = false;
        WebService.gpsListner = null;
        WebService.pileMsgs = new Message("", "");
        WebService.msgLog = "";
        WebService.queue = null;
        Gps.mSuivi = false;
        ServiceRestart.notRestart = false;
        serveur = (HttpServer) Class.forName("ServeurAriane").getMethod("demarre", int.class).invoke(null, PORT);
    }

    /** Les demandes encore en route reçoivent leur réponse dans ce test, pas dans le suivant. */
    @After
    public void arreteServeur() throws InterruptedException {
        for (int calme = 0; calme < 3; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean enRoute = filsVolley().anyMatch(t -> t.getState() == Thread.State.RUNNABLE);
            calme = enRoute ? 0 : calme + 1;
        }
        if (serveur != null) {
            serveur.stop(0);
        }
    }

    static Stream<Thread> filsVolley() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.android.volley."));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lance l'écran que désigne l'intent, comme le fait Android. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T lance(Intent intent) {
        try {
            Class<T> classe = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(classe, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Attend l'écran suivant que l'application demande, puis le lance. */
    static <T extends Activity> T suivant() {
        attends(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return lance(shadowOf(app()).getNextStartedActivity());
    }

    /** Fait tourner la boucle principale, où Volley rend ses réponses, jusqu'à la condition. */
    static void attends(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Fait le geste et attend la réponse du répartiteur : chaque réponse refait la file des messages. */
    static void repond(Runnable geste) {
        Message avant = WebService.pileMsgs;
        geste.run();
        attends(() -> WebService.pileMsgs != avant);
    }

    static JobScheduler planificateur() {
        return app().getSystemService(JobScheduler.class);
    }

    /** Démarre l'application par son lanceur. */
    static MainActivity demarre() {
        return lance(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static void pref(String cle, String valeur) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(cle, valeur).commit();
    }

    /** Démarre sans jeton et remplit le formulaire d'identification qui s'ouvre. */
    static Login saisit(String identifiant, String motDePasse) {
        demarre();
        Login login = suivant();
        ((EditText) login.findViewById(R.id.username)).setText(identifiant);
        ((EditText) login.findViewById(R.id.password)).setText(motDePasse);
        login.findViewById(R.id.okbutton).performClick();
        return login;
    }

    /** Se connecte, autorise la localisation et demande la liste. */
    static ItemActivity listeDesTournees() {
        saisit("durand", "camion7");
        MainActivity accueil = suivant();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        accueil.findViewById(R.id.goToListe).performClick();
        return suivant();
    }

    static ItemActivity listeDesPoints(int tournee) {
        ItemActivity tournees = listeDesTournees();
        touche(tournees, tournee);
        return suivant();
    }

    static void touche(ItemActivity liste, int position) {
        ListView vue = liste.findViewById(R.id.list);
        vue.performItemClick(ligne(liste, position), position, position);
    }

    static View ligne(ItemActivity liste, int position) {
        ListView vue = liste.findViewById(R.id.list);
        return vue.getAdapter().getView(position, null, vue);
    }

    static int couleur(ItemActivity liste, int position) {
        return ((ColorDrawable) ligne(liste, position).getBackground()).getColor();
    }
}
