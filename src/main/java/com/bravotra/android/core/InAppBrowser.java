package com.bravotra.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens an ad's click-through: in the phone's own browser when the publication asks for it
 * (features.openInExternal), else in this full-screen in-app browser, which the back key closes.
 */
public class InAppBrowser extends Activity {

    private static final String EXTRA_URL = "url";

    /**
     * invh names the publication whose features decide between the external browser and this one.
     */
    public static void OpenBrowserWithURL(Context ctx, String url, String invh) {
        Intent intent;
        if (MFXConfiguration.sharedInstance(ctx).openInExternal(invh)) {
            // The URL travels as the intent's data, and Android picks the app that opens it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            intent = new Intent(ctx, InAppBrowser.class);
            intent.putExtra(EXTRA_URL, url);
        }
        // The context may be the application's, which can only start an activity in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // JavaScript is on for every page opened here.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client of its own the WebView follows the page's links itself.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
