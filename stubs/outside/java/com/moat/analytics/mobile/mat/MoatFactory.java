package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

/**
 * Stand-in for the Moat ad-measurement SDK (not served here): makes trackers that measure nothing.
 */
public class MoatFactory {

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker(webView);
    }
}
