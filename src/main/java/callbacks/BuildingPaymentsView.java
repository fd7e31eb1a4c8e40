/*
 * WebView lifecycle hooks: the view is ready, a page finished loading with its URL, or a resource
 * request failed. It has no ErrorCallback.
 */
package callbacks;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public interface BuildingPaymentsView {
    void onWebViewReady(WebView webView);
    void onPageLoaded(WebView webView, String url);
    void onPageError(WebView webView, WebResourceRequest request, WebResourceError error);
}
