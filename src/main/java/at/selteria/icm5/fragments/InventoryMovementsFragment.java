/*
 * The item id comes from the arguments, or from saved state when that id is positive, and goes
 * into the URL together with the device hash and module inventory_movements. onCreateView starts a
 * load if the fragment is already visible. setUserVisibleHint starts one each time the fragment
 * becomes visible after its view exists, so every switch to it reloads the page. Each finished
 * page ends the loading state and clears the WebView cache.
 */
package at.selteria.icm5.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.views.StatisticsWebView;

/**
 * Shows one item's movement history as a server page in a WebView. It is loaded when the fragment
 * is visible and its view exists.
 */
public class InventoryMovementsFragment extends F5Fragment {

    Context context;

    private StatisticsWebView webView;

    private Object parameter;

    private String lastUrl = "";
    private String type = "";


    private Long inventoryId = -1L;

    public static InventoryMovementsFragment newInstance(long inventoryId) {
        InventoryMovementsFragment fragment = new InventoryMovementsFragment();

        Bundle args = new Bundle();
        args.putLong("inventoryId", inventoryId);
        fragment.setArguments(args);

        return fragment;
    }

    public InventoryMovementsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inventoryId = getArguments().getLong("inventoryId");
        context = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("inventoryId", inventoryId);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a positive saved id replaces the one from the arguments.
        if (savedInstanceState != null && savedInstanceState.getLong("inventoryId") > 0) {
            inventoryId = savedInstanceState.getLong("inventoryId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_inventorymovements, container, false);

        webView = (StatisticsWebView) rootView.findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.clearHistory();
        webView.clearCache(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                hideLoading();

                // Clearing the cache after every page makes the next visible load fetch current
                // movements.
                view.clearCache(true);
            }
        });

        // Covers a fragment that became visible before its view existed, when setUserVisibleHint
        // skipped loading.
        if (getUserVisibleHint()) {
            loadData();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The webView check skips calls that arrive before onCreateView; that method then does the
        // load itself.
        if (isVisibleToUser && webView != null) {
            loadData();
        }
    }

    public void loadData() {
        showLoading();

        String url = Globals.ServerSetting.RESPONSIVE_SERVICE_URL + "?mobilehash=" + Globals.getHash();
        url += "&module=inventory_movements";
        // Example: id 15 adds "&inventoryId=15"; an id that was never set goes out as "-1".
        url += "&inventoryId=" + inventoryId;

        webView.loadUrl(url);
    }

    @Override
    public void SendAction(Integer action, Object... data) {

    }
}
