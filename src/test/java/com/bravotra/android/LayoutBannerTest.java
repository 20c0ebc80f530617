/*
 * Checks a banner declared in an app layout resource instead of one built in code. inflateBanner
 * sets up a Robolectric activity with the layout, takes the banner from inside the content root,
 * and attaches a listener that appends events to the shared Events list, which the tests compare
 * as strings. One test asserts the inventory and size the banner takes from the layout and then
 * loads it. The other inflates the banner before the SDK starts and expects a not-initialized
 * failure.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.core.tags.BannerHtmlTag;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LayoutBannerTest extends SdkTestCase {

    private final Events events = new Events();

    /** The banner of the app's layout, with a listener that records its events. */
    private BannerInner inflateBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is looked up by name at run time, so the app resources must contain
        // banner_layout; getIdentifier returns 0 when no such resource exists.
        activity.setContentView(app.getResources().getIdentifier("banner_layout", "layout", app.getPackageName()));
        ViewGroup root = activity.findViewById(android.R.id.content);
        // This assumes the layout's root is a ViewGroup whose first child is the banner; any other
        // structure fails here with a cast error or null.
        BannerInner banner = (BannerInner) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // Closed, finished and clicked events are left empty, so the event list only ever holds
        // loaded, shown and failed entries.
        banner.setListener(new BannerInner.BannerInnerListener() {
            @Override public void onBannerLoadFailed(BannerInner b, String error) { events.seen.add("failed:" + error); }
            @Override public void onBannerLoaded(BannerInner b) { events.seen.add("loaded"); }
            @Override public void onBannerShown(BannerInner b) { events.seen.add("shown"); }
            @Override public void onBannerClosed(BannerInner b) { }
            @Override public void onBannerFinished(BannerInner b) { }
            @Override public void onBannerClicked(BannerInner b, String url) { }
        });
        return banner;
    }

    @Test
    public void bannerFromAnAppLayoutLoadsItsInventoryAtItsMeasuredSize() {
        initSdk();
        BannerInner banner = inflateBanner();
        assertEquals("banner-main", banner.getInvh());
        // The size is known only after layout passes run on the main looper, so the test pumps
        // until the width is set before it checks 320 by 50.
        pumpUntil("the banner's layout", () -> banner.getAdWidth() != 0);
        assertEquals(320, banner.getAdWidth());
        assertEquals(50, banner.getAdHeight());

        banner.load();
        // The expected order is loaded then shown, and afterwards the banner's first child is the
        // HTML tag view that renders the ad.
        pumpUntil("the banner to show", () -> events.has("shown"));
        assertEquals("[loaded, shown]", events.seen.toString());
        assertTrue(banner.getChildAt(0) instanceof BannerHtmlTag);
    }

    @Test
    public void aBannerInflatedBeforeTheSdkStartedReportsThatItCannotLoad() {
        // Inflation comes before initSdk, and the expected failure text shows that starting the
        // SDK afterwards does not let this banner load.
        BannerInner banner = inflateBanner();
        initSdk();
        banner.load();
        // No success event is expected to wait for, so settle gives any asynchronous callback half
        // a second instead.
        settle();
        assertEquals("[failed:Bravotra SDK not initialized]", events.seen.toString());
    }
}
