/*
 * Exercises native ads end to end against the test ad server. It covers reading texts, image URLs,
 * link and CPM; firing impression and click trackers; fetching bitmaps; opening clicks in the
 * in-app browser; and release. All tests record into one Events list. The helper loadNative
 * creates and loads an ad, then pumps until any first event, so a failed load also ends the wait.
 * Tracker paths are expected to end in native- plus the ad's guid. Some tests feed JSON straight
 * into handleAdResponse to reach the failure and image-download paths.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.InAppBrowser;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class NativeTest extends SdkTestCase {

    private final Events events = new Events();

    private BravotraSDK.MFXNative loadNative(String invh) {
        BravotraSDK.MFXNative ad = BravotraSDK.createNative(app, invh, events);
        BravotraSDK.loadNative(ad);
        // Any event ends the wait, not just nativeLoaded, so a failed load returns too; callers
        // assert on the list to tell which outcome happened.
        pumpUntil("the native ad", () -> !events.seen.isEmpty());
        return ad;
    }

    @Test
    public void nativeAdLoadsItsAssetsAndImagesFiresTrackersAndTakesClicks() throws Exception {
        initSdk();
        BravotraSDK.MFXNative ad = loadNative("native-main");
        assertEquals("[nativeLoaded]", events.seen.toString());
        // The inner ad is read by reflection from the wrapper's mNativeInner field, for its guid
        // and CPM.
        NativeInner inner = (NativeInner) getField(ad, "mNativeInner");
        // Every tracker and click path in this test ends in this id; for example, guid abc gives
        // /ssp/track/imp/native-abc.
        String id = "native-" + inner.getGuid();
        String ssp = server.base() + "/ssp";

        Map<String, String> texts = BravotraSDK.getNativeTexts(ad);
        assertEquals("Fresh coffee, delivered", texts.get("title"));
        assertEquals("Beans roasted this week, at your door tomorrow.", texts.get("desc"));
        assertEquals("Order now", texts.get("ctatext"));
        assertEquals(ssp + "/img/80x80.png", BravotraSDK.getNativeImageUrls(ad).get("icon"));
        assertEquals(ssp + "/img/1200x627.png", BravotraSDK.getNativeImageUrls(ad).get("main"));
        assertEquals(ssp + "/click/" + id, BravotraSDK.getNativeLink(ad));
        // The CPM is compared with zero tolerance, so 1.25, which is exact as a binary fraction,
        // must come through unchanged.
        assertEquals(1.25, (Double) getField(inner, "mCPM"), 0.0);
        // The impression tracker fires once after the load, with no view shown.
        pumpUntil("the impression tracker", () -> server.hits("/ssp/track/imp/" + id).size() == 1);

        BravotraSDK.loadNativeImages(ad);
        pumpUntil("the images", () -> events.has("nativeImagesReady"));
        Map<String, Bitmap> images = BravotraSDK.getNativeImageBitmaps(ad);
        // A width of 80 and a height of 627 match the sizes in the image paths, so the bitmaps
        // really are decoded from the server's images.
        assertEquals(80, images.get("icon").getWidth());
        assertEquals(627, images.get("main").getHeight());

        View view = new View(app);
        BravotraSDK.registerNativeForInteraction(app, ad, view);
        // One click is expected to fire the click tracker and also start InAppBrowser with the
        // click URL as its url extra.
        view.performClick();
        pumpUntil("the click", () -> events.has("nativeClicked"));
        assertEquals(1, server.hits("/ssp/track/click/" + id).size());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals(ssp + "/click/" + id, browser.getStringExtra("url"));

        // callToActionClicked counts as a second click, so both the event and the click tracker
        // are expected a second time.
        BravotraSDK.callToActionClicked(ad);
        pumpUntil("the second click", () -> events.count("nativeClicked") == 2);
        pumpUntil("the second click tracker", () -> server.hits("/ssp/track/click/" + id).size() == 2);

        BravotraSDK.releaseNative(ad);
        // After release, the controller's released list holds only this ad's guid.
        assertEquals("[\"" + inner.getGuid() + "\"]", evaluateInController("released"));
    }

    @Test
    public void requestParamsReachTheControllerWithTheirDefaultsOrTheAppsValues() throws Exception {
        initSdk();
        loadNative("native-main");
        // loads.native holds the parameters of the latest native request, so this first read shows
        // the defaults and a later read shows the app's values.
        JSONObject defaults = new JSONObject(evaluateInController("loads.native"));
        assertEquals("content", defaults.getString("n_context"));
        assertEquals("atomic", defaults.getString("n_plcmttype"));
        // The required flags travel as the strings "1" and "0", while sizes and lengths travel as
        // numbers, so getString and getInt are matched to each.
        assertEquals("1", defaults.getString("n_img_icon_req"));
        assertEquals(80, defaults.getInt("n_img_icon_size"));
        assertEquals(1200, defaults.getInt("n_img_large_w"));
        assertEquals(627, defaults.getInt("n_img_large_h"));
        assertEquals(100, defaults.getInt("n_title_len"));
        assertEquals(200, defaults.getInt("n_desc_len"));
        // No floor price is sent unless the app sets one.
        assertFalse(defaults.has("r_floor"));

        BravotraSDK.MFXNative ad = BravotraSDK.createNative(app, "native-main", events);
        BravotraSDK.setNativeAdContext(ad, BravotraSDK.MFXNative.NativeAdContext.SOCIAL);
        BravotraSDK.setNativeAdPlacementType(ad, BravotraSDK.MFXNative.NativeAdPlacementType.IN_FEED);
        // Passing false and 64 becomes n_img_icon_req "0" with size 64; the main image's true,
        // 600, 314 becomes width 600 and height 314.
        BravotraSDK.setNativeAdIconImage(ad, false, 64);
        BravotraSDK.setNativeAdMainImage(ad, true, 600, 314);
        BravotraSDK.setNativeAdTitle(ad, true, 12);
        BravotraSDK.setNativeAdDesc(ad, false, 90);
        // The float 0.75f widens to exactly 0.75, so r_floor can be compared with zero tolerance.
        BravotraSDK.setNativeFloorPrice(ad, 0.75f);
        BravotraSDK.setNativeAdapterName(ad, "mediation");
        BravotraSDK.loadNative(ad);
        pumpUntil("the second native ad", () -> events.count("nativeLoaded") == 2);

        JSONObject params = new JSONObject(evaluateInController("loads.native"));
        assertEquals("social", params.getString("n_context"));
        assertEquals("in_feed", params.getString("n_plcmttype"));
        assertEquals("0", params.getString("n_img_icon_req"));
        assertEquals(64, params.getInt("n_img_icon_size"));
        assertEquals(600, params.getInt("n_img_large_w"));
        assertEquals(314, params.getInt("n_img_large_h"));
        assertEquals("0", params.getString("n_desc_req"));
        assertEquals(0.75, params.getDouble("r_floor"), 0.0);
        // The title length of 12 shows in the text, not in the params: "Fresh coffee, delivered"
        // comes back as its first 12 characters.
        assertEquals("Fresh coffee", BravotraSDK.getNativeTexts(ad).get("title"));
    }

    @Test
    public void aReloadFiresOnlyTheNewAdsTrackersAndLoadsItsImagesAgain() throws Exception {
        initSdk();
        BravotraSDK.MFXNative ad = loadNative("native-main");
        // The id is taken once, before the reload, so all counts below rely on the reloaded ad
        // sharing this guid and tracker path.
        String id = "native-" + ((NativeInner) getField(ad, "mNativeInner")).getGuid();
        pumpUntil("the impression tracker", () -> server.hits("/ssp/track/imp/" + id).size() == 1);
        BravotraSDK.loadNativeImages(ad);
        pumpUntil("the images", () -> events.has("nativeImagesReady"));

        BravotraSDK.loadNative(ad);
        pumpUntil("the second ad", () -> events.count("nativeLoaded") == 2);
        BravotraSDK.loadNativeImages(ad);
        pumpUntil("the second ad's images", () -> events.count("nativeImagesReady") == 2);
        // The check is at least two, not exactly two, so an extra hit cannot hang the wait; the
        // exact count after settle catches it instead.
        pumpUntil("the second impression tracker", () -> server.hits("/ssp/track/imp/" + id).size() >= 2);
        BravotraSDK.callToActionClicked(ad);
        pumpUntil("the click", () -> events.has("nativeClicked"));
        // settle lets stray tracker requests land before the exact counts: two impressions, one
        // per ad, and a single click tracker hit for the one click.
        settle();
        assertEquals(2, server.hits("/ssp/track/imp/" + id).size());
        assertEquals(1, server.hits("/ssp/track/click/" + id).size());
    }

    @Test
    public void anErrorOrAResponseWithoutImpressionTrackersIsALoadFailure() throws Exception {
        initSdk();
        // The server answers an inventory it does not know with No fill, which becomes the
        // failure's text.
        BravotraSDK.MFXNative ad = loadNative("unknown-inventory");
        assertEquals("[nativeLoadFailed:No fill]", events.seen.toString());

        NativeInner inner = (NativeInner) getField(ad, "mNativeInner");
        // An error field becomes the failure text; an empty error with no imptrackers fails on the
        // missing key, carrying the org.json message for it.
        inner.handleAdResponse("{\"error\":\"Server busy\"}");
        inner.handleAdResponse("{\"error\":\"\",\"native\":{\"assets\":[]}}");
        // Three events are expected in order: the No fill from loading, then one for each fed
        // response.
        pumpUntil("both failures", () -> events.seen.size() == 3);
        assertEquals("nativeLoadFailed:Server busy", events.seen.get(1));
        assertEquals("nativeLoadFailed:No value for imptrackers", events.seen.get(2));
    }

    @Test
    public void aFailingImageDownloadStillEndsInTheImagesCallback() throws Exception {
        initSdk();
        BravotraSDK.MFXNative ad = BravotraSDK.createNative(app, "native-main", events);
        NativeInner inner = (NativeInner) getField(ad, "mNativeInner");
        // imptrackers is present but empty, which is enough for a load; the icon URL names an
        // image the test expects the download to fail on.
        inner.handleAdResponse("{\"native\":{\"imptrackers\":[],\"assets\":["
                + "{\"type\":\"icon\",\"img\":{\"url\":\"" + server.base() + "/ssp/img/missing.png\"}},"
                + "{\"type\":\"main\",\"img\":{\"url\":\"" + server.base() + "/ssp/img/120x60.png\"}}]}}");
        pumpUntil("the ad", () -> events.has("nativeLoaded"));

        BravotraSDK.loadNativeImages(ad);
        pumpUntil("the images", () -> events.has("nativeImagesReady"));
        Map<String, Bitmap> images = BravotraSDK.getNativeImageBitmaps(ad);
        // The icon that failed is left out of the map rather than mapped to null, and
        // nativeImagesReady still fires.
        assertEquals(1, images.size());
        assertTrue(images.containsKey("main"));
    }
}
