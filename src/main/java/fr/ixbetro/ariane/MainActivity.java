/*
 * Entry screen. Unless the item list is showing, it resets tracking, shows any message passed in
 * by WebService, and opens Login when no token is stored. The list button and the "versItems" menu
 * item run the location permission check before asking WebService for a dispatch. Once fine
 * location is granted, and background location too on Android 10 and later, permIsOk is set and
 * later taps go straight to the request. The static track method starts or stops the WebService
 * service and the BackService schedule, and acts only when the requested state differs from
 * activeTrack. quit stops all of these and blanks the stored SITE and ID_TOURNEE.
 */
package fr.ixbetro.ariane;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import fr.ixbetro.tools.Gps;
import fr.ixbetro.tools.Outils;
import fr.ixbetro.tools.Prefs;

/**
 * Screen that checks permissions and login, and holds the static state that WebService reads and
 * changes: ctx, activeTrack, permIsOk, loginEnCours, listItemEnCours and forceRefresh.
 */
public class MainActivity extends Activity {
    protected static Context ctx;
    /**
     * Request code passed to startActivityForResult from the menu. The Login opened in onCreate
     * uses startActivity, so it returns no result here.
     */
    final protected int RESULT_LOGIN = 1;
    protected String mToken = "";
    protected static Intent service;
    public static int currentId;
    public static boolean activeTrack; // track actif ou non
    public static WebService ws = new WebService();
    static boolean BgLocExists;
    public static  boolean permIsOk;
    public static  boolean loginEnCours;
    public static  boolean listItemEnCours; // "vrai" lorque la liste des items est entrain d'être affichée
    public static boolean forceRefresh;
    public Button btnListe;

    static {
        // On API 29 (Q) and above, background location is a separate permission, so CheckPermis
        // requires it only when this flag is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {BgLocExists = true;} else {BgLocExists = false;};
    }

    public static Context getCtx() {
        return MainActivity.ctx;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i("MainActivity", "onCreate track active : "+activeTrack+" / listeItem actif : "+listItemEnCours);
        // The application context is stored so static code (WebService, track) can start
        // activities and services after this screen is gone. getCtx returns null until onCreate
        // has run once.
        ctx = getApplicationContext();
        // While the item list is showing, the whole setup is skipped and no layout is set.
        // WebService sets listItemEnCours to false before relaunching this screen with a message,
        // so that this branch runs.
        if (!listItemEnCours) {
            setContentView(R.layout.activity_main);
            // activeTrack is cleared before track(false), so track finds nothing to stop and only
            // rebuilds the service intent.
            activeTrack = false;
            track(false,getCtx());
            // Makes the next choixTournee or listeItems response open ItemActivity even if its
            // data and message match the last ones.
            forceRefresh = true;
            // WebService adds this extra when the server answers with another method and the
            // message has changed.
            if (getIntent().hasExtra("msgToDisplay")) {
                TextView textAffichage = findViewById(R.id.textMsg);
                Outils.createDialog("Message de votre gestionnaire",getIntent().getStringExtra("msgToDisplay"),this);
            }

            btnListe = findViewById(R.id.goToListe);

            btnListe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap runs the permission check, which sends the request itself when
                    // everything is already granted. After a grant made through the dialogs, only
                    // permIsOk is set, so the request goes out on the next tap.
                    if (!permIsOk) {CheckPermis();} else {forceRefresh = true; ws.WSrequest(null);}
                }
            });

            mToken = Prefs.getS(Prefs.Noms.TOKEN);
            // loginEnCours is set before Login opens, so a "login" reply from WebService does not
            // open a second Login screen.
            if (mToken.equals("NO_TOKEN")) {
                loginEnCours = true;
                startActivity(new Intent(this, Login.class));
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login closes this screen. Any other result is taken as success, and the
        // token is read from the "pToken" extra.
        if (requestCode == RESULT_LOGIN && resultCode == RESULT_CANCELED) {
            finish();
        } else {
            mToken = data.getStringExtra("pToken");
            loginEnCours = false;
        }
    }


    /**
     * Three outcomes: everything needed is granted, so the request is sent now; fine location is
     * missing, so it is explained and asked for with code 98, whose result then asks for
     * background location; or only background location is missing, so it is asked for with code
     * 99. On Android 9, for example, BgLocExists is false, so backLocal is ignored and fine
     * location alone is enough.
     */
    void CheckPermis() {
        int permissionCheckFineLoc = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean fineLocal = permissionCheckFineLoc == PackageManager.PERMISSION_GRANTED;
        int permissionCheckBackgroundLoc = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean backLocal = permissionCheckBackgroundLoc == PackageManager.PERMISSION_GRANTED;
        if (fineLocal && (backLocal || !BgLocExists)) {
            permIsOk = true;
            forceRefresh = true;
            ws.WSrequest(null);
        } else if (!fineLocal) {
            showExplanation(getResources().getString(R.string.autorisationGpsTitre), getResources().getString(R.string.autorisationGpsMsg)
                    , new String[]{Manifest.permission.ACCESS_FINE_LOCATION},98);
        } else {
            showExplanation(getResources().getString(R.string.autorisationGpsTitre), getResources().getString(R.string.autorisationGpsMsg)
                    , new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},99);
        }
    }

    /** Demande de permission */
    private void showExplanation(String title, String message, final String[] permission, final int permissionRequestCode) {
        // The system request runs only when the user taps OK. Dismissing the dialog requests
        // nothing and leaves permIsOk unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String[] permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(this, permissionName, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 98 (fine location) and 99 (background location) match those set in CheckPermis. An
        // empty grantResults counts as a refusal.
        switch (requestCode) {
            case 98:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Continue the action or workflow
                    // in your app.
                    if (BgLocExists) {
                        // On Android 10 and later, a fine-location grant chains straight into the
                        // background request, with no explanation dialog.
                        requestPermission(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},99);
                    } else {
                        permIsOk = true;
                    }
                } else {
                    Outils.createToast("Les permissions recquises n'ont pas été accordées !", ctx);
                    permIsOk=false;
                }
                break;
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Continue the action or workflow
                    // in your app.
                    permIsOk = true;
                } else {
                    Outils.createToast("Les permissions recquises n'ont pas été accordées !", ctx);
                    permIsOk=false;
                }
        }
    }


    /*
    Gestion du menu Hamburger
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Every item, including an unknown id, returns true, so the menu click counts as handled.
        switch (item.getItemId()) {
            case R.id.action_pref :
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                break;

            case R.id.action_quit :
                // Tracking, scheduling and stored site data are torn down before the screen
                // closes.
                quit();
                finish();
                break;

            case R.id.versItems :
                if (!permIsOk) {CheckPermis();} else {forceRefresh = true; ws.WSrequest(null);}
                break;

            case R.id.versLogin :
                // Set so WebService does not open another Login meanwhile. onActivityResult clears
                // it for any result other than a cancel.
                loginEnCours = true;
                startActivityForResult(new Intent(MainActivity.this, Login.class),RESULT_LOGIN);
                break;
        }
        return true;
    }

    /**
     * Stops the WebService service, the BackService schedule and Gps location updates. SITE and
     * ID_TOURNEE are blanked, so the next dispatch request sends empty site and id_tournee values.
     */
    public void quit() {
        ctx.stopService(service);
        BackService.dePlannifieService(ctx);
        Gps.cancelLocationRequest(ctx);
        Prefs.setS(Prefs.Noms.SITE,"");
        Prefs.setS(Prefs.Noms.ID_TOURNEE,"");
    }

    /**
     * The intent is rebuilt on every call, but only a change of state acts. track(true) while
     * inactive schedules BackService, logs, and starts the service, which goes foreground in
     * onStartCommand. track(false) while active stops the service, sends one request with no job,
     * and unschedules. A repeated call with the current state does nothing.
     */
    public static void track (final boolean suivi, final Context ctx){
        service = new Intent(ctx, WebService.class);
        if (suivi && !activeTrack) {
            BackService.plannifieService(ctx);
            WebService.msgLog += "Tracking actif\n";
            activeTrack = true;
            ctx.startService(service);
        } else if (!suivi && activeTrack){
            activeTrack = false;
            ctx.stopService(service);
            ws.WSrequest(null); // appel avec Jparameters null : pas de jobFinished appelé
            Log.i("MainActivity","lance le service en mode passif");
            BackService.dePlannifieService(ctx);
        }
    }
}
