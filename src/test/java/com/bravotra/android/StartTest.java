package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends SdkTestCase {

    @Test
    public void initLoadsConfigPublicationsAndScriptsThenStartsTheController() {
        assertFalse(BravotraSDK.isInitialized());

        initSdk();

        assertTrue(BravotraSDK.isInitialized());
        assertEquals(1, server.hits("/api/init").size());
        assertEquals(1, server.hits("/api/publications").size());
        assertEquals(1, server.hits("/api/scripts").size());
        assertEquals("\"ok\"", evaluateInController("init()"));

        // An hour on, the config's TTL: the config is asked for again with its timestamp and is
        // still current, and the publications, whose timestamp did not change, are not fetched.
        advance(Duration.ofHours(1));
        pumpUntil("the config poll", () -> server.hits("/api/init").size() == 2);
        assertTrue(server.hits("/api/init").get(1).query.contains("config_ts=1765000000000"));
        advance(Duration.ofSeconds(1));
        assertEquals(1, server.hits("/api/publications").size());
    }
}
