/*
 * Opens the page named by the intent's url extra; subclasses change only getLayout, which onCreate
 * calls before it looks up the WebView.
 */
package com.draretix.weblive.view;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.draretix.weblive.R;

/**
 * Shows the page of the "url" extra in the WebView webView; links open in the same WebView.
 */
public class LiveWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView; with no client set,
        // WebView hands clicked links to the system.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * The layout that holds the WebView webView.
     */
    protected int getLayout() {
        return R.layout.activity_web_view;
    }
}
