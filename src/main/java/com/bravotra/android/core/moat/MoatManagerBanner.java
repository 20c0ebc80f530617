package com.bravotra.android.core.moat;

import android.content.Context;
import android.webkit.WebView;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.android.core.tags.BannerHtmlTag;

/**
 * Moat measurement for banners; the banner HTML tag holds the calls.
 */
public class MoatManagerBanner {

    /**
     * Both methods only delegate to BannerHtmlTag, where the Moat set-up and trackers live.
     */
    public static void StartMoatAnalytics(Context context) {
        BannerHtmlTag.StartMoatAnalytics(context);
    }

    public static WebAdTracker createTracker(WebView viewForTracking) {
        return BannerHtmlTag.createTracker(viewForTracking);
    }
}
