/*
 * Shows a web page in an in-app WebView, taking the address from the url extra and the heading
 * from the title extra, or from name when title is empty. Back presses, from the system or from
 * the header back area, step through the WebView history before closing the activity.
 */
package com.altavan;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavik.sunflo.R;

public class PrivacyActivity extends BaseActivity {
    private WebView webView;

    @Override
    public void onBackPressed() {
        // webView is null before onCreate assigns it, in which case back closes the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // With an empty or missing url nothing is loaded and the page stays blank.
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra("name");
        }

        TextView tvTitle = findViewById(R.id.tv_title);
        // An empty title leaves the layout's default heading in place.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        LinearLayout llBack = findViewById(R.id.ll_back);
        llBack.setOnClickListener(v -> onBackClicked(v));

        webView = findViewById(R.id.wv_content);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the page, while file access, saved passwords
        // and the HTTP cache are turned off; LOAD_NO_CACHE makes each load fetch fresh content.
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page whose certificate fails validation is not loaded.
                handler.cancel();
            }
        });

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void onBackClicked(View v) {
        // Routed through onBackPressed so the header button follows the same history-first rule.
        onBackPressed();
    }
}
