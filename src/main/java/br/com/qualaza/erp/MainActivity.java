/*
 * Shows the ERP in a single WebView with JavaScript on and ErpWebViewClient installed. The
 * ErpDownloads bridge is registered before the first load so the page finds it, and onDestroy
 * shuts it down through encerrar.
 */
package br.com.qualaza.erp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    private ErpDownloads erpDownloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ErpWebViewClient());
        erpDownloads = new ErpDownloads(this, webView);
        erpDownloads.registrar();
        setContentView(webView);
        webView.loadUrl(ErpDownloads.ORIGEM);
    }

    @Override
    protected void onDestroy() {
        // encerrar clears ErpDownloads.ativo, as depoisDeEncerrarIgnora checks, so later saves and
        // page loads do nothing.
        erpDownloads.encerrar();
        super.onDestroy();
    }
}
