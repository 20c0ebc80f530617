/*
 * Checks SDK start-up against the test server. init fetches config, publications and scripts once
 * each, and the controller answers. Later hourly config polls send the config timestamp and do not
 * refetch publications while they are current. Two more tests check that a second
 * makeSureConfigsAreLoaded call is answered exactly once. They also check that, with the server
 * down, a banner load retried from inside its own failure callback still gets an answer.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravotra.android.core.MFXConfiguration;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void initLoadsConfigPublicationsAndScriptsThenStartsTheController() {
        // resetSdk leaves no instance behind, so before init the SDK reports that it is not
        // initialized.
        assertFalse(BravotraSDK.isInitialized());

        initSdk();

        assertTrue(BravotraSDK.isInitialized());
        assertEquals(1, server.hits("/api/init").size());
        assertEquals(1, server.hits("/api/publications").size());
        assertEquals(1, server.hits("/api/scripts").size());
        // The controller's init() evaluates to a JSON string, so the value comes back with quotes.
        assertEquals("\"ok\"", evaluateInController("init()"));

        // At each TTL the config is asked for again with its timestamp, and is still current.
        // The publications are fetched again only while their timestamp is not yet the one the
        // config gave, which the first poll may still find, as they load alongside the config.
        advance(Duration.ofHours(1));
        pumpUntil("the config poll", () -> server.hits("/api/init").size() == 2);
        // The second request carries, as config_ts, the timestamp from the first config answer.
        assertTrue(server.hits("/api/init").get(1).query.contains("config_ts=1765000000000"));
        settle();
        // Publication loads are counted only after the first poll has settled, since that poll may
        // still refetch them; the second poll must add none.
        int publicationLoads = server.hits("/api/publications").size();
        advance(Duration.ofHours(1));
        pumpUntil("the second config poll", () -> server.hits("/api/init").size() == 3);
        settle();
        assertEquals(publicationLoads, server.hits("/api/publications").size());
    }

    @Test
    public void aSecondConfigCheckAnswersOnce() {
        initSdk();
        AtomicInteger answers = new AtomicInteger();
        // The config is already loaded by initSdk, so this call must answer exactly once within
        // the half second that follows.
        MFXConfiguration.sharedInstance(app).makeSureConfigsAreLoaded(app, (error, value) -> answers.incrementAndGet());
        settle();
        assertEquals(1, answers.get());
    }

    @Test
    public void aLoadRetriedFromItsFailureCallbackIsAnsweredToo() {
        // With the server stopped before init, the config fetch fails, so every banner load fails
        // with no config.
        server.stop();
        // init is called directly rather than through initSdk, which would wait for a readiness
        // that never comes.
        BravotraSDK.init(app);
        Events events = new Events() {
            @Override
            public void onBannerLoadFailed(BravotraSDK.MFXBanner ad, String code) {
                super.onBannerLoadFailed(ad, code);
                // Only the first failure retries, so the test ends with exactly two events instead
                // of looping.
                if (seen.size() == 1) {
                    BravotraSDK.loadBanner(ad);
                }
            }
        };
        BravotraSDK.loadBanner(BravotraSDK.createBanner(app, 320, 50, "banner-main", events));
        pumpUntil("the retry's answer", () -> events.seen.size() == 2);
        assertEquals("[bannerLoadFailed:no config, bannerLoadFailed:no config]", events.seen.toString());
    }
}
