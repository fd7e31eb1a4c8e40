/*
 * Loads a building payment web page into a WebView and covers it with a fading overlay until the
 * page finishes or fails. onCreate builds baseUrl from OxsUtils.BASE_URL plus
 * ApiPaths.vaadPaymentPath, passed through OxsUtils.mapToWebHost. It pops the fragment when there
 * is no user info, the role id is not 0, or payments are disabled in the app config. onCreateView
 * takes the building Invoice and building id from the arguments, and onViewCreated then configures
 * the WebView and loads the joined URL. Readiness, load and error events go to an optional
 * BuildingPaymentsView listener.
 */
package il.co.lordezo.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import network.ApiError;
import il.co.lordezo.manager_app.R;

import app.billing.Invoice;

import callbacks.ApiCallback;
import callbacks.BuildingPaymentsView;
import callbacks.ErrorCallback;

import app.api.ApiPaths;

import org.json.JSONObject;

/**
 * Shows the building payment web page. baseUrl, buildingId and apartmentId must all be set before
 * setupWebView runs, because it joins them into the URL it loads.
 */
public class BuildingWebFragment extends Fragment implements ApiCallback, View.OnClickListener {

    /**
     * Invoice read from the arguments under "OXS_BUILDING_APARTMENT" in onCreateView; its paying
     * entities supply apartmentId.
     */
    public Invoice building;
    /**
     * Optional receiver of onWebViewReady, onPageLoaded and onPageError; null after the
     * no-argument constructor.
     */
    private BuildingPaymentsView webListener;
    /**
     * When set, it receives an ApiError with code 0 and the payments body text if onCreate refuses
     * access.
     */
    private ErrorCallback callback;
    private WebView webView;
    /**
     * Each starts empty, so an id that is never set leaves an empty path segment: base ".../pay"
     * with building "12" and no apartment loads ".../pay/12/".
     */
    private String baseUrl = "", buildingId = "", apartmentId = "";
    private AlphaAnimation fadeOutAnimation, fadeInAnimation;
    private FrameLayout overlayView;

    /**
     * The one the system uses to recreate the fragment; webListener then stays null, and every
     * use of it checks for that.
     */
    public BuildingWebFragment() {
    }

    public BuildingWebFragment(BuildingPaymentsView listener) {
        webListener = listener;
    }

    /**
     * Sets apartmentId to the payer id of the first non-null paying entity; with no building or no
     * entities, apartmentId keeps its current value.
     */
    private void setApartmentFromBuilding(Invoice building) {
        if (building == null)
            return;
        if (building.payingEntities == null || building.payingEntities.size() == 0)
            return;
        for (int i = 0; i < building.payingEntities.size(); i++) {
            Invoice.PayingEntity entity = building.payingEntities.get(i);
            // Null entries are skipped, so for entities [null, A, B] the apartment comes from A.
            if (entity == null)
                continue;
            apartmentId = entity.payer.id;
            break;
        }
    }

    /*
     * ===================================
     * Private Methods
     * ===================================
     */

    private void setOverlayVisible(boolean visible) {
        // Fades the overlay in or out over 200 ms. overlayView must already be found in
        // onViewCreated, and every call here comes after that point.
        if (visible) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
            overlayView.setAnimation(fadeInAnimation);
            overlayView.setVisibility(View.VISIBLE);
        } else {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(200);
            overlayView.setAnimation(fadeOutAnimation);
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends the ids to baseUrl for the page loaded. For example, base ".../pay" with building
     * "12" and apartment "7" loads ".../pay/12/7", on every call (each new view).
     */
    private void setupWebView() {
        // JavaScript and DOM storage are enabled for the page, and LOAD_NO_CACHE makes every load
        // go to the network instead of the cache.
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowContentAccess(true);
        // The clients are set before loadUrl so the first page's finish or error reaches
        // OxsWebViewClient, which hides the overlay.
        webView.setWebViewClient(new OxsWebViewClient());
        webView.setWebChromeClient(new OxsWebChromeClient());
        // Remote debugging of web contents is switched on only when the app is built debuggable;
        // the setting is static and applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        String url = baseUrl + "/" + buildingId + "/" + apartmentId;
        webView.loadUrl(url);
        // The listener gets the WebView as soon as loading starts, before the page has finished.
        if (webListener != null)
            webListener.onWebViewReady(webView);
        OxsUtils.log(OxsUtils.LogLevel.DEBUG, BuildingWebFragment.class.getName() + ".setupWebview() loading webview with url: " + url);
    }

    /*
     * ===================================
     * External Methods
     * ===================================
     */

    public void closeFragment() {
        // Pops the top back-stack entry; the fragment must be attached, since getActivity() is
        // dereferenced.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /*
     * ===================================
     * Overrides
     * ===================================
     */

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getContext();
        webView = view.findViewById(R.id.webView);
        overlayView = view.findViewById(R.id.loadingOverlay);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_UP with WebView history goes back a page and consumes the key;
                // otherwise returning false lets the back press reach the activity.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && keyEvent.getAction() == KeyEvent.ACTION_UP && webView.canGoBack()) {
                    webView.goBack();
                    OxsUtils.log(OxsUtils.LogLevel.DEBUG, getClass().getName() + ".onViewCreated() Back page on webview");
                    return true;
                }
                return false;
            }
        });
        // Loading starts before the overlay is shown; onPageFinished or onReceivedError hides it
        // again.
        setupWebView();
        setOverlayVisible(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext();
        baseUrl = OxsUtils.BASE_URL + ApiPaths.vaadPaymentPath;
        baseUrl = OxsUtils.mapToWebHost(baseUrl);
        // Access needs user info, role id 0 and payments enabled. Failing any of these reports the
        // error if a callback is set, and pops the fragment.
        if (OxsManager.getUserInfo() == null || OxsManager.getUserInfo().getRoleId() != 0 || !OxsManager.appConfig.payments.enabled) {
            if (callback != null)
                callback.onError(new ApiError(0, OxsManager.appConfig.payments.body));
            closeFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_building_web, container, false);
        Bundle args = getArguments();
        if (args != null) {
            try {
                // A value under "OXS_BUILDING_APARTMENT" that is not an Invoice throws
                // ClassCastException here. The catch below prints it and the view is still
                // returned, so buildingId and apartmentId may stay empty.
                building = (Invoice) args.getSerializable("OXS_BUILDING_APARTMENT");
                buildingId = args.getString("OXS_BUILDING_ID");
                setApartmentFromBuilding(building);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSuccess(JSONObject response) {

    }

    @Override
    public void onError(ApiError error) {

    }

    @Override
    public void onEvent(JSONObject message) {

    }

    /*
     * ===================================
     * Inner Classes
     * ===================================
     */

    private class OxsWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (webListener != null)
                webListener.onPageLoaded(view, url);
            setOverlayVisible(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The error is logged, the overlay is hidden so it does not stay over a failed page,
            // and the error is passed to the listener.
            super.onReceivedError(view, request, error);
            OxsUtils.log(OxsUtils.LogLevel.ERROR, OxsWebViewClient.class.getName() + ".MyWebViewClient.onReceivedError() " + error);
            setOverlayVisible(false);
            if (webListener != null)
                webListener.onPageError(view, request, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        /**
         * Every link is loaded into this same WebView rather than leaving the app; the deprecated
         * String overload below does the same for callers that use it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
    }

    /**
     * Each JavaScript dialog hook defers to the default WebChromeClient behaviour.
     */
    private class OxsWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
