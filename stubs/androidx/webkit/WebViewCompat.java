// Stand-in for androidx.webkit, which no registry reached here serves: only what the app calls.
// It works on the platform's own bridge, WebView.addJavascriptInterface.
package androidx.webkit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public final class WebViewCompat {

    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
                           boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private WebViewCompat() {
    }

    /**
     * Puts an object named jsObjectName into the page. Its postMessage(String) hands each message
     * to the listener on the UI thread, when the page's origin is one of allowedOriginRules.
     */
    public static void addWebMessageListener(WebView webView, String jsObjectName,
                                             Set<String> allowedOriginRules, WebMessageListener listener) {
        Handler ui = new Handler(Looper.getMainLooper());
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String message) {
                ui.post(() -> {
                    // The origin here comes from the WebView's current URL and must match a rule
                    // exactly, whereas androidx uses the posting frame's origin and accepts
                    // wildcard rules.
                    String origem = origemDe(webView.getUrl());
                    if (origem == null || !allowedOriginRules.contains(origem)) return;
                    // isMainFrame is always true and the reply proxy is null here; androidx
                    // reports the real frame and passes a proxy.
                    listener.onPostMessage(webView, new WebMessageCompat(message), Uri.parse(origem),
                            true, null);
                });
            }
        }, jsObjectName);
    }

    /** scheme://host[:port] of a URL, or null when it has no scheme or host. */
    private static String origemDe(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getHost() == null) return null;
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
