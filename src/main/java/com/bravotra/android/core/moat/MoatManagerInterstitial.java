package com.bravotra.android.core.moat;

import android.webkit.WebView;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.android.core.tags.BannerHtmlTag;

/**
 * Moat measurement for interstitials: the same tracker as for banners.
 */
public class MoatManagerInterstitial {

    /**
     * This delegates to the banner tag, so interstitial views are tracked the same way as banners.
     */
    public static WebAdTracker createTracker(WebView viewForTracking) {
        return BannerHtmlTag.createTracker(viewForTracking);
    }
}
