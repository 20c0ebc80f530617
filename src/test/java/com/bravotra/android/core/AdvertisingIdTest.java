/*
 * Checks how BravotraSettings looks up the advertising id. A forced lookup asks the advertising id
 * client and stores the id and do-not-track flag in the default shared preferences. An unforced
 * lookup answers from what is stored. A forced lookup that finds no id answers an empty id with
 * do-not-track on. lookUp joins the callback's id and flag as id/flag and pumps until the callback
 * arrives.
 */
package com.bravotra.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.bravotra.android.SdkTestCase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class AdvertisingIdTest extends SdkTestCase {

    private String lookUp(boolean forceUpdate) {
        AtomicReference<String> answer = new AtomicReference<>();
        BravotraSettings.getInstance(app).getAndDvId(app, forceUpdate, (id, doNotTrack) -> answer.set(id + "/" + doNotTrack));
        pumpUntil("the advertising id", () -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void theIdFromPlayServicesIsStoredAndAnsweredUntilTheNextLookup() {
        AdvertisingIdClient.setAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d/false", lookUp(true));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d",
                PreferenceManager.getDefaultSharedPreferences(app).getString("AndroidDeviceId", null));
        // The stored flag is read with a default of true, so false proves it was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DoNotTrackInSP", true));

        // Without forceUpdate the stored answer comes at once, without a lookup.
        AdvertisingIdClient.setAdvertisingId(null, false);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d/false", lookUp(false));

        // A lookup that finds nothing gives an empty id and do-not-track.
        assertEquals("/true", lookUp(true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("DoNotTrackInSP", false));
        assertNotNull(BravotraSettings.getInstance(app).get_oAndadvid());
    }
}
