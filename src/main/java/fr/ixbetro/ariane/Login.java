/*
 * Collects a login and password, posts them with Volley to the "session-login" endpoint of the
 * live or test base URL, and handles the JSON answer. On code 1, the token and rights are saved in
 * the default SharedPreferences under pTOKEN and pDroit, MainActivity.loginEnCours is cleared and
 * MainActivity is started again; on any other code the server's message is shown. Opening the
 * screen cancels the scheduled background job first.
 */
package fr.ixbetro.ariane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fr.ixbetro.tools.Outils;
import fr.ixbetro.tools.Prefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Login extends Activity {

    private EditText UserEditText;
    private EditText PassEditText;
    private String user = "";
    JSONObject jsonObj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebService job is cancelled as soon as this screen is created; nothing in this class
        // schedules it again.
        BackService.dePlannifieService(MainActivity.getCtx());

        setContentView(R.layout.activity_login);

        // Find layout components
        UserEditText = findViewById(R.id.username);
        PassEditText = findViewById(R.id.password);

        Button getBn = findViewById(R.id.okbutton);
        getBn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // GET user PASS
                int usrSize = UserEditText.getText().length();
                int pssSize = PassEditText.getText().length();

                // Only empty fields are refused; text made only of spaces passes and is sent as
                // typed.
                if (usrSize == 0
                        || pssSize == 0) {
                    Outils.createToast(getResources().getString(R.string._ERR_LOGIN_SAISI), Login.this);

                } else {
                    user = UserEditText.getText().toString();
                    doLogin(user, PassEditText.getText().toString());
                }
            }
        });

    }

    /**
     * Hands RESULT_OK or RESULT_CANCELED and the given intent back to the caller, then closes the
     * screen.
     */
    private void quit(boolean pResult, Intent pIntent) {
        // On peut donc quitter le login
        setResult(pResult ? RESULT_OK : RESULT_CANCELED, pIntent);
        finish();
    }

    private void doLogin(final String pLogin, final String pPass) {
        // Request a string response from the provided URL.
        RequestQueue queue = WebService.getQueue();
        String url;
        // The test flag is read on each attempt, so changing it applies to the next tap on the
        // button.
        if (Prefs.getB(Prefs.Noms.SERVEUR_TEST)) {
            url = MainActivity.getCtx().getString(R.string.BASE_URL_API_TEST) + "session-login";
        } else {
            url = MainActivity.getCtx().getString(R.string.BASE_URL_API) + "session-login";
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                traiteReponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The message ends with the URL that was tried, so a wrong base address shows up
                // on screen.
                Outils.createToast(getResources().getString(R.string._ERR_LOGIN_CONNEXION) + url, Login.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("login", pLogin);
                params.put("passwd", pPass);
                return params;
            }
        };
        // Uses the queue shared with WebService; Volley delivers both callbacks on the main
        // thread, where the toasts and the activity start run.
        queue.add(stringRequest);
    }

    public void traiteReponse(String laReponse) {
        Intent intent;
        String TOKEN, Msg, droits;
        int code;
        Context ctx = MainActivity.getCtx();
        try {
            // msg and code are required; a refusal may come without token and droits, read as "".
            // Any other missing key or unreadable response is only printed.
            jsonObj = new JSONObject(laReponse);
            Msg = jsonObj.getString("msg");
            TOKEN = jsonObj.optString("token");
            droits = jsonObj.optString("droits");
            code = jsonObj.getInt("code");
            if (code == 1) {
                // commit writes synchronously, so the token and rights are stored before
                // MainActivity is started.
                SharedPreferences.Editor editr = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editr.putString("pTOKEN", TOKEN);
                editr.putString("pDroit", droits);
                editr.commit();
                //retour dans l'activité principale.
                MainActivity.loginEnCours = false;
                intent = new Intent(ctx, MainActivity.class);
                // CLEAR_TOP drops the activities above an existing MainActivity in its task;
                // NEW_TASK lets the start work from a context that is not this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ctx.startActivity(intent);
                finish();
            } else {
                Outils.createToast(Msg, this);
            }
        } catch (Exception e) {
            // Any failure, JSON or otherwise, is only printed; the user sees no message and stays
            // on this screen.
            e.printStackTrace();
        }

    }

}
