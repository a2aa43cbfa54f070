/*
 * Builds by hand the WebResourceRequest that the WebView engine would pass, so tests can call the
 * client's URL callbacks with a chosen URL, method, Accept header and frame flag.
 */
package br.obtavia.air;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

// Pedido que o motor do WebView faria (o WebView do Robolectric não carrega nada).
class Pedido implements WebResourceRequest {
    private final Uri url;
    private final String method;
    private final boolean mainFrame;
    private final Map<String, String> headers = new HashMap<String, String>();

    Pedido(String url, String method, String accept, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.method = method;
        this.mainFrame = mainFrame;
        // With a null accept, no headers are sent.
        if (accept != null) headers.put("Accept", accept);
    }

    // Documento HTML pedido com GET.
    static Pedido html(String url, boolean mainFrame) {
        return new Pedido(url, "GET", "text/html,*/*", mainFrame);
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    /**
     * Never a redirect and always with a user gesture.
     */
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return true; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
