package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

/**
 * Stand-in for the Moat ad-measurement SDK (not served here): a tracker of one ad view that only
 * reports its start and stop to its listener.
 */
public class WebAdTracker {
    private final WebView webView;
    private TrackerListener listener = null;

    WebAdTracker(WebView webView) {
        this.webView = webView;
    }

    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    public void startTracking() {
        if (listener != null) {
            listener.onTrackingStarted("tracking " + webView);
        }
    }

    public void stopTracking() {
        if (listener != null) {
            listener.onTrackingStopped("stopped " + webView);
        }
    }
}
