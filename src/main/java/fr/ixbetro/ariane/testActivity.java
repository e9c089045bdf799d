/*
 * Shows on screen the text Message builds for two "position" bodies, which merge into one array,
 * and one "alerte" body inserted as given, to check the format sent to the server.
 */
package fr.ixbetro.ariane;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class testActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        TextView affiche = findViewById(R.id.affiche);
        Message msgTest = new Message("position","45.326, 546687.3232");
        msgTest.addMsg("position","8569.6564, 857687.3565");

        msgTest.addMsg("alerte", "{ \"id\" : \"055\", \"nom\" = \"start\"}");
        affiche.setText(msgTest.toString());

    }
}
