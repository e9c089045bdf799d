/*
 * Tests the home screen: starting without a token, showing a message passed in the intent, the
 * two-step location permission request, the menu, and settings that the rest of the code reads
 * back. Each test starts from the reset state and stub server prepared by Hote, and follows the
 * intents the app starts through suivant().
 */
package fr.ixbetro.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import fr.ixbetro.tools.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** L'écran d'accueil : démarrage, autorisations, menu et réglages. */
public class EcranPrincipalTest extends Hote {

    @Test
    public void sansJetonLeLoginSOuvre() {
        MainActivity ecran = demarre();
        assertNotNull(ecran.findViewById(R.id.goToListe));
        assertNotNull(ecran.findViewById(R.id.textMsg));
        BackService.plannifieService(app());
        BackService.jobScheduler = null; // travail laissé par un processus précédent
        assertEquals(Login.class, suivant().getClass());
        // The job planned on the line above must be gone by the time Login opens, even though the
        // cached scheduler was cleared.
        assertNull(planificateur().getPendingJob(BackService.idHf));
    }

    @Test
    public void leMessageRecuSAfficheEnDialogue() {
        // Extra "msgToDisplay" is shown as the message of an AlertDialog on the home screen.
        lance(new Intent(app(), MainActivity.class).putExtra("msgToDisplay", "Tournée terminée"));
        assertEquals("Tournée terminée", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void laLocalisationEstDemandeeApresExplication() {
        MainActivity ecran = demarre();
        ecran.findViewById(R.id.goToListe).performClick();
        ShadowAlertDialog explication = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app().getString(R.string.autorisationGpsTitre), explication.getTitle());
        assertEquals(app().getString(R.string.autorisationGpsMsg), explication.getMessage());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper, so the looper is drained before
        // the permission request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest demande = shadowOf(ecran).getLastRequestedPermission();
        assertEquals(98, demande.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, demande.requestedPermissions[0]);
        int[] accorde = {PackageManager.PERMISSION_GRANTED};
        ecran.onRequestPermissionsResult(98, demande.requestedPermissions, accorde);
        assertEquals(99, shadowOf(ecran).getLastRequestedPermission().requestCode);
        // Granting the fine location alone must not set permIsOk yet.
        assertFalse(MainActivity.permIsOk);
        ecran.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, accorde);
        assertTrue(MainActivity.permIsOk);

        // A refusal of 99 after a grant resets permIsOk to false and shows the error toast.
        ecran.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(MainActivity.permIsOk);
        assertEquals("Les permissions recquises n'ont pas été accordées !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leMenuOuvreReglagesEtLoginEtQuitte() {
        MainActivity ecran = demarre();
        // Startup without a token has already asked for Login; clearing that intent makes
        // suivant() return the settings screen.
        shadowOf(app()).clearNextStartedActivities();
        shadowOf(ecran).clickMenuItem(R.id.action_pref);
        assertEquals(SettingsActivity.class, suivant().getClass());
        shadowOf(ecran).clickMenuItem(R.id.versLogin);
        assertEquals(1, shadowOf(ecran).getNextStartedActivityForResult().requestCode);

        // A tour id and active tracking are set first so the checks after quitting show that both
        // were undone: the service stopped, the job cancelled and the tour cleared.
        Prefs.setS(Prefs.Noms.ID_TOURNEE, "T1");
        MainActivity.track(true, app());
        shadowOf(ecran).clickMenuItem(R.id.action_quit);
        assertEquals(WebService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(planificateur().getPendingJob(BackService.idHf));
        assertEquals("", Prefs.getS(Prefs.Noms.ID_TOURNEE));
        assertTrue(ecran.isFinishing());
    }

    @Test
    public void lesReglagesSontCeQueLeCodeLit() {
        shadowOf(demarre()).clickMenuItem(R.id.action_pref);
        SettingsActivity reglages = suivant();
        // SERVEUR_TEST is true here although no test wrote it, which is what points requests at
        // the local stub.
        assertTrue(Prefs.getB(Prefs.Noms.SERVEUR_TEST));
        ((EditTextPreference) reglages.findPreference("pDelaiRefresh")).setText("30");
        ((ListPreference) reglages.findPreference("pNavigateur")).setValue("WAZE");

        BackService.plannifieService(app());
        // A pDelaiRefresh of "30" seconds becomes a minimum latency of 30 × 1000 = 30000 ms.
        assertEquals(30000, planificateur().getPendingJob(BackService.idHf).getMinLatencyMillis());
        assertEquals("WAZE", Prefs.getS(Prefs.Noms.NAVIGATEUR));
    }
}
