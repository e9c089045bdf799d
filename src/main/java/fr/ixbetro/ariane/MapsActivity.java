/*
 * Shows items from a JSON extra as map markers. onCreate loads the layout and asks the map
 * fragment for the map asynchronously. onMapReady parses the "markers" extra: each entry of its
 * "data" array gives id, titre, contenu, couleur and a "gps" text. It then adds one marker per
 * item, titled with titre.
 */
package fr.ixbetro.ariane;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called on this activity once the map can be used.
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Ajoute un marqueur par item et centre la caméra dessus
        ArrayList<Item> mItems = new ArrayList<>();
        JSONObject jsonObj = null;
        Intent intent = getIntent();
        String jsonMarkers = intent.getStringExtra("markers");

        // A JSONException stops the loop, but items parsed before it stay in mItems and are still
        // drawn below.
        try {
            jsonObj = new JSONObject(jsonMarkers);
            JSONArray datasSrc =  jsonObj.getJSONArray("data");

            for (int i = 0; i < datasSrc.length(); i++) {

                JSONObject data = datasSrc.getJSONObject(i);
                Item item = new Item(data.getString("id"), data.getString("titre"),data.getString("contenu"),data.getString("couleur"));
                // gps must read "lat, lon" with a comma and one space, e.g. "45.5, 4.8" gives lat
                // 45.5 and lon 4.8. Other separators leave a single element, and the index or
                // number parse then throws something this catch does not handle.
                String [] latLonStr = data.getString("gps").split(", ");
                item.lat = Double.parseDouble(latLonStr[0]);
                item.lon = Double.parseDouble(latLonStr[1]);
                mItems.add(item);
            }
                } //try

        catch (final JSONException e) {
            // Only a toast reports the parse error; the map still opens with whatever markers were
            // built.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Json parsing error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
        } // catch

        // The camera moves to each marker in turn, so it ends centred on the last item at zoom 14.
        // With no items, the camera is not moved.
        for (int i = 0; i < mItems.size() ; i++) {
            LatLng point = new LatLng(mItems.get(i).lat, mItems.get(i).lon);
            mMap.addMarker(new MarkerOptions().position(point).title(mItems.get(i).titre));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(point));
            float zoom = 14;
            mMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }

    }
}
