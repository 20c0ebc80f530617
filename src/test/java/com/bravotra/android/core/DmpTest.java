/*
 * Checks how the DMP config flag drives the location service. With USE_DMP on, init adds the
 * service as a listener on the platform LocationManager. A simulated GPS fix is then posted to
 * /dmp along with the app's package name. A later config with the flag off removes the listener
 * again. configChanges alters the server's config answers, and the later change also sets a new
 * CONFIGURATION_TS along with the flag.
 */
package com.bravotra.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.bravotra.android.SdkTestCase;
import com.bravotra.android.core.services.BravoTraLocationService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class DmpTest extends SdkTestCase {

    @Test
    public void configTurnsTheLocationServiceOnAndOffAndItsLocationsArePosted() throws Exception {
        // Without the permission there is no last location.
        assertNull(BravoTraLocationService.getInstance().getLastLocationJson(app));
        // Permission is granted after the null check above and before init starts the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        server.configChanges.put("USE_DMP", true);
        initSdk();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(BravoTraLocationService.getInstance()));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.37);
        here.setLongitude(4.89);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // The fix reaches the service asynchronously, and hasData turns true once it has stored
        // one.
        pumpUntil("the location", () -> BravoTraLocationService.getInstance().hasData());
        // The analytics post is started by hand here and then waited for on the server.
        MFXUtils.postAnalyticesInfo(app);
        pumpUntil("the DMP post", () -> server.hits("/dmp").size() == 1);
        JSONObject posted = new JSONObject(server.hits("/dmp").get(0).body);
        assertEquals(52.37, posted.getJSONArray("LocEv").getJSONObject(0).getDouble("lat"), 0.0);
        assertEquals(app.getPackageName(), posted.getString("app_identifier"));

        // A later config without the DMP stops the service.
        server.configChanges.put("USE_DMP", false);
        server.configChanges.put("CONFIGURATION_TS", 1766000000000L);
        // An hour on the looper clock brings the next config poll due, and that poll reads the
        // changed values.
        advance(Duration.ofHours(1));
        pumpUntil("the service to stop", () -> shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
