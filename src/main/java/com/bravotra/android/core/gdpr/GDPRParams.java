/*
 * Reads the IAB consent values that a consent tool stores in the default SharedPreferences under
 * fixed keys, and returns defaults when they are absent. Subject-to-GDPR is returned as a string,
 * not a boolean. The last method always returns false without reading anything.
 */
package com.bravotra.android.core.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GDPRParams {

    /**
     * Preference Constants
     */

    public static final String GDPR_KEY_CMP_PRESENT = "IABConsent_CMPPresent";
    public static final String GDPR_KEY_SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";
    public static final String GDPR_KEY_CONSENT_STRING = "IABConsent_ConsentString";

    public static final boolean GDPR_CMP_PRESENT_DEFAULT = false;
    public static final String GDPR_SUBJECT_TO_GDPR_DEFAULT = "Nil";
    /**
     * This one-character default gives a GDPRConsentString with no bytes, whose maximum vendor ID
     * reads as 0; weHaveConsent(311) therefore returns false.
     */
    public static final String GDPR_CONSENT_STRING_DEFAULT = "0";

    public static final String GDPR_DEFAULT_BRAVOTRA_CONSENT_STRING = "BOEFEAyOEFEAyAHABDENAI4AAAB9vABAASA";

    public static final int GDPR_BRAVOTRA_VENDOR_ID = 311;

    public static boolean isCMPPresent(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mPreferences.getBoolean(GDPR_KEY_CMP_PRESENT, GDPR_CMP_PRESENT_DEFAULT);
    }
    public static String isSubjectToGDPR(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mPreferences.getString(GDPR_KEY_SUBJECT_TO_GDPR, GDPR_SUBJECT_TO_GDPR_DEFAULT);
    }
    public static String getConsentString(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return mPreferences.getString(GDPR_KEY_CONSENT_STRING, GDPR_CONSENT_STRING_DEFAULT);
    }

    public static boolean MaxMindSaysWeAreSubjectToGDPR( Context context ) {
        return( false );
    }

}
