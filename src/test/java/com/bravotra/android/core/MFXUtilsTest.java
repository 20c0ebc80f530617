/*
 * Checks MFXUtils's JSON lookups, which match keys regardless of case and give defaults for absent
 * ones. It also checks isConnected, which needs a non-null context and an active network. The
 * class runs under Robolectric directly, without SdkTestCase, as it needs no SDK state or server.
 */
package com.bravotra.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MFXUtilsTest {

    @Test
    public void lookupsMatchKeysIgnoringCaseAndDefaultWhenAbsent() throws Exception {
        JSONObject json = new JSONObject("{\"TTL\":5,\"Invh\":\"abc\",\"features\":{\"openInExternal\":true},\"cpm\":1.5}");

        // validateName returns the key as spelled in the object, so ttl gives TTL, and it returns
        // the asked name itself when nothing matches.
        assertEquals("TTL", MFXUtils.validateName(json, "ttl"));
        assertEquals("missing", MFXUtils.validateName(json, "missing"));
        assertEquals(5, MFXUtils.getIntFromDict(json, "ttl"));
        assertEquals("abc", MFXUtils.getStringFromDict(json, "invh"));
        assertTrue(MFXUtils.getBoolFromDict(MFXUtils.getDictFromDict(json, "features"), "openInExternal"));
        assertEquals(1.5, MFXUtils.getCPM(json), 0.0);

        // NativeInner calls error.length() and loops over arrays without checking for absence.
        assertEquals("", MFXUtils.getStringFromDict(json, "error"));
        // Absent keys give an empty string for text and an empty array for arrays, but null for an
        // object.
        assertEquals(0, MFXUtils.getArrayFromDict(json, "clicktrackers").length());
        assertNull(MFXUtils.getDictFromDict(json, "headers"));
        // getCPM returns a boxed Double, so a missing cpm gives null rather than 0.
        assertNull(MFXUtils.getCPM(new JSONObject()));
    }

    @Test
    public void isConnectedNeedsAContextAndAnActiveNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric's connectivity shadow reports an active network by default.
        assertTrue(MFXUtils.isConnected(ctx));
        assertFalse(MFXUtils.isConnected(null));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info is enough to make isConnected answer false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(MFXUtils.isConnected(ctx));
    }
}
