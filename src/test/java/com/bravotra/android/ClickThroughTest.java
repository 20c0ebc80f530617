/*
 * Checks what a click on a shown banner does: after the user's touch it opens the click URL, in
 * the SDK's in-app browser or, for a publication set to open externally, in the phone's browser;
 * without a touch it opens nothing.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.core.InAppBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClickThroughTest extends SdkTestCase {

    private final Events events = new Events();

    private BannerInner showBanner(String invh) {
        FrameLayout layout = new FrameLayout(app);
        BravotraSDK.MFXBanner banner = BravotraSDK.createBanner(app, 320, 50, invh, events);
        BravotraSDK.addBannerViewTo(banner, layout);
        BravotraSDK.loadBanner(banner);
        pumpUntil("the banner to show", () -> events.has("bannerShown"));
        return (BannerInner) layout.getChildAt(0);
    }

    @Test
    public void aClickAfterATouchOpensTheInAppBrowserAndReachesTheController() {
        initSdk();
        BannerInner banner = showBanner("banner-main");
        WebView tag = (WebView) banner.getChildAt(0);
        // The URL the served ad's click() goes to, built from this banner's guid.
        String click = server.base() + "/ssp/click/banner-" + banner.getGuid();

        // Without the user's touch the page may not navigate away.
        tag.evaluateJavascript("click()", null);
        // Runs pending work before checking, so the null below means nothing was started, not
        // merely nothing yet.
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());

        InterstitialTest.touch(tag);
        tag.evaluateJavascript("click()", null);
        // The click reaches the app's listener with its URL before the browser intent is checked.
        pumpUntil("the click", () -> events.has("bannerClicked:" + click));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppBrowser.class.getName(), intent.getComponent().getClassName());

        InAppBrowser browser = Robolectric.buildActivity(InAppBrowser.class, intent).setup().get();
        // The browser's page is the first child of its content view.
        WebView page = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(click, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPublicationOpenInExternalSendsTheClickToThePhonesBrowser() {
        initSdk();
        BannerInner banner = showBanner("banner-app-rate");
        WebView tag = (WebView) banner.getChildAt(0);

        InterstitialTest.touch(tag);
        tag.evaluateJavascript("click()", null);
        // Here the wait is on a started activity, not on the listener.
        pumpUntil("the click", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // ACTION_VIEW with the click URL as data hands it to whatever browser the phone has.
        assertEquals(server.base() + "/ssp/click/banner-" + banner.getGuid(), intent.getDataString());
    }
}
