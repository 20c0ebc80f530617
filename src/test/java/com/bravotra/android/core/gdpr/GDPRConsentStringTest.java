/*
 * Tests GDPRConsentString as both writer and reader: helpers write a vendor-list header and vendor
 * bits into a byte array through the class's own setters, and the tests read them back through
 * weHaveConsent, the numeric and six-bit getters, and the Base64 and preference constructors.
 * Writer and reader share one array, so a later instance built on it sees each write.
 */
package com.bravotra.android.core.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDPRConsentStringTest {

    /** A consent string with the given vendor-list header, encoded as a consent tool stores it. */
    private static byte[] header(int maxVendorId, boolean rangeEncoding) {
        // 64 bytes give 512 bits, enough for a bit field of 320 vendors, which ends at bit 492.
        byte[] bits = new byte[64];
        GDPRConsentString writer = new GDPRConsentString(bits);
        writer.setInt(156, 16, maxVendorId);
        // Bit 172 chooses the encoding: clear for a bit field, set for a list of entries.
        if (rangeEncoding) {
            writer.setBit(172);
        }
        return bits;
    }

    /** Consent for vendor 311 alone, in the bit-field encoding. */
    public static byte[] consentForVendor311() {
        byte[] bits = header(320, false);
        // Vendor n's bit is 172 + n, so vendor 1 sits at 173, right after the encoding bit.
        new GDPRConsentString(bits).setBit(172 + 311);
        return bits;
    }

    @Test
    public void bitFieldEncodingGivesEachVendorItsOwnBit() {
        GDPRConsentString consent = new GDPRConsentString(consentForVendor311());

        assertTrue(consent.weHaveConsent(311));
        assertFalse(consent.weHaveConsent(310));
        // A vendor beyond the string's largest id has no consent.
        assertFalse(consent.weHaveConsent(321));
    }

    @Test
    public void rangeEncodingGivesListedVendorsTheOppositeOfTheDefault() {
        byte[] bits = header(400, true);
        GDPRConsentString writer = new GDPRConsentString(bits);
        writer.setBit(173);               // default consent: yes
        writer.setInt(174, 12, 2);        // two entries
        writer.setBit(186);               // a range, 300 to 320
        writer.setInt(187, 16, 300);
        writer.setInt(203, 16, 320);
        // Bit 219 is left clear, which marks this second entry as a single vendor whose id follows
        // at 220.
        writer.setInt(220, 16, 5);        // a single vendor, 5
        GDPRConsentString consent = new GDPRConsentString(bits);

        // 311 lies in 300 to 320 and 5 is listed, so both take the opposite of the yes default;
        // 321 is unlisted and keeps it.
        assertFalse(consent.weHaveConsent(311));
        assertFalse(consent.weHaveConsent(5));
        assertTrue(consent.weHaveConsent(321));
    }

    @Test
    public void numbersAndSixBitTextRoundTrip() {
        GDPRConsentString data = new GDPRConsentString(new byte[16]);
        // 2748 is 101010111100; starting at bit 3 it spans the first two bytes.
        data.setInt(3, 12, 2748);
        // 34359738367 is 2^35 − 1, past the int range, so this field needs the long setter and
        // getter.
        data.setLong(20, 36, 34359738367L);
        data.setSixBitString(60, 12, "EN");

        assertEquals(2748, data.getInt(3, 12));
        assertEquals(34359738367L, data.getLong(20, 36));
        assertEquals("EN", data.getSixBitString(60, 12));
        assertEquals("101010111100", data.getBinaryString().substring(3, 15));
    }

    @Test
    public void stringAndPreferenceConstructorsReadTheSameConsent() {
        byte[] bits = consentForVendor311();
        String standard = Base64.encodeToString(bits, Base64.NO_WRAP | Base64.NO_PADDING);
        String urlSafe = Base64.encodeToString(bits, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        assertTrue(new GDPRConsentString(standard).weHaveConsent(311));
        assertEquals(standard, new GDPRConsentString(bits).toString());

        // Consent for vendors 300 to 320 gives characters of the URL-safe alphabet's own.
        byte[] many = consentForVendor311();
        GDPRConsentString writer = new GDPRConsentString(many);
        // With these 21 extra bits set, some six-bit groups encode as '_' in the URL-safe
        // alphabet.
        for (int vendor = 300; vendor <= 320; vendor++) {
            writer.setBit(172 + vendor);
        }
        String manyUrlSafe = Base64.encodeToString(many, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertTrue(manyUrlSafe.contains("_"));
        assertTrue(new GDPRConsentString(manyUrlSafe).weHaveConsent(311));

        // Nothing stored: the one-character default, which holds no consent.
        assertFalse(new GDPRConsentString(RuntimeEnvironment.getApplication()).weHaveConsent(311));
        // commit writes synchronously, so the constructor below reads the stored URL-safe string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(GDPRParams.GDPR_KEY_CONSENT_STRING, urlSafe).commit();
        assertTrue(new GDPRConsentString(RuntimeEnvironment.getApplication()).weHaveConsent(311));
    }
}
