/*
 * Checks that initSdk creates the shared video proxy as an HttpProxyCacheServer, and that
 * cacheVideoURL hands back a server URL unchanged.
 */
package com.bravotra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.proxies.ProxyFactory;
import com.danikula.videocache.HttpProxyCacheServer;

import org.junit.Test;

public class VideoCacheTest extends SdkTestCase {

    @Test
    public void videoUrlsGoThroughTheVideoCacheTheControllerFinds() throws Exception {
        initSdk();
        assertTrue(getStatic(ProxyFactory.class, "sharedProxy") instanceof HttpProxyCacheServer);

        String video = server.base() + "/ssp/vast/ad.xml";
        // The expected value is the input URL itself, not a proxied address.
        assertEquals(video, ControllerEngine.getInstance().cacheVideoURL(video));
    }
}
