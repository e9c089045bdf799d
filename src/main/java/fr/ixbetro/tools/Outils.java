/*
 * Static UI helpers: a one-button alert dialog, a long toast shown on MainActivity's context, and
 * the current local time as text.
 */
package fr.ixbetro.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import fr.ixbetro.ariane.MainActivity;

import java.util.Date;

public class Outils extends Activity {

    public static void createDialog(String Title, String info, Context ctx){
        final AlertDialog myDialog = new AlertDialog.Builder(ctx).setPositiveButton("Ok", null).create();


        myDialog.setTitle(Title);
        myDialog.setMessage(info);
        myDialog.show();
    }

    public static void createToast(String msg, Context myContext){
        Toast.makeText(MainActivity.getCtx(), msg, Toast.LENGTH_LONG).show();

    }

    /**
     * Formats the current local time as year-month-day followed by a 24-hour clock.
     */
    public static CharSequence maintenant() {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
    }
}
