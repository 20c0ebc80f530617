/*
 * Checks that the app-wide pause, resume and destroy calls reach the live ads: the web views of a
 * banner and a shown interstitial, and the controller script, which records guids. The test puts a
 * banner in a FrameLayout, shows an interstitial, and loads two natives, then pumps until every
 * one has reported. The expected guid list holds the banner, then the interstitial, so the natives
 * are not among the paused or resumed ads. Destroy releases all four ads.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class LifecycleTest extends SdkTestCase {

    @Test
    public void pauseResumeAndDestroyReachTheTagsAndTheController() throws Exception {
        Events events = new Events();
        initSdk();
        FrameLayout layout = new FrameLayout(app);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "banner-main", events);
        BravotraSDK.addBannerViewTo(banner, layout);
        BravotraSDK.loadBanner(banner);
        BravotraSDK.MFXInterstitial interstitial = BravotraSDK.createInterstitial(app, "interstitial-main", events);
        BravotraSDK.loadInterstitial(interstitial);
        pumpUntil("the interstitial to load", () -> events.has("interstitialLoaded"));
        BravotraSDK.showInterstitial(interstitial);
        // Robolectric does not launch started activities by itself, so the captured intent is used
        // below to build and set up the interstitial activity, which creates its HTML tag.
        pumpUntil("the interstitial's activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        BravotraSDK.loadNative(BravotraSDK.createNative(app, "native-main", events));
        // The two natives are what bring the release count after destroy up to four.
        BravotraSDK.loadNative(BravotraSDK.createNative(app, "native-main", events));
        pumpUntil("every ad", () -> events.has("bannerShown") && events.has("interstitialShown") && events.count("nativeLoaded") == 2);

        BannerInner inner = (BannerInner) layout.getChildAt(0);
        ShadowWebView bannerTag = shadowOf((android.webkit.WebView) inner.getChildAt(0));
        // The interstitial's web view is read from the activity's interstitialHtmlTag field by
        // reflection, then wrapped in its Robolectric shadow to see the pause and resume calls.
        ShadowWebView interstitialTag = shadowOf((android.webkit.WebView) getField(activity, "interstitialHtmlTag"));
        // JSONArray.toString gives the same compact form the controller returns, so the strings
        // can be compared directly, with the banner's guid first.
        String guids = new JSONArray().put(inner.getGuid()).put(activity.getGuid()).toString();

        BravotraSDK.onPause(app);
        assertTrue(bannerTag.wasOnPauseCalled());
        assertTrue(interstitialTag.wasOnPauseCalled());
        assertEquals(guids, evaluateInController("paused"));

        BravotraSDK.onResume(app);
        assertTrue(bannerTag.wasOnResumeCalled());
        assertTrue(interstitialTag.wasOnResumeCalled());
        assertEquals(guids, evaluateInController("resumed"));

        BravotraSDK.onDestroy(app);
        // The controller answers with a JSON value, so the length 4 comes back as the string "4".
        assertEquals("4", evaluateInController("released.length"));
    }
}
