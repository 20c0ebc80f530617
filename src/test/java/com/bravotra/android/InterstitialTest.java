/*
 * Tests interstitials from load to close: loadAndShow takes an ad to the point where the SDK has
 * asked Android to start InterstitialActivity, and each test then builds that activity from the
 * returned intent to check what it shows, how it answers a click and the back button, how it fails
 * on an intent it cannot use, and what releasing tells the controller.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.tags.InterstitialHtmlTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class InterstitialTest extends SdkTestCase {

    private final Events events = new Events();

    /** Loads and shows an interstitial; the intent the SDK asked Android to start. */
    private Intent loadAndShow(String invh) {
        initSdk();
        BravotraSDK.MFXInterstitial ad = BravotraSDK.createInterstitial(app, invh, events);
        BravotraSDK.loadInterstitial(ad);
        pumpUntil("the interstitial to load", () -> events.has("interstitialLoaded"));
        BravotraSDK.showInterstitial(ad);
        pumpUntil("the interstitial's activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity also takes the intent off the queue, so a test's later call sees
        // the next one, such as the in-app browser.
        return shadowOf(app).getNextStartedActivity();
    }

    static void touch(WebView tag) {
        // A single ACTION_DOWN at (10, 10), with no ACTION_UP, is enough for the tag to count as
        // touched, which a click needs before it may open anything.
        tag.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void htmlInterstitialShowsInItsActivityTakesAClickAndClosesOnBack() throws Exception {
        Intent intent = loadAndShow("interstitial-main");
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("html", intent.getStringExtra("adType"));
        assertEquals("interstitial-main", intent.getStringExtra("invh"));
        assertEquals(320, intent.getIntExtra("adWidth", 0));
        assertEquals(480, intent.getIntExtra("adHeight", 0));
        // The guid in the intent is the one the click URL is built from.
        String guid = intent.getStringExtra("guid");
        String click = server.base() + "/ssp/click/interstitial-" + guid;
        assertEquals(click, new JSONObject(intent.getStringExtra("adResp")).getString("click"));

        // setup runs create, start and resume, after which the ad is shown.
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        pumpUntil("the interstitial to show", () -> events.has("interstitialShown"));
        // The tag is taken from the activity's field of that name.
        InterstitialHtmlTag tag = (InterstitialHtmlTag) getField(controller.get(), "interstitialHtmlTag");
        assertEquals(click, new JSONObject(tag.adJSONString()).getJSONObject("json").getString("click"));

        touch(tag);
        tag.evaluateJavascript("click()", null);
        pumpUntil("the click", () -> events.has("interstitialClicked:" + click));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), browser.getComponent().getClassName());
        // The in-app browser gets the click URL as its url extra.
        assertEquals(click, browser.getStringExtra("url"));

        // Back closes the ad: interstitialClosed is reported and the activity finishes.
        controller.get().onBackPressed();
        pumpUntil("the interstitial to close", () -> events.has("interstitialClosed"));
        assertTrue(controller.get().isFinishing());

        // These four calls in this order, and no other.
        assertEquals("[interstitialLoaded, interstitialShown, interstitialClicked:" + click + ", interstitialClosed]",
                events.seen.toString());
    }

    @Test
    public void videoInterstitialPlaysItsVastUrlInTheVideoTag() throws Exception {
        Intent intent = loadAndShow("interstitial-video");
        assertEquals("video", intent.getStringExtra("adType"));

        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        pumpUntil("the interstitial to show", () -> events.has("interstitialShown"));
        InterstitialVideoTag tag = (InterstitialVideoTag) getField(controller.get(), "interstitialVideoTag");
        String vast = server.base() + "/ssp/vast/interstitial-" + intent.getStringExtra("guid") + ".xml";
        assertEquals(vast, new JSONObject(tag.adJSONString()).getJSONArray("vastArray").getString(0));
    }

    @Test
    public void anAdTheActivityCannotShowReachesTheAppAsALoadFailure() {
        Intent intent = loadAndShow("interstitial-main");
        // Without adType the activity has no kind of tag to show.
        intent.removeExtra("adType");

        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).create();
        // create alone is enough: the activity is already finishing after it.
        assertTrue(controller.get().isFinishing());
        // Index 1 because index 0 is the interstitialLoaded from loadAndShow; the app gets a load
        // failure although the load had succeeded.
        assertTrue(events.seen.get(1).startsWith("interstitialLoadFailed:BravotraSDK"));

        // Started without an ad at all, it finishes too.
        Intent empty = new Intent(app, InterstitialActivity.class);
        assertTrue(Robolectric.buildActivity(InterstitialActivity.class, empty).create().get().isFinishing());
    }

    @Test
    public void releasingTellsTheController() {
        initSdk();
        BravotraSDK.MFXInterstitial ad = BravotraSDK.createInterstitial(app, "interstitial-main", events);
        BravotraSDK.loadInterstitial(ad);
        pumpUntil("the interstitial to load", () -> events.has("interstitialLoaded"));

        BravotraSDK.releaseInterstitial(ad);
        // evaluateInController gives JSON text, so the length arrives as the string 1; the
        // released ad is also gone from ads.
        assertEquals(1, Integer.parseInt(evaluateInController("released.length")));
        assertEquals("{}", evaluateInController("ads"));
    }
}
