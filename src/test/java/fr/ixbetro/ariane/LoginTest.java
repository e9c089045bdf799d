/*
 * Tests the login form against the stub server: known credentials, an empty field, rejected
 * credentials and an unreachable server. Hote.saisit starts the app without a token, fills the
 * form and presses OK; the server's answers arrive through attends.
 */
package fr.ixbetro.ariane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import fr.ixbetro.tools.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Hote {

    @Test
    public void unLivreurConnuEstConnecte() {
        Login login = saisit("martin", "velo42");
        assertEquals(MainActivity.class, suivant().getClass());
        assertTrue(login.isFinishing());
        // After success, the token is no longer the "NO_TOKEN" marker, and the right returned by
        // the server is saved as pDroit.
        assertFalse("NO_TOKEN".equals(Prefs.getS(Prefs.Noms.TOKEN)));
        assertEquals("livreur", PreferenceManager.getDefaultSharedPreferences(app()).getString("pDroit", ""));
    }

    @Test
    public void unChampVideNEnvoieRien() {
        saisit("martin", "");
        assertEquals(app().getString(R.string._ERR_LOGIN_SAISI), ShadowToast.getTextOfLatestToast());
        // An empty field is caught before any request: exactly one toast, the local input error.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void unRefusEstAfficheEtLeFormulaireReste() {
        Login login = saisit("martin", "faux");
        // The refusal arrives asynchronously, so the test waits for a toast before checking it.
        attends(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Identifiant ou mot de passe incorrect", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals("NO_TOKEN", Prefs.getS(Prefs.Noms.TOKEN));
    }

    @Test
    public void sansServeurLAdresseEstDonnee() {
        serveur.stop(0);
        saisit("martin", "velo42");
        attends(() -> ShadowToast.getTextOfLatestToast() != null);
        // The connection error message is followed by the URL that was tried, on Hote.PORT 8089.
        assertEquals(app().getString(R.string._ERR_LOGIN_CONNEXION) + "http://localhost:8089/api/session-login",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
