/*
 * Keeps one shared instance that caches the device advertising ID and a do-not-track flag in
 * static fields and mirrors both in the default SharedPreferences. Building the instance records
 * the package name, loads the stored ID and flag, and then starts a background task that asks
 * Google Play services, by reflection, for a fresh ID. The task's result is written back to the
 * statics and preferences and then handed to an optional Listener on the main thread. getAndDvId
 * returns the cached pair unless forced, and forcing runs the same task. Separate accessors keep
 * analytics reporting choices: event groups as a JSON array string, a crash flag, and a
 * three-state DMP setting.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class BravotraSettings {

    private static BravotraSettings instance;

    /**
     * Only the Context given on the first call is used; later calls return the same object
     * whatever Context they pass.
     */
    public static BravotraSettings getInstance(Context c) {
        if (instance == null) {
            instance = new BravotraSettings(c);
        }
        return instance;
    }

    //Shared preference and default constants
    private static  String AndroidIdInSP = "AndroidDeviceId";
    private static  String DoNotTrackInSP = "DoNotTrackInSP";
    private static  String LAST_UPDATED = "LastUpdated";
    /**
     * Null only until the first instance is built; setAdId then fills it with the stored ID, or
     * with the empty string if none is stored.
     */
    private static  String O_ANDADVID = null;
    private static Boolean DO_NOT_TRACK = true;
    private static String  bundleId = "";

    //Constructor to set default value of advertisingId
    private BravotraSettings(Context c) {
        /* Take bundle Id from context*/
        bundleId = c.getPackageName();
        setAdId(c);
    }

    private void setAdId(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String androidId = (shared.getString(AndroidIdInSP, ""));
        boolean doNotTrack = (shared.getBoolean(DoNotTrackInSP, true));
        O_ANDADVID = androidId;
        DO_NOT_TRACK = doNotTrack;
        // Passes no listener, so this startup refresh only updates the cache and the preferences.
        new GetDeviceAdId(context, null).execute();
    }

    /**
     * When not forced, the listener is called synchronously with the cached pair; the preferences
     * branch runs only while the cache is still null. When forced, the listener is called later
     * from onPostExecute.
     */
    public void getAndDvId(Context context, boolean forceUpdate, Listener listener) {
        if (!forceUpdate) {
            if (O_ANDADVID != null) {
                if (listener != null) {
                    listener.onFinish(O_ANDADVID, DO_NOT_TRACK);
                }
                return;
            }
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            String androidId = (shared.getString(AndroidIdInSP, ""));
            boolean doNotTrack = (shared.getBoolean(DoNotTrackInSP, true));
            O_ANDADVID = androidId;
            DO_NOT_TRACK = doNotTrack;
            if (listener != null) {
                listener.onFinish(O_ANDADVID, DO_NOT_TRACK);
            }
            return;
        }
        new GetDeviceAdId(context, listener).execute();
    }

    private class GetDeviceAdId extends AsyncTask < Void, Void, String >
    {
        Context context;
        Listener listener;

        GetDeviceAdId(Context con, Listener lis) {
            this.context = con;
            this.listener = lis;
        }

        @SuppressWarnings("all")
        protected String doInBackground(Void... params) {
            try{
                String gaid = "";
                boolean dnt;

                // looked up by reflection so Google Play services stays optional
                Class AdvertisingIdClient_clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfo = AdvertisingIdClient_clazz.getMethod("getAdvertisingIdInfo", Context.class);
                Object idInfo = getAdvertisingIdInfo.invoke(null,context);
                String advertisingIdClientInfoStr = idInfo.toString();
                // The text of the returned object is parsed: after dropping its first character,
                // the part before the first '}' is taken as the ID and the part after it is
                // compared with "true". For example, "{X}true" gives ID X and flag true. Text with
                // no '}' throws on index 1 and ends in the catch, which returns "".
                gaid = advertisingIdClientInfoStr.substring(1).split("\\}")[0];
                dnt = advertisingIdClientInfoStr.substring(1).split("\\}")[1].equals("true");

                // When that flag is true, an empty string is returned instead of the ID.
                if (!dnt) {
                    return gaid;
                } else {
                    return "";
                }
            } catch (Throwable t) {
                //handle Exception of Google Play
                if(t!=null && t.getMessage()!=null)
                    DLog.d("BravotraSDK","google play throwable "+t.getMessage());
                else
                    DLog.d("BravotraSDK","google play throwable");
                // Any Throwable, including a missing Play services class, gives the empty string.
                return "";
            }
        }

        /**
         * The flag is rebuilt only from whether the ID is empty, so a limited-tracking result and
         * a failure are stored alike, as "" with do-not-track true.
         */
        protected void onPostExecute(String advertId) {
            boolean dnt=true;
            if (advertId != null && !advertId.isEmpty()) {
                dnt = false;
            }
            updateIDInPreferences(context, advertId, dnt);
            if (listener != null) {
                listener.onFinish(advertId, dnt);
            }
        }
    }
    public interface Listener {
        void onFinish(String advertId, boolean doNotTrack);
    }

    // To set advertisingId in InstanceVariable and in Shared Preference
    private void updateIDInPreferences(Context context,final String idValue, final boolean dntValue)
    {
            // The statics change at once, while apply() writes the preferences asynchronously; the
            // timestamp stored under LAST_UPDATED is not read in this class.
            O_ANDADVID = idValue;
            DO_NOT_TRACK = dntValue;
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(AndroidIdInSP,idValue);
            editor.putBoolean(DoNotTrackInSP, dntValue);
            editor.putLong(LAST_UPDATED, System.currentTimeMillis());
            editor.apply();
    }

    // getters

    public String get_oAndadvid() {
        return O_ANDADVID;
    }
    public boolean get_doNotTrack()
    {
        return DO_NOT_TRACK;
    }
    public String getBundleId(){return bundleId;}



    /***********Analytics Constants **********/
    private static String KEY_PREF_REPORT_EVENT_GROUPS = "prefReportEventGroups1";
    private static String KEY_PREF_REPORT_CRASH_EVENTS = "prefReportCrashEvents";

    /**
     * DEF means the setting was never written; the getter treats DEF and YES alike, so reporting
     * counts as on until it is explicitly set to false.
     */
    private static final int VAL_PREF_REPORT_DMP_EVENTS_DEF = 0;
    private static final int VAL_PREF_REPORT_DMP_EVENTS_NO = 1;
    private static final int VAL_PREF_REPORT_DMP_EVENTS_YES = 2;

    private static String KEY_PREF_REPORT_DMP_EVENTS = "prefReportDMPEvents1";


    /**
     * Builds a new set on each call, so changes to it are not saved until they are passed to
     * setAnalyticsPrefReportEventGroups.
     */
    public Set<String> getAnalyticsPrefReportEventGroups(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);

        Set<String> currVal = new HashSet<String>();

        //the groups are stored as a JSON array string
        String val = shared.getString(KEY_PREF_REPORT_EVENT_GROUPS, "[]");

        try {
            JSONArray js = new JSONArray(val);
            if (js != null) {
                int tot = js.length();
                for (int i = 0; i < tot; i++) {
                    String group = js.getString(i);
                    currVal.add(group);
                }
            }
        } catch (JSONException ex) {
        }

        // If parsing fails partway, the groups read before the failure are still returned; missing
        // data gives an empty set.
        return currVal;
    }

    public void setAnalyticsPrefReportEventGroups(Context context, Set<String> newVal) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();

        //convert Set<String> to a JSON array string
        JSONArray js = new JSONArray(newVal);
        editor.putString(KEY_PREF_REPORT_EVENT_GROUPS, js.toString());
        editor.apply();
    }

    public void setAnalyticsPrefReportCrashEvents(Context context, boolean newVal) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(KEY_PREF_REPORT_CRASH_EVENTS, newVal);
        editor.apply();
    }

    public boolean getAnalyticsPrefReportCrashEvents(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // Crash reporting counts as off until it has been set.
        return shared.getBoolean(KEY_PREF_REPORT_CRASH_EVENTS, false);
    }

    public void setAnalyticsPrefReportDMPEvents(Context context, boolean newVal) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(KEY_PREF_REPORT_DMP_EVENTS, newVal ? VAL_PREF_REPORT_DMP_EVENTS_YES : VAL_PREF_REPORT_DMP_EVENTS_NO);
        editor.apply();
    }

    public boolean getAnalyticsPrefReportDMPEvents(Context context) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        int res = shared.getInt(KEY_PREF_REPORT_DMP_EVENTS, VAL_PREF_REPORT_DMP_EVENTS_DEF);
        // For example, never set gives 0 and so true; after setAnalyticsPrefReportDMPEvents(false)
        // it is 1 and so false.
        return (res != VAL_PREF_REPORT_DMP_EVENTS_NO);
    }

}
