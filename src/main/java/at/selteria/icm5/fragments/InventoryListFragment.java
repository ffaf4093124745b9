/*
 * Shows the inventory list as a server page in a WebView, addressed by the responsive service URL,
 * the device hash and module inventory_nfc. When a loaded page's URL contains
 * "#openinventoryitem", the text after the last '#', minus that marker, is taken as an item id and
 * the inventory item screen opens with it. The floating button opens the same screen with "-1" as
 * the id. showLoading and hideLoading are overridden so the button is hidden while a page loads.
 */
package at.selteria.icm5.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.views.StatisticsWebView;

import com.melnykov.fab.FloatingActionButton;

public class InventoryListFragment extends F5Fragment {

    Context context;

    private StatisticsWebView webView;

    private LinearLayout layout;

    FloatingActionButton fab;

    public static InventoryListFragment newInstance() {
        InventoryListFragment fragment = new InventoryListFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    public InventoryListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_inventorylist, container, false);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);

        webView = (StatisticsWebView) rootView.findViewById(R.id.webview);

        // Uses a hardware layer from API 19 on and a software layer below that.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // History and cache are cleared each time the view is created, so the list is fetched
        // fresh.
        webView.clearHistory();
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());

        layout = (LinearLayout) rootView.findViewById(R.id.layout);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Every finished page ends the loading state, including navigations that only
                // change the anchor.
                hideLoading();

                if (url.contains("#openinventoryitem")) {

                    // Example: ".../page#openinventoryitem42" splits to a last part of
                    // "openinventoryitem42", and removing the marker leaves "42".
                    String[] urlParts = url.split("#");
                    String id = urlParts[urlParts.length - 1];
                    id = id.replace("openinventoryitem", "");

                    Interface.StartIntent("inventoryitem", context, Parameter.SetParameter(id));

                }

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes "-1" where a list click passes an item id.
                Interface.StartIntent("inventoryitem", context, Parameter.SetParameter("-1"));
            }
        });

        loadData();

        return rootView;
    }

    @Override
    public void showLoading() {
        super.showLoading();

        fab.hide();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();

        fab.show();

    }

    public void loadData() {
        // The button stays hidden until onPageFinished calls hideLoading.
        showLoading();

        // INVENTORY_NFC
        String url = Globals.ServerSetting.RESPONSIVE_SERVICE_URL + "?mobilehash=" + Globals.getHash();
        url += "&module=inventory_nfc";

        // onPageFinished ends the loading state started above.
        webView.loadUrl(url);
    }

    /**
     * This fragment reacts to no actions.
     */
    @Override
    public void SendAction(Integer action, Object... data) {

    }
}
