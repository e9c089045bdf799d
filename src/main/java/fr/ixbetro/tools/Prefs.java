/*
 * Gives typed access to the app's default shared preferences, keyed by the Noms enum. Each getter
 * reloads the preferences from MainActivity's context, maps the name to a stored key and a
 * default, and reads it as a string, int or boolean. setS writes strings back under the same keys
 * as getS.
 */
package fr.ixbetro.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.ixbetro.ariane.MainActivity;

public class Prefs {

    /**
     * Reassigned from MainActivity's context at the start of every method, so that context must
     * exist before any call.
     */
    protected static SharedPreferences preferences;

    public enum Noms {
        TOKEN,
        NAVIGATEUR,
        RAYON,
        DELAI_GPS,
        MODE_DEBUG,
        DELAI_DISPATCH,
        SERVEUR_TEST,
        SITE,
        ID_TOURNEE
    }


    /**
     * TOKEN, NAVIGATEUR and SITE have their own keys and defaults; any other name is read under
     * its enum name with an empty default.
     */
    public static String getS(final Noms nom) {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getCtx());

        String sValue = "";

        switch (nom) {
            case TOKEN:
                sValue = preferences.getString("pTOKEN", "NO_TOKEN");
                break;

            case NAVIGATEUR:
                sValue = preferences.getString("pNavigateur", "GOOGLE");
                break;

            case SITE:
                sValue = preferences.getString("SITE", "DEFAULT_VAL");
                break;

            default:
                sValue = preferences.getString(nom.toString(), "");
                break;
        }

        return sValue;
    }


    /**
     * Values are stored as strings and parsed here, so non-numeric text throws
     * NumberFormatException; names other than RAYON, DELAI_GPS and DELAI_DISPATCH give 0.
     */
    public static int getI(final Noms nom) {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getCtx());

        int iValue = 0;

        switch (nom) {
            case RAYON:
                iValue = Integer.parseInt(preferences.getString("pRayon", "120"));
                break;

            case DELAI_GPS:
                iValue = Integer.parseInt(preferences.getString("pRefreshGpsActive", "30"));
                break;

            case DELAI_DISPATCH:
                iValue = Integer.parseInt(preferences.getString("pDelaiRefresh", "5"));
                break;
        }


        return iValue;

    }


    /**
     * Only MODE_DEBUG and SERVEUR_TEST are mapped, and any other name gives false; SERVEUR_TEST
     * defaults to true when never set.
     */
    public static boolean getB(final Noms nom) {

        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getCtx());

        boolean bValue = false;

        switch (nom) {
            case MODE_DEBUG:
                bValue = preferences.getBoolean("pLogDebug", false);
                break;

            case SERVEUR_TEST:
                bValue = preferences.getBoolean("pServeurTest", true);
                break;
        }


        return bValue;

    }



    /**
     * A value set here for a given name is the one getS returns for that name.
     */
    public static void setS(final Noms nom, final String value) {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.getCtx());
        SharedPreferences.Editor editor = preferences.edit();

        // Same keys as getS: TOKEN and NAVIGATEUR have their own, other names use the enum name.
        switch (nom) {
            case TOKEN:
                editor.putString("pTOKEN", value);
                break;

            case NAVIGATEUR:
                editor.putString("pNavigateur", value);
                break;

            default:
                editor.putString(nom.toString(), value);
                break;
        }
        editor.apply();
        editor.commit();

    }

}
