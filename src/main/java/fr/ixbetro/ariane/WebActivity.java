package fr.ixbetro.ariane;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Détails d'un point à livrer : la page "url" que donne le serveur.
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        setContentView(page);
        page.loadUrl(getIntent().getStringExtra("url"));
    }
}
