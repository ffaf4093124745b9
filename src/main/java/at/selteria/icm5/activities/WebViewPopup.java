package at.selteria.icm5.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;

/**
 * Zeigt eine Seite des Responsive-Service ("type" = Modul, z.B. inventory_nfc oder articles) mit
 * dem Titel "title". Ein optionaler Parameter (z.B. die Tag-ID) geht als "value" mit. Wählt die
 * Seite einen Eintrag (Android.choose(id, title)), kommt er als "ID"/"TITLE" zurück.
 */
public class WebViewPopup extends F5BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewpopup);
        loadToolBar();

        Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(extras.getString("title", ""));

        String url = Globals.ServerSetting.RESPONSIVE_SERVICE_URL + "?mobilehash=" + Globals.getHash()
                + "&module=" + extras.getString("type", "");
        if (extras.containsKey("parameterId"))
            url += "&value=" + Uri.encode(String.valueOf(Parameter.GetParameter(extras)));

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(this, "Android");
        webView.loadUrl(url);
    }

    // Auswahl aus der Seite: Ergebnis mit ID und TITLE zurückgeben
    @JavascriptInterface
    public void choose(String id, String title) {
        Intent result = new Intent();
        result.putExtra("ID", id);
        result.putExtra("TITLE", title);
        setResult(RESULT_OK, result);
        finish();
    }
}
