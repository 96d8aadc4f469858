package br.com.qualaza.erp;

import android.net.Uri;
import android.webkit.WebViewClient;

public class ErpWebViewClient extends WebViewClient {

    private static final Uri ERP = Uri.parse(ErpDownloads.ORIGEM);

    // URL ou origem do ERP: mesmo esquema, host e porta de ErpDownloads.ORIGEM.
    static boolean isAllowedErpUrl(Uri uri) {
        return uri != null
                && ERP.getScheme().equalsIgnoreCase(uri.getScheme())
                && ERP.getHost().equalsIgnoreCase(uri.getHost())
                && ERP.getPort() == uri.getPort();
    }
}
