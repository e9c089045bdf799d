/*
 * A JobService, also started as a foreground service, that posts to the server's "dispatcher"
 * endpoint and acts on the reply. Each WSrequest sends the token, currentId, the stored site and
 * ID_TOURNEE, and the pending messages. The reply's "methode" then chooses whether to open Login,
 * ItemActivity, or MainActivity with a message, and whether tracking is started or stopped through
 * MainActivity.track. State is shared with MainActivity in statics: msgLog builds a debug log, and
 * pileMsgs holds the messages for the next post. datas and r_message_test keep the last list and
 * the last shown message, so a screen is not reopened when nothing changed.
 */
package fr.ixbetro.ariane;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fr.ixbetro.tools.Gps;
import fr.ixbetro.tools.NavigationApps;
import fr.ixbetro.tools.NotificationHelper;
import fr.ixbetro.tools.Outils;
import fr.ixbetro.tools.Prefs;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class WebService extends JobService {

    public static String msgLog = "";
    public static NavigationApps navAp;
    protected static String token;
    public static Message pileMsgs = new Message("", "");
    protected static String r_message="";
    protected static String r_message_test = "";
    protected static boolean r_messageChange = false;
    protected static String datas = "";
    protected static boolean modDeb;
    public static boolean guideMe = false;


    /**
     * Read once when the class loads, so it holds whatever MainActivity.ctx was then. Only the
     * error toast uses it.
     */
    protected static Context myCtxt = MainActivity.getCtx();
    public static Gps gpsListner;
    /**
     * A no-argument Handler is bound to the Looper of the thread that loads this class.
     * periodicUpdate runs there.
     */
    protected static Handler handler = new Handler();

    protected static String url = "";
    protected static RequestQueue queue;

    /**
     * Read from Prefs on every run of periodicUpdate, so a changed DELAI_DISPATCH applies from the
     * next cycle.
     */
    protected int delai; // Repetition de l'appel en secondes

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.i("WebService", "onStartcommand");
        // Notification id 1 keeps the service in the foreground. START_NOT_STICKY means the system
        // does not recreate it after killing it.
        startForeground(1,new NotificationHelper(MainActivity.getCtx()).getNotification(789, false, "Activité en cours - Votre position est transmise","Cliquez ici pour revenir à la liste de vos opérations"));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the pending periodicUpdate, which ends the loop started by runWS.
        handler.removeCallbacks(periodicUpdate);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // The next job is scheduled before the request, so the chain continues even when the
        // request fails. Returning true keeps the job open until jobFinished is called from a
        // response callback.
        BackService.plannifieService(getApplicationContext());

        WSrequest(jobParameters);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Reschedules through BackService, and returning true also asks JobScheduler to retry this
        // job.
        BackService.plannifieService(getApplicationContext());
        return true;
    }

    /**
     * Starts the loop: each run reads the delay, reposts itself, then sends a request. With
     * DELAI_DISPATCH at 30, a request goes out every 30 s until onDestroy removes the callback; a
     * delay of 0 reposts with no wait.
     */
    public boolean runWS() {
       periodicUpdate.run();
       return true;
    }

    private Runnable periodicUpdate = new Runnable() {
        @Override
        public void run() {
            delai = Prefs.getI(Prefs.Noms.DELAI_DISPATCH);
            handler.postDelayed(periodicUpdate, delai * 1000);
            traiteDispatch();


        }
    };

    /**
     * Always returns null; the only effect is the request.
     */
    private TimerTask traiteDispatch() {
        WSrequest(null); // appel avec Jparameters null : pas de jobFinished appelé
        return null;
    }


    /**
     * Queues a "start" alert for pId and creates the Gps watcher that WSrequest checks on each
     * call. It sets currentId, which Integer.valueOf requires to be numeric. With guidance and a
     * known position, it sets guideMe and opens the navigation app named by the "pNavigateur"
     * preference (default GOOGLE, which must match an Apps constant for valueOf). Finally it sends
     * a request at once.
     */
    public void setStarded(String pId, double lat, double lon, Context pContext, boolean pGuidage) {
        pileMsgs.addMsg("alerte","{\"id\" : \""+pId+"\" , \"type\" : \"start\"}");
        msgLog += "Lance un getArrived\n";
        gpsListner = new Gps(pId,lat,lon,pContext);
        MainActivity.currentId = Integer.valueOf(pId);
        if (pGuidage) {
            // The 0.0, 0.0 pair is taken to mean no known position.
            if (lat == 0.0 && lon == 0.0) { // Pas de position connue :  pas de guidage
                Outils.createToast("Pas de position connue :  guidage impossible", pContext);
            } else {
                // Lancer une navigation automatique jusqu'au coordonnée.
                guideMe = true;
                navAp = new NavigationApps(pContext);
                NavigationApps.LatLng dest = new NavigationApps.LatLng(lat,lon);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
                Outils.createToast("Point de livraison activé. Vous avez choisi un guidage", pContext);
                navAp.setDestination(NavigationApps.Apps.valueOf(prefs.getString("pNavigateur", "GOOGLE")), dest);
                navAp.guideMe(true);
            }}
        WSrequest(null); // appel du ws pour indiquer que l'opération est commencée.
    }

        // utilisation de Volley pour l'appel au ws
    public void WSrequest(final JobParameters jobParameters) {
        // The base URL comes from the test or the production string resource, depending on the
        // SERVEUR_TEST preference.
        if (Prefs.getB(Prefs.Noms.SERVEUR_TEST)) {
            url = MainActivity.getCtx().getString(R.string.BASE_URL_API_TEST)+"dispatcher";
        } else {
            url = MainActivity.getCtx().getString(R.string.BASE_URL_API)+"dispatcher";
        }
        // gpsListner exists only after setStarded has run. From then on, arrival is checked before
        // each request.
        if (gpsListner != null)
            gpsListner.checkArrived(MainActivity.getCtx());

        token = Prefs.getS(Prefs.Noms.TOKEN);
        modDeb = Prefs.getB(Prefs.Noms.MODE_DEBUG);
        msgLog += "Appel WS sur " + url+"\n";

        // Site and tour are fixed when the request is built. token, currentId and pileMsgs are
        // read from the static fields when Volley calls getParams.
        final String lSite = Prefs.getS(Prefs.Noms.SITE);
        final String lId_tournee = Prefs.getS(Prefs.Noms.ID_TOURNEE);

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // A successful reply starts a new stack holding the current position, and
                        // the log in debug mode, for the next post. On error, the old stack is
                        // kept and grows.
                        pileMsgs =  new Message("", "");
                        pileMsgs.addMsg("position",Gps.track(MainActivity.getCtx()));
                        if (WebService.modDeb) {
                            Outils.createToast(WebService.msgLog,MainActivity.getCtx());
                            pileMsgs.addMsg("msgLog",JSONObject.quote(WebService.msgLog));
                        }

                        // Cleared after being copied, so each post carries only the log gathered
                        // since the previous reply.
                        msgLog = "";

                        try {
                            JSONObject obj = new JSONObject(response);
                            // A reply without "methode" throws here, and the catch below reports
                            // it.
                            String methodeRecu = obj.getString("methode");
                            msgLog += "Methode de retour du Ws : "+methodeRecu+"\n";
                            if (obj.has("msg")) {
                                r_message = obj.getString("msg");
                            } else {
                                r_message = "Aucune activité vous concernant actuellement en cours";
                            }
                            // r_message_test is updated whenever a screen shows the message.
                            r_messageChange = !r_message.equals(r_message_test); // On compare au message précedent

                            // A guided start consumes exactly one reply: its method handling is
                            // skipped once.
                            if (guideMe) { // besoin d'être guidé
                                    guideMe = false;
                            } else if (methodeRecu.equals("login")) { // Aucun token stocké -> faire le login
                                // The flag prevents a second Login screen while one is already
                                // open.
                                if (!MainActivity.loginEnCours) {
                                    Intent direLogin = new Intent(MainActivity.getCtx(), Login.class);
                                    direLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MainActivity.getCtx().startActivity(direLogin);
                                    MainActivity.loginEnCours = true;
                                }
                            } else if (methodeRecu.equals("choixTournee")) {
                                // datas is shared with listeItems. The list screen reopens only
                                // when the data text changed, the message changed, or a refresh
                                // was forced.
                                boolean pareil = datas.equals(obj.getString("data"));
                                datas = obj.getString("data");
                                if (!pareil || r_messageChange || MainActivity.forceRefresh) {
                                    MainActivity.forceRefresh = false;
                                    r_message_test = r_message;
                                    Intent direTournees = new Intent(MainActivity.getCtx(), ItemActivity.class);
                                    direTournees.putExtra("json", response);
                                    direTournees.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MainActivity.getCtx().startActivity(direTournees);
                                }
                            } else if (methodeRecu.equals("listeItems")) { // Cas de la methode listeItems

                                // listeItems means an activity is under way; track(true) starts
                                // the service only if it is not already active.
                                MainActivity.track(true, MainActivity.getCtx());
                                boolean pareil = datas.equals(obj.getString("data")); // comparaison avec les derniers items reçue
                                datas = obj.getString("data");





                                // Controle du changement de message
                                if (!pareil || r_messageChange || MainActivity.forceRefresh) {
                                    MainActivity.forceRefresh = false;
                                    r_message_test = r_message; // remplacemnt r_message du web service par r_message local
                                    // SITE and ID_TOURNEE are stored only when the screen
                                    // refreshes, and the following posts send them.
                                    Prefs.setS(Prefs.Noms.SITE,obj.getString("site"));
                                    Prefs.setS(Prefs.Noms.ID_TOURNEE,obj.getString("idTournee"));

                                    // envoi des informations qui seront dans items et itemActivity
                                    Intent direItmes = new Intent(MainActivity.getCtx(), ItemActivity.class);
                                    direItmes.putExtra("json", response);
                                    direItmes.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    MainActivity.getCtx().startActivity(direItmes);
                                }
                            } else if (methodeRecu.equals("guideMe")) { // Demande de guidage reçu
                                MainActivity.track(true, MainActivity.getCtx());
                            } else {
                                // For any other method, a message screen opens only when the
                                // message changed, but tracking is stopped on every such reply.
                                if (r_messageChange) {
                                    r_message_test = r_message;
                                    // Clearing listItemEnCours makes MainActivity.onCreate run its
                                    // full setup and show the message.
                                    MainActivity.listItemEnCours = false; // On provoque une relecture de la page
                                    Intent direHome = new Intent(MainActivity.getCtx(), MainActivity.class);
                                    direHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    direHome.putExtra("msgToDisplay",r_message);
                                    MainActivity.getCtx().startActivity(direHome);
                                }

                                MainActivity.track(false, MainActivity.getCtx());

                            }// else
                        } //try
                        catch (Exception e) {
                            // Any exception while handling the reply lands here. It is shown in a
                            // toast and queued as a quoted "msgLog" entry for the next post.
                            Outils.createToast("Message catché : " + e.getMessage()+"\nToken : "+token+" url : "+url+"\n\nmessage reçu : "+response, MainActivity.getCtx());
                            msgLog += e.getMessage();
                            pileMsgs.addMsg("msgLog",JSONObject.quote(e.getMessage()));
                        } //catch
                        // false tells JobScheduler not to retry. It is called only for job runs,
                        // never for the null calls from the loop or from the screens.
                        if (jobParameters != null) jobFinished(jobParameters, false);
                    }//onResponse
                },//anonyme Response.Listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a transmission error, the log is queued in pileMsgs and cleared, so
                        // the next successful post carries it.
                        Outils.createToast("ERREUR DE TRANSMISSION - "+ WebService.msgLog  , myCtxt);
                        pileMsgs.addMsg("msgLog",JSONObject.quote(WebService.msgLog));
                        WebService.msgLog="";
                        if (jobParameters != null) jobFinished(jobParameters, false);
                        } //ErrorListener
                    })  //Fin de la création de l'objet anonyme StringRequest
        {
            /**
             * Paramètres POST envoyés au ws
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                // currentId is 0 until setStarded sets it.
                params.put("id_commande",String.valueOf(MainActivity.currentId));
                params.put("site", lSite);
                params.put("id_tournee", lId_tournee);
                // "msgs" carries Message.toString output, e.g. { "position" : [ ... ] }.
                if (pileMsgs != null) {params.put("msgs",pileMsgs.toString());}
              return params;
            }
        };
        // Adding request to request queue
        getQueue().add(jsonObjReq);
    }

    /**
     * The one request queue of the app, also used by Login: created on the first request and
     * kept, so each request does not start new worker threads.
     */
    static RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(MainActivity.getCtx());
        }
        return queue;
    }

}
