/*
 * Injects ErpDownloads.INJECTED_SCRIPT into each page that finishes loading from the ERP origin,
 * and only while ErpDownloads.ativo is set; isAllowedErpUrl is the origin check that the tests
 * also call directly.
 */
package br.com.qualaza.erp;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ErpWebViewClient extends WebViewClient {

    private static final Uri ERP = Uri.parse(ErpDownloads.ORIGEM);

    // URL ou origem do ERP: mesmo esquema, host e porta de ErpDownloads.ORIGEM.
    static boolean isAllowedErpUrl(Uri uri) {
        // getPort gives -1 when no port is written, so ORIGEM + ":8443" (8443 against -1) is
        // refused; a null URI fails before any getter runs.
        return uri != null
                && ERP.getScheme().equalsIgnoreCase(uri.getScheme())
                && ERP.getHost().equalsIgnoreCase(uri.getHost())
                && ERP.getPort() == uri.getPort();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // O proprio script evita instalar duas vezes.
        if (ErpDownloads.ativo && url != null && isAllowedErpUrl(Uri.parse(url))) {
            view.evaluateJavascript(ErpDownloads.INJECTED_SCRIPT, null);
        }
    }
}
