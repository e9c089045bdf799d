/*
 * Prints, outside the tests, what a delivery driver would see at startup, with Robolectric
 * standing in for the device. Hote's static helpers start the launcher screen and each screen the
 * app asks for afterwards. A polling loop drains the main looper and prints every new screen,
 * dialog and toast until the time runs out. The class does not extend Hote, so Hote's reset and
 * stub server do not run here.
 */
package fr.ixbetro.ariane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Le démarrage de l'application, hors des tests : Robolectric y tient le rôle d'Android. Lance
 * l'écran MAIN/LAUNCHER du manifeste, fait tourner la boucle principale quelques secondes pour que
 * les réponses du serveur arrivent, et écrit chaque écran montré (ses textes visibles), chaque
 * dialogue et chaque toast. Le serveur (stubs/serveur) doit déjà tourner : voir README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarre() throws InterruptedException {
        affiche(Hote.demarre());
        AlertDialog dialogue = null;
        String toast = null;
        // The "secondes" system property sets the run length, with 5 s by default, so without the
        // property the loop stops after 5000 ms.
        long fin = System.currentTimeMillis() + Long.getLong("secondes", 5) * 1000;
        while (System.currentTimeMillis() < fin) {
            // Volley responses are posted to the main looper, so they only reach the app when it
            // is drained here.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each requested screen is
            // launched and printed once.
            Intent demande = shadowOf(Hote.app()).getNextStartedActivity();
            if (demande != null) {
                affiche(Hote.lance(demande));
            }
            // The check compares references, so each new dialog is printed once; while no dialog
            // has appeared, both sides are null and nothing prints.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialogue) {
                dialogue = ShadowAlertDialog.getLatestAlertDialog();
                ShadowAlertDialog vue = shadowOf(dialogue);
                System.out.println("-- dialogue : " + vue.getTitle() + " : " + vue.getMessage());
            }
            // Toasts are compared by text, so a new toast that repeats the previous text is not
            // printed again.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("-- toast : " + toast);
            }
            // The 50 ms pause leaves the Volley threads time to get the server's answers.
            Thread.sleep(50);
        }
    }

    private static void affiche(Activity ecran) {
        StringBuilder textes = new StringBuilder();
        textes(ecran.getWindow().getDecorView(), textes);
        System.out.println("== écran " + ecran.getClass().getSimpleName() + " « " + ecran.getTitle() + " »" + textes);
    }

    /**
     * Walks the view tree depth first, appending each visible text in layout order.
     */
    private static void textes(View vue, StringBuilder textes) {
        // A view that is GONE or INVISIBLE is skipped together with all of its children.
        if (vue.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vue instanceof TextView) {
            TextView texte = (TextView) vue;
            // An empty field falls back to its hint; if both are empty, nothing is appended.
            CharSequence lu = texte.getText().length() > 0 ? texte.getText() : texte.getHint();
            if (lu != null) {
                textes.append(" [").append(lu).append(']');
            }
        } else if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                textes(((ViewGroup) vue).getChildAt(i), textes);
            }
        }
    }
}
