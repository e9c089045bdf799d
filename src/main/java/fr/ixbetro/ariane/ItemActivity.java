/*
 * Shows a list built from the JSON passed in the intent's "json" extra: either routes to choose
 * from or delivery points. affich turns the "data" array into Item objects and hands them to
 * ItemAdapter together with "methode", which picks the row layout. A tapped item without gps
 * selects a route through Prefs and a new WSrequest; an item with gps starts a delivery through
 * MainActivity.ws.setStarded. MainActivity.listItemEnCours is true while the activity exists and
 * false after onDestroy.
 */
package fr.ixbetro.ariane;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.ixbetro.tools.Outils;
import fr.ixbetro.tools.Prefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity extends Activity {

    ItemAdapter adapter;
    ArrayList<Item> items;
    ListView listView;
    /**
     * Static, so the map menu action sends the last payload shown by any instance.
     */
    private static String JSONitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        affich(getIntent());
        MainActivity.listItemEnCours = true;
    }

    @Override
    protected void onNewIntent(Intent pItent) {
        super.onNewIntent(pItent);
        // When the running instance receives a new intent, the list is rebuilt from its payload
        // instead of the old one.
        affich(pItent);
        MainActivity.listItemEnCours = true;
    }

    /**
     * Fin de l'activité
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.listItemEnCours = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_quit:
                finish();
                break;
            case R.id.SelectTournee:
                // Both values are emptied before WSrequest(null), so the next request carries no
                // selected site or route.
                Prefs.setS(Prefs.Noms.SITE, "");
                Prefs.setS(Prefs.Noms.ID_TOURNEE, "");
                MainActivity.ws.WSrequest(null);
                break;
            case R.id.MapActivity:
                Intent map = new Intent(ItemActivity.this, MapsActivity.class);
                map.putExtra("markers", JSONitems);
                startActivity(map);
            break;
        }
        return true;
    }

    protected void affich(Intent mIntent) {

        JSONObject jsonObj;

        // The layout is inflated again on every call, so the title, list and adapter are fresh for
        // each payload.
        setContentView(R.layout.activity_item);
        TextView titre = findViewById(R.id.titrepage);
        items = new ArrayList<>();
        listView = findViewById(R.id.list);
        JSONitems = mIntent.getStringExtra("json");
        try {
            // Requires "methode", "data", "msg" and, in each element, id, titre, contenu and
            // couleur; a missing key throws JSONException and skips the remaining steps, including
            // the adapter if it comes before it.
            jsonObj = new JSONObject(JSONitems);
            if(jsonObj.getString("methode").equals("listeItems")){
                //affichage de la liste des items à livrer
                titre.setText("Choisissez votre point à livrer");
            }
            JSONArray tabJson = jsonObj.getJSONArray("data");
            for (int i = 0; i < tabJson.length(); i++) {
                JSONObject o = tabJson.getJSONObject(i);
                Item item = new Item(
                        o.getString("id"),
                        o.getString("titre"),
                        o.getString("contenu"),
                        o.getString("couleur")
                );
                // An absent or JSON-null gps leaves item.gps null, which later marks the row as a
                // route; when gps is present, url is required as well.
                if (!o.isNull("gps")) {
                    item.gps = o.getString("gps");
                    item.url = o.getString("url");
                }
                items.add(item);
            }
            adapter = new ItemAdapter(items, jsonObj.getString("methode"), this);

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                    Item item = items.get(position);
                    if (item.gps == null) {
                        //choix d'une tournée.
                        Prefs.setS(Prefs.Noms.SITE, item.titre);
                        Prefs.setS(Prefs.Noms.ID_TOURNEE, item.id);
                        MainActivity.ws.WSrequest(null);
                    } else {
                        // guide vers un point à livrer.
                        double lat = 0., lon = 0.;
                        // Splits on comma plus space: "48.85, 2.35" gives lat 48.85 and lon 2.35,
                        // while a value without that separator leaves both at 0.
                        String[] gps = item.gps.split(", ");
                        if (gps.length > 1) {
                            lat = Double.parseDouble(gps[0]);
                            lon = Double.parseDouble(gps[1]);
                        }
                        Outils.createToast("Point de livraison activé.", ItemActivity.this);
                        // Passes false where the adapter's guide button passes true.
                        MainActivity.ws.setStarded(item.id, lat, lon, ItemActivity.this, false);
                    }
                }
            });
            if(jsonObj.getString("msg").length() > 0) {
                Outils.createDialog("Informations importantes de votre gestionnaire", jsonObj.getString("msg"), this);
            }
        } catch (final JSONException e) {
            // affich runs from lifecycle callbacks on the UI thread, so this toast is shown
            // straight away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Json parsing error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.i("erreur ",e.getMessage());
                }});
        }
        // The flag is reset before navAp.guideMe is called, so only the first affich after it was
        // set triggers guidance; this step runs even after a parse error.
        if(WebService.guideMe){
            WebService.guideMe = false;
            WebService.navAp.guideMe(true);
        }
    }

    public void affichDetails(){

    }

}
