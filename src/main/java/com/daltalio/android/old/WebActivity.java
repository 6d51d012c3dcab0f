/*
 * Shows one page, whose URL comes from the "url" intent extra, in a WebView with JavaScript, DOM
 * storage, web database and app cache enabled, plus a Close button in the top bar that finishes
 * the activity. onCreate configures the WebView before setupTopBar loads the URL, so the client
 * below already governs the page's links.
 */
package com.daltalio.android.old;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltalio.android.R;
import com.daltalio.android.TextSource;
import com.daltalio.android.component.TopBar;
import com.daltalio.android.util.AssetReader;

public class WebActivity extends Activity implements TextSource {

    private WebView webView;

    private String language;

    private TopBar topBar;

    private AssetReader helper;

    @Override
    public String getDefaultLanguage() {
        // Returns null; the activity's own language field is read from R.string.default_language
        // instead.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = (String) this.getText(R.string.default_language);
        setContentView(R.layout.info);
        topBar = (TopBar) findViewById(R.id.info_actionview);
        webView = (WebView) findViewById(R.id.info_webview);

        helper = new AssetReader(this);
        configureWebView();
        // The intent must carry extras with a "url" string; null extras make setupTopBar throw
        // NullPointerException.
        setupTopBar(this.getIntent().getExtras());
    }

    private void configureWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("error", "ActivityNotFoundException:" + e.getLocalizedMessage());
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSupportZoom(true);

        settings.setDatabaseEnabled(true);
        settings.setDatabasePath("/data/data/" + this.getPackageName()
                + "/database");

        settings.setDomStorageEnabled(true);
        // 8,388,608 bytes (8 MiB) cap on the app cache, stored under /data/data/<package
        // name>/cache.
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        settings.setAppCachePath("/data/data/" + this.getPackageName()
                + "/cache");
        settings.setAppCacheEnabled(true);

        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);

    }

    private void setupTopBar(Bundle extras) {

        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebActivity.this.finish();
            }
        };

        topBar.addButton("Close", listener, topBar.getLeftContainer());

        webView.loadUrl(extras.getString("url"));

    }

}
