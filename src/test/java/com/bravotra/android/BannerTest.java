/*
 * Drives banners end to end against the test server: loading into a layout, the shown ad's click
 * URL and page settings, the parameters the controller records, refresh timing by the
 * publication's rate and by the app's, a refresh that switches to video, and the three ways a load
 * fails. Waits are made with pumpUntil on the listener calls that Events records.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BannerVideoTag;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

import stubs.ShadowRhinoWebView;

public class BannerTest extends SdkTestCase {

    private final Events events = new Events();
    /**
     * JUnit makes a new test object for each test, so every test starts with an empty layout and
     * an empty event list.
     */
    private final FrameLayout layout = new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());

    /**
     * Returns as soon as the load is started; callers wait for bannerShown themselves.
     */
    private BravotraSDK.MFXBanner loadBanner(String invh) {
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, invh, events);
        BravotraSDK.addBannerViewTo(banner, layout);
        BravotraSDK.loadBanner(banner);
        return banner;
    }

    @Test
    public void bannerLoadsIntoTheLayoutWithItsAdAndRefreshesAtThePublicationsRate() throws Exception {
        initSdk();
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "banner-main", events);
        BravotraSDK.setBannerFloorPrice(banner, 0.5f);
        BravotraSDK.setBannerAdapterName(banner, "mediation");
        BravotraSDK.addBannerViewTo(banner, layout);
        BravotraSDK.loadBanner(banner);

        pumpUntil("the banner to show", () -> events.has("bannerShown"));
        assertEquals("[bannerLoaded, bannerShown]", events.seen.toString());
        // The layout's first child is the BannerInner, and the ad's tag is its first child.
        BannerInner inner = (BannerInner) layout.getChildAt(0);
        BannerHtmlTag tag = (BannerHtmlTag) inner.getChildAt(0);
        JSONObject ad = new JSONObject(tag.adJSONString());
        // The expected click URL carries this banner's guid, so the ad shown must be the one
        // served for this banner.
        assertEquals(server.base() + "/ssp/click/banner-" + inner.getGuid(), ad.getJSONObject("json").getString("click"));
        // In an app that is not debuggable the ad's page can't be inspected, nor load plain HTTP
        // content into a secure page.
        assertFalse(ShadowRhinoWebView.isWebContentsDebuggingEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, tag.getSettings().getMixedContentMode());

        // The controller's record of the request: the floor price of 0.5 arrives as r_floor and
        // the width of 320 as adspace_width.
        JSONObject params = new JSONObject(evaluateInController("loads.banner"));
        assertEquals(0.5, params.getDouble("r_floor"), 0.0);
        assertEquals(320, params.getInt("adspace_width"));
        assertEquals("mediation", MFXStorage.sharedInstance(app).getPrefString("adapter_name", ""));

        // 29 s after showing there is still one show, and one more second brings the second: this
        // publication refreshes every 30 s.
        advance(Duration.ofSeconds(29));
        assertEquals(1, events.count("bannerShown"));
        advance(Duration.ofSeconds(1));
        pumpUntil("the refresh", () -> events.count("bannerShown") == 2);
    }

    private void assertShownAgainAfter(int seconds) {
        // For example with 45: after 44 s the count is unchanged, and the 45th second must bring
        // exactly one more show.
        int shown = events.count("bannerShown");
        advance(Duration.ofSeconds(seconds - 1));
        assertEquals(shown, events.count("bannerShown"));
        advance(Duration.ofSeconds(1));
        pumpUntil("the refresh after " + seconds + " s", () -> events.count("bannerShown") == shown + 1);
    }

    @Test
    public void appRefreshRateAppliesWhenZeroOrTenSecondsAndMoreElseTheConfigsRate() {
        initSdk();
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, "banner-app-rate", events);
        BravotraSDK.setBannerRefresh(banner, 5);
        BravotraSDK.loadBanner(banner);
        pumpUntil("the banner to show", () -> events.has("bannerShown"));

        // 5 s is under ten, so it is ignored and this inventory's own rate of 45 s applies.
        assertShownAgainAfter(45);
        // A new rate counts only from the refresh after the one already scheduled: after setting
        // 30 the next show still comes at 45 s, and the one after at 30 s.
        BravotraSDK.setBannerRefresh(banner, 30);
        assertShownAgainAfter(45);
        // Likewise 0 lets the scheduled 30 s refresh happen and then stops refreshing, so five
        // more minutes leave the count at 4: the first show plus three refreshes.
        BravotraSDK.setBannerRefresh(banner, 0);
        assertShownAgainAfter(30);
        advance(Duration.ofMinutes(5));
        assertEquals(4, events.count("bannerShown"));
    }

    @Test
    public void aRefreshThatBringsAVideoAdReplacesTheHtmlAd() throws Exception {
        initSdk();
        loadBanner("banner-main");
        pumpUntil("the banner to show", () -> events.has("bannerShown"));
        // Changing the stored publication to video makes the next refresh bring a video ad.
        MFXConfiguration.sharedInstance(app).getPublicationForInvh("banner-main").put("format", "video");

        advance(Duration.ofSeconds(30));
        pumpUntil("the refresh", () -> events.count("bannerShown") == 2);
        BannerInner inner = (BannerInner) layout.getChildAt(0);
        // One child only: the HTML tag is replaced, not kept beside the video tag.
        assertEquals(1, inner.getChildCount());
        assertTrue(inner.getChildAt(0) instanceof BannerVideoTag);
    }

    @Test
    public void videoBannerPlaysItsVastUrlThroughTheVideoTag() throws Exception {
        initSdk();
        loadBanner("banner-video");
        pumpUntil("the banner to show", () -> events.has("bannerShown"));

        BannerInner inner = (BannerInner) layout.getChildAt(0);
        BannerVideoTag tag = (BannerVideoTag) inner.getChildAt(0);
        JSONObject ad = new JSONObject(tag.adJSONString());
        // The first VAST URL is the one built from this banner's guid.
        assertEquals(server.base() + "/ssp/vast/banner-" + inner.getGuid() + ".xml", ad.getJSONArray("vastArray").getString(0));
    }

    @Test
    public void loadFailsWithoutNetworkBeforeInitAndForAnUnknownInventory() {
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, "banner-main", events));
        // Before init the failure is reported at once, with no pumping.
        assertEquals("[bannerLoadFailed:Bravotra SDK not initialized]", events.seen.toString());

        initSdk();
        loadBanner("unknown-inventory");
        // An unknown inventory fails only after the server answers, hence the wait.
        pumpUntil("the failure", () -> events.seen.size() == 2);
        assertEquals("bannerLoadFailed:No fill", events.seen.get(1));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails at once, as the assertion right after it shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        loadBanner("banner-main");
        assertEquals("bannerLoadFailed:No internet connection", events.seen.get(2));
    }
}
