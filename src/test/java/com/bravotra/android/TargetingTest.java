/*
 * Checks that targeting values reach the controller script and are read back through targeting():
 * the GDPR flag, the consent string, the demographics and the coordinates set on the SDK. It also
 * checks that a banner load stores the device's current time-zone offset. The consent bytes from
 * consentForVendor311 are encoded URL-safe, without wrapping or padding, and the controller must
 * report gdprConsent true. The default time zone is swapped only around the load and restored in
 * finally, so later tests keep their own.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.gdpr.GDPRConsentStringTest;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class TargetingTest extends SdkTestCase {

    @Test
    public void consentAndTargetingReachTheControllerThroughStorage() throws Exception {
        Events events = new Events();
        initSdk();
        BravotraSDK.setGDPR(true);
        BravotraSDK.setGDPRConsentString(Base64.encodeToString(GDPRConsentStringTest.consentForVendor311(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        BravotraSDK.setDemoAge("34");
        BravotraSDK.setDemoGender("f");
        BravotraSDK.setDemoKeywords("coffee,news");
        BravotraSDK.setLatitude(52.37);
        BravotraSDK.setLongitude(4.89);
        // Singapore's offset is +8 today; it was +7:30 in 1970.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try {
            BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, "banner-main", events));
            pumpUntil("the banner to show", () -> events.has("bannerShown"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // 8.0 rather than 7.5 shows the offset is taken for the present instant, not for the
        // epoch.
        assertEquals(8.0, MFXStorage.sharedInstance(app).getPrefDouble("tz_offset", 0.0), 0.0);

        JSONObject seen = new JSONObject(evaluateInController("targeting()"));
        assertEquals("34", seen.getString("age"));
        assertEquals("f", seen.getString("gender"));
        assertEquals("coffee,news", seen.getString("keywords"));
        assertEquals(52.37, seen.getDouble("lat"), 0.0);
        assertEquals(4.89, seen.getDouble("lon"), 0.0);
        // A GDPR flag of true reaches the controller as the string "1".
        assertEquals("1", seen.getString("gdpr"));
        assertTrue(seen.getBoolean("gdprConsent"));
    }
}
