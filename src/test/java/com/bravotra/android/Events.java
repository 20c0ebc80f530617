/*
 * Serves as the listener for all three ad kinds and appends each call to seen, so tests can wait
 * with has or count and compare the whole list, in order, through its string form.
 */
package com.bravotra.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the SDK's listener calls, in order, as "name" or "name:detail".
 */
public class Events implements BravotraSDK.MFXBannerListener, BravotraSDK.MFXInterstitialListener, BravotraSDK.MFXNativeListener {

    public final List<String> seen = new ArrayList<>();

    /**
     * Matches whole entries only: has("bannerClicked") is false when the entry is
     * bannerClicked:url, so callers pass the detail too.
     */
    public boolean has(String event) {
        return seen.contains(event);
    }

    /**
     * Counts exact matches, so a banner refresh shows up as count("bannerShown") rising from 1 to
     * 2.
     */
    public int count(String event) {
        int n = 0;
        for (String e : seen) {
            if (e.equals(event)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Failures and clicks keep their detail, the error code or the URL, after a colon; the other
     * calls record only their name.
     */
    @Override public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) { seen.add("bannerLoadFailed:" + code); }
    @Override public void onBannerLoaded(BravotraSDK.MFXBanner ad) { seen.add("bannerLoaded"); }
    @Override public void onBannerShown(BravotraSDK.MFXBanner ad) { seen.add("bannerShown"); }
    @Override public void onBannerClosed(BravotraSDK.MFXBanner ad) { seen.add("bannerClosed"); }
    @Override public void onBannerFinished(BravotraSDK.MFXBanner ad) { seen.add("bannerFinished"); }
    @Override public void onBannerClicked(BravotraSDK.MFXBanner ad, String url) { seen.add("bannerClicked:" + url); }

    @Override public void onInterstitialLoadFailed(BravotraSDK.MFXInterstitial ad, String code) { seen.add("interstitialLoadFailed:" + code); }
    @Override public void onInterstitialLoaded(BravotraSDK.MFXInterstitial ad) { seen.add("interstitialLoaded"); }
    @Override public void onInterstitialShown(BravotraSDK.MFXInterstitial ad) { seen.add("interstitialShown"); }
    @Override public void onInterstitialClosed(BravotraSDK.MFXInterstitial ad) { seen.add("interstitialClosed"); }
    @Override public void onInterstitialFinished(BravotraSDK.MFXInterstitial ad) { seen.add("interstitialFinished"); }
    @Override public void onInterstitialClicked(BravotraSDK.MFXInterstitial ad, String url) { seen.add("interstitialClicked:" + url); }

    /**
     * Native clicks carry no URL, unlike banner and interstitial clicks.
     */
    @Override public void onNativeLoaded(BravotraSDK.MFXNative ad) { seen.add("nativeLoaded"); }
    @Override public void onNativeImagesReady(BravotraSDK.MFXNative ad) { seen.add("nativeImagesReady"); }
    @Override public void onNativeLoadFailed(BravotraSDK.MFXNative ad, String code) { seen.add("nativeLoadFailed:" + code); }
    @Override public void onNativeClicked(BravotraSDK.MFXNative ad) { seen.add("nativeClicked"); }
}
