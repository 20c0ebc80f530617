/*
 * Loads the SDK's remote settings, publication list and HTML scripts, and keeps them current. Each
 * is cached in MFXStorage preferences, and publications are also held in an in-memory list.
 * makeSureConfigsAreLoaded checks the cached config and publications side by side, fetches any
 * that are missing over Volley, fetches scripts only after the config succeeds, and reports once
 * all three parts have settled. Two static CountDownTimers then re-query config and publications
 * when their TTLs run out, and each config or publications fetch reschedules its own timer
 * whatever the outcome. The singleton, the timers and the contexts they fire with are static and
 * shared by every caller.
 */
package com.bravotra.android.core;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only publications are kept in memory; every other value is read from MFXStorage on each getter
 * call, so the getters always reflect the last response that was saved.
 */
public class MFXConfiguration {

    /**
     * Each static timer is paired with the context it fires with, one pair for config and one for
     * publications. The SetNext...Trigger methods set them, and they are nulled when cancelled or
     * finished, so at most one timer of each kind is pending.
     */
    private static CountDownTimer mConfigPollingCounter = null;
    private static Context mConfigPollingContext = null;

    private static CountDownTimer mPubsPollingCounter = null;
    private static Context mPubsPollingContext = null;

    private static MFXConfiguration instance = null;

    /**
     * Holds the publication records parsed from the cached JSON array. parsePublicationsJson
     * replaces the whole list, and the invh lookups search it.
     */
    private ArrayList<JSONObject> mArrPublications = new ArrayList<>();

    /**
     * GetAsafStuff joins the three SENTENCE constants with hyphens to form the HMAC key. Most
     * other strings serve both as response field names and as the preference keys their values are
     * stored under.
     */
    private static final String SENTENCE_1 = "KEY";
    private static final String APP_IDENTIFIER = "app_identifier";
    private static final String SSP_URL = "ssp_url";
    private static final String DMP_URL = "dmp_url";
    private static final String CONVOY_URL = "convoy_url";
    private static final String CONVOY_VERSION = "convoy_version";
    private static final String REPORTING_SERVER_URL = "reporting_server_url";
    private static final String TTL = "ttl";
    private static final String PUBS_TTL = "PUBLICATIONS_TTL";
    private static final String SCRIPTS_TTL = "SCRIPTS_TTL";
    public static final String USE_DMP = "USE_DMP";
    private static final String FORCE_UPDATE = "FORCE_UPDATE";
    private static final String FORCE_UPDATE_PUBS = "FORCE_UPDATE_PUBS";
    private static final String FORCE_UPDATE_SCRIPTS = "FORCE_UPDATE_SCRIPTS";
    private static final String KILL_SWITCH = "KILL";
    private static final String REFRESH_RATE = "refreshRate";
    private static final String CONFIGURATION_TS = "CONFIGURATION_TS";
    private static final String PUBLICATIONS_TS = "PUBLICATIONS_TS";
    private static final String SENTENCE_3 = "PLACEHOLDER";
    private static final String PUBLICATIONS_ARRAY = "publications_array";
    private static final String CONTROLLER_HTML = "controller.html";
    private static final String TAG_HTML = "tag.html";
    private static final String VIDEO_HTML = "player.html";
    private static final String SENTENCE_2 = "HMAC";
    /**
     * These keys hold client-side values: the wall-clock time of the last config request, the time
     * of the last publications request, and the server publications timestamp last downloaded.
     */
    private static final String PREFS_LAST_TIME_GOT_CONFIG = "prefsLastTimeGotConfig";
    private static final String PREFS_LAST_TIME_GOT_PUBS = "prefsLastTimeGotPubs";
    private static final String PREFS_LOCAL_PUBS_TS = "prefsLocalPubsTS";


    /**
     * A tri-state stored under USE_DMP_OR_UNKNOWN. UNKNOWN is the default until a config response
     * has been saved, which lets saveConfigJson tell a first decision apart from a change.
     */
    public static final int USE_DMP_UNKNOWN = 0;
    public static final int USE_DMP_NO = 1;
    public static final int USE_DMP_YES = 2;
    public static final String USE_DMP_OR_UNKNOWN = "USE_DMP_OR_UNKNOWN";



    /**
     * Instances come only from sharedInstance. The publication list is filled from storage at
     * once, so lookups work before any fetch has completed.
     */
    private MFXConfiguration(Context ctx) {
        mArrPublications = new ArrayList<>();
        JSONArray arrPubs = readPublicationsJson(ctx);
        parsePublicationsJson(ctx, arrPubs);
    }


    /**
     * Created lazily on the first call; later calls ignore ctx and return the same object.
     */
    public static MFXConfiguration sharedInstance(Context ctx) {
        if (instance == null) {
            instance = new MFXConfiguration(ctx);
        }
        return instance;
    }





    /**
     * Per-part load states used by makeSureConfigsAreLoaded: 0 means still pending, 1 means
     * failed, 2 means present or fetched. Each call resets them to 0, so a second call does not
     * see the states left by the first call.
     */
    private int mConfigExists = 0;
    private int mPubsExist = 0;
    private int mScriptsExist = 0;

    /**
     * Resets the three states, then starts the config and publications checks side by side.
     * Scripts are checked only after the config succeeds, because the scripts request needs the
     * convoy version. When everything is already cached, every check calls back at once and cb
     * fires before this method returns. Otherwise cb fires from whichever Volley response arrives
     * last.
     */
    public void makeSureConfigsAreLoaded(final Context ctx, final OnConfigCallback cb) {
        mConfigExists = 0;
        mPubsExist = 0;
        mScriptsExist = 0;

        checkConfig(ctx, new OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String returnedConvoyVersion) {
                if (error != null) {
                    // Scripts are never fetched when the config fails, so they are marked failed
                    // here too. Without this, mScriptsExist would stay 0 and cb would never fire.
                    mConfigExists = 1;
                    mScriptsExist = 1;
                    checkIfCheckingDone(ctx, cb);
                } else {
                    mConfigExists = 2;


                    DLog.v("BravotraSDK", "dbg: ### Convoy Version: "+MFXConfiguration.sharedInstance(ctx).getConvoyVersion(ctx));



                    // returnedConvoyVersion is either the cached version or the one from the fresh
                    // response. It is an empty string if parsing stopped before the version was
                    // read.
                    checkScripts(ctx, returnedConvoyVersion, new OnConfigCallback() {
                        @Override
                        public void onConfigResult(String error, String value) {
                            if (error != null) {
                                mScriptsExist = 1;
                            } else {
                                mScriptsExist = 2;
                            }
                            checkIfCheckingDone(ctx, cb);
                        }
                    });
                }
            }
        });

        // Runs independently of the config chain; whichever branch finishes last is the one that
        // calls cb.
        checkPublications(ctx, new OnConfigCallback() {
            @Override
            public void onConfigResult(String error, String value) {
                if (error != null) {
                    mPubsExist = 1;
                } else {
                    mPubsExist = 2;
                }
                checkIfCheckingDone(ctx, cb);
            }
        });
    }


    /**
     * Fires only when all three states are set. The result is "no config" if any part failed and
     * null if all succeeded. The polling timers are then rescheduled in either case. Each finishing
     * branch calls it, and only the last of them finds all three set.
     */
    private void checkIfCheckingDone(Context ctx, OnConfigCallback cb){
        if (mConfigExists != 0 && mPubsExist != 0 && mScriptsExist != 0) {
            if (mConfigExists == 1 || mPubsExist == 1 || mScriptsExist == 1) {
                cb.onConfigResult("no config", null);
            } else {
                cb.onConfigResult(null, null);
            }

            handleQueriesIfNeeded(ctx);
        }

    }


    /**
     * The config counts as present only when both the SSP URL and the convoy version are stored
     * and non-empty. Otherwise it is fetched with a callback, which makes TryToGetConfiguration
     * leave the script fetch to checkScripts.
     */
    private void checkConfig(Context ctx, final OnConfigCallback cb) {
        String val1 = sharedInstance(ctx).getUrlSSP(ctx);
        String val2 = sharedInstance(ctx).getConvoyVersion(ctx);
        if (val1 == null || val1.length() <= 0 || val2 == null || val2.length() <= 0) {
            TryToGetConfiguration(ctx, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String value) {
                    cb.onConfigResult(error, value);
                }
            });
        } else {
            cb.onConfigResult(null, val2);
        }
    }

    /**
     * An empty or unparsable cached array counts as missing and triggers a fetch. The fetch's
     * value is dropped, since the caller only needs success or error.
     */
    private void checkPublications(Context ctx, final OnConfigCallback cb) {
        JSONArray arrPubs = sharedInstance(ctx).readPublicationsJson(ctx);
        if (arrPubs.length() <= 0) {
            TryToGetPublications(ctx, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String value) {
                    cb.onConfigResult(error, null);
                }
            });
        } else {
            cb.onConfigResult(null, null);
        }
    }


    /**
     * Only the controller script decides whether scripts are present; the tag and video scripts
     * are not checked.
     */
    private void checkScripts(Context ctx, String convoyVersion, final OnConfigCallback cb) {
        String val = sharedInstance(ctx).getControllerScript(ctx);
        if (val.length() <= 0) {
            TryToGetScripts(ctx, convoyVersion, new OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String value) {
                    cb.onConfigResult(error, null);
                }
            });
        } else {
            cb.onConfigResult(null, null);
        }
    }


    /**
     * Schedules each timer for what remains of its TTL, or for 100 ms if the TTL has already run
     * out. Example: last config request at 1,000,000, TTL 3,600,000 and now 2,000,000 give a delay
     * of 2,600,000 ms. A stored time of 0 means no request was recorded, so that timer fires after
     * 100 ms.
     */
    private void handleQueriesIfNeeded(Context ctx) {

        long now = System.currentTimeMillis();

        long lastTimeConfig = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LAST_TIME_GOT_CONFIG, 0);
        long ttlConfig = getTTLConfig(ctx);
        if (now > lastTimeConfig + ttlConfig) {
            SetNextConfigPollingTrigger(ctx, 100);
        } else {
            SetNextConfigPollingTrigger(ctx, lastTimeConfig + ttlConfig - now);
        }

        long lastTimePubs = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LAST_TIME_GOT_PUBS, 0);
        long ttlPubs = getPublicationsTTLConfig(ctx);
        // The force flag is read, and therefore cleared, only when the TTL has not run out,
        // because || stops at the first true operand.
        if (now > lastTimePubs + ttlPubs || getForceUpdatePublications(ctx)) {
            SetNextPubsPollingTrigger(ctx, 100);
        } else {
            SetNextPubsPollingTrigger(ctx, lastTimePubs + ttlPubs - now);
        }
    }


    private void StopConfigPollingCounter() {
        if (mConfigPollingCounter != null) {
            mConfigPollingCounter.cancel();
            mConfigPollingCounter = null;
        }
    }


    /**
     * Replaces any pending config timer. The context goes into a static field so the timer uses
     * the most recent one. The tick period is a twentieth of the delay, but at least 1 ms, and
     * only onFinish does any work. Example: a delay of 100 gives a period of 5; a delay of 10
     * gives 0, which is raised to 1.
     */
    private void SetNextConfigPollingTrigger(Context ctx, long delay) {
        StopConfigPollingCounter();

        mConfigPollingContext = ctx;


        DLog.d("BravotraSDK", "dbg: ### Trigger next Config query for: " + delay);

        long period = delay/20;
        if (period == 0) period = 1;

        mConfigPollingCounter = new CountDownTimer(delay, period) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                mConfigPollingCounter = null;
                // Polling passes a null callback, so TryToGetConfiguration also fetches scripts
                // itself when they are missing or outdated.
                sharedInstance(mConfigPollingContext).TryToGetConfiguration(mConfigPollingContext, null);
            }
        };
        if (mConfigPollingCounter != null) {
            mConfigPollingCounter.start();
        }
    }


    private void StopPubsPollingCounter() {
        if (mPubsPollingCounter != null) {
            mPubsPollingCounter.cancel();
            mPubsPollingCounter = null;
        }
    }


    /**
     * Uses the same scheme as the config timer. On finish, though, it first compares timestamps,
     * so publications are downloaded only when the server reports newer ones.
     */
    private void SetNextPubsPollingTrigger(final Context ctx, long delay) {
        StopPubsPollingCounter();

        mPubsPollingContext = ctx;


        DLog.d("BravotraSDK", "dbg: ### Trigger next Publications query for: " + delay);


        long period = delay/20;
        if (period == 0) period = 1;

        mPubsPollingCounter = new CountDownTimer(delay, period) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                mPubsPollingCounter = null;


                    long localPublicationsTS = MFXStorage.sharedInstance(ctx).getPrefLong(PREFS_LOCAL_PUBS_TS, 0);
                    long serverPublicationsTS = MFXStorage.sharedInstance(ctx).getPrefLong(PUBLICATIONS_TS, 0);
                    // The download is skipped only when both timestamps are known and the server's
                    // is not newer. The server timestamp comes from the last config response; the
                    // local one is saved after the last download. Example: local 500 and server
                    // 500 wait a full TTL again; server 600 fetches; a 0 on either side fetches.
                    if (localPublicationsTS != 0 && serverPublicationsTS != 0 && serverPublicationsTS <= localPublicationsTS) {
                        DLog.v("BravotraSDK", "dbg: ### Publications timestamp is up to date, so re-trigerring ###");


                        // Rescheduling here keeps polling alive without recording a request time.
                        // PREFS_LAST_TIME_GOT_PUBS therefore keeps the time of the last real
                        // request.
                        SetNextPubsPollingTrigger(ctx, getPublicationsTTLConfig(ctx));


                    } else {
                        // The fetch passes a null callback; it reschedules this timer itself on
                        // success or error.
                        sharedInstance(mPubsPollingContext).TryToGetPublications(mPubsPollingContext, null);
                    }


            }
        };
        if (mPubsPollingCounter != null) {
            mPubsPollingCounter.start();
        }
    }










    /**
     * Builds a signed GET request; config_ts is added only after a previous response has stored a
     * nonzero timestamp. Every outcome reschedules the config timer for one TTL, so polling
     * continues after a failure. Those outcomes are unchanged, parsed, unparsable and network
     * error.
     */
    private void TryToGetConfiguration(final Context ctx, final OnConfigCallback cb) {

        String url = Networking.serverURL("https://sdk.adserver.example/api/init");
        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);
        long lastConfigTS = MFXStorage.sharedInstance(ctx).getPrefLong(CONFIGURATION_TS, 0);

        url = url + "?ts=" + ts;
        url = url + "&app_identifier=" + pkg;
        url = url + "&key=" + key;

        if (lastConfigTS != 0) {
            url = url + "&config_ts=" + lastConfigTS;
        }

        url = url + "&platform=android";

        DLog.d("BravotraSDK", "dbg: ### Config url: " + url);

        long now = System.currentTimeMillis();
        // The request time is saved before the request is sent. handleQueriesIfNeeded therefore
        // measures the TTL from the last attempt, whether or not it succeeded.
        MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LAST_TIME_GOT_CONFIG, now);


        StringRequest strRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A body of "ok", in any case, means the stored config is still current. The
                // stored convoy version is returned without writing to storage.
                if (response != null && response.equalsIgnoreCase("ok")) {
                    SetNextConfigPollingTrigger(ctx, getTTLConfig(ctx));
                    if (cb != null) {
                        cb.onConfigResult(null, getConvoyVersion(ctx));
                    }
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // With no callback (the timer path), saveConfigJson also fetches scripts
                        // if needed. With a callback, makeSureConfigsAreLoaded fetches them
                        // through checkScripts, so scripts are not requested twice.
                        String returnedConfig = saveConfigJson(ctx, jsonResponse, (cb == null));
                        SetNextConfigPollingTrigger(ctx, getTTLConfig(ctx));
                        if (cb != null) {
                            cb.onConfigResult(null, returnedConfig);
                        }
                    } catch (JSONException e) {
                        DLog.e("BravotraSDK", "dbg: ### Config json err: " + e.getMessage());
                        SetNextConfigPollingTrigger(ctx, getTTLConfig(ctx));
                        if (cb != null) {
                            if (e != null && e.toString() != null && e.toString().length() != 0) {
                                cb.onConfigResult(e.getMessage(), null);
                            } else {
                                cb.onConfigResult("unknown error", null);
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DLog.e("BravotraSDK", "dbg: ### Config err: " + error.toString());
                SetNextConfigPollingTrigger(ctx, getTTLConfig(ctx));
                if (cb != null) {
                    // The error text is the VolleyError's toString, or "unknown error" when that
                    // is empty, so the callback receives a non-empty error string.
                    if (error != null && error.toString() != null && error.toString().length() != 0) {
                        cb.onConfigResult(error.toString(), null);
                    } else {
                        cb.onConfigResult("unknown error", null);
                    }
                }
            }
        });


        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, strRequest);
    }










    /**
     * Signs the request the same way as the config request, with the parameters in a different
     * order. On success the array is both saved and parsed into memory, so lookups see it at once.
     * On error the timer is rescheduled, and storage and memory keep the previous list.
     */
    private void TryToGetPublications(final Context ctx, final OnConfigCallback cb) {

        String url = Networking.serverURL("https://sdk.adserver.example/api/publications");
        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);

        url = url + "?ts=" + ts;
        url = url + "&platform=android";
        url = url + "&app_identifier=" + pkg;
        url = url + "&key=" + key;

        DLog.d("BravotraSDK", "dbg: ### Publications url: " + url);

        long now = System.currentTimeMillis();
        MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LAST_TIME_GOT_PUBS, now);

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url,null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    savePublicationsJson(ctx, response);
                    parsePublicationsJson(ctx, response);
                    // Copying PUBLICATIONS_TS into the local timestamp below is what lets the
                    // publications timer skip later downloads until a config response reports a
                    // newer one.
                    SetNextPubsPollingTrigger(ctx, getPublicationsTTLConfig(ctx));


                    DLog.v("BravotraSDK", "dbg: ### Publications read OK, so updating local timestamp ###");
                    // Remember the server timestamp of the publications just read:
                    long serverPublicationsTS = MFXStorage.sharedInstance(ctx).getPrefLong(PUBLICATIONS_TS, 0);
                    MFXStorage.sharedInstance(ctx).setPrefLong(PREFS_LOCAL_PUBS_TS, serverPublicationsTS);


                    if (cb != null) {
                        cb.onConfigResult(null, null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DLog.e("BravotraSDK", "dbg: ### Publications err: " + error.toString());
                    SetNextPubsPollingTrigger(ctx, getPublicationsTTLConfig(ctx));
                    if (cb != null) {
                        if (error != null && error.toString() != null && error.toString().length() != 0) {
                            cb.onConfigResult(error.toString(), null);
                        } else {
                            cb.onConfigResult("unknown error", null);
                        }
                    }
                }
            }
        );
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);

    }











    /**
     * Requests the HTML scripts for one convoy version. Unlike the other two fetches, it records
     * no request time and schedules no timer. Scripts are refreshed only through checkScripts or
     * after a config response, and a failed request leaves the stored scripts in place.
     */
    private void TryToGetScripts(final Context ctx, final String convoyVersion, final OnConfigCallback cb) {

        String url = Networking.serverURL("https://sdk.adserver.example/api/scripts");
        String ts = String.valueOf(System.currentTimeMillis());
        String pkg = ctx.getPackageName();
        String key = GetAsafStuff(ts, pkg);

        url = url + "?ts=" + ts;
        url = url + "&app_identifier=" + pkg;
        url = url + "&key=" + key;
        url = url + "&convoy_version=" + convoyVersion;
        url = url + "&platform=android";

        DLog.d("BravotraSDK", "dbg: ### Scripts url: " + url);


        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url,null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    saveScriptsJson(ctx, response);
                    if (cb != null) {
                        cb.onConfigResult(null, null);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    DLog.e("BravotraSDK", "dbg: ### Scripts err: " + error.toString());
                    if (cb != null) {
                        if (error != null && error.toString() != null && error.toString().length() != 0) {
                            cb.onConfigResult(error.toString(), null);
                        } else {
                            cb.onConfigResult("unknown error", null);
                        }
                    }
                }
            }
        );
        Networking.sharedInstance(ctx).StartVolleyRequest(ctx, jsonRequest);

    }






    /**
     * Signs ts followed by the package name with HMAC-SHA256, keyed by the three SENTENCE
     * constants joined by hyphens. Both strings are turned into bytes with the platform default
     * charset. The Base64 digest is URL-encoded because Base64 output can contain '+', '/' and
     * '='. On any exception it returns null, which string concatenation writes into the URL as the
     * text "null".
     */
    private String GetAsafStuff(String ts, String pkg) {
        try {
            String stuff = SENTENCE_2+'-'+SENTENCE_1+'-'+SENTENCE_3;
            String message = ts+pkg;

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(stuff.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            String hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.NO_WRAP);

            return URLEncoder.encode(hash, "UTF-8");

        } catch (Exception e){
        }

        return null;
    }




    /**
     * Stores every known field from a full config response, then may fetch scripts. The previous
     * convoy version is read first, so a change can still be detected after it is overwritten.
     * Returns the new convoy version, or "" if an exception occurred before that field was read.
     */
    private String saveConfigJson(Context ctx, JSONObject response, boolean andTryScriptsIfNeeded) {

        DLog.d("BravotraSDK", "dbg: ### Config resp: " + response.toString());


        String currConvoyVersion = getConvoyVersion(ctx);
        String convoy_version = "";

        try {

            // When no value is found, optString returns "". A missing field is therefore stored as
            // an empty string rather than leaving the old value.
            String app_identifier = response.optString(MFXUtils.validateName(response, APP_IDENTIFIER));
            if (app_identifier != null) MFXStorage.sharedInstance(ctx).setPrefString(APP_IDENTIFIER, app_identifier);


            String ssp_url = response.optString(MFXUtils.validateName(response, SSP_URL));
            if (ssp_url != null) MFXStorage.sharedInstance(ctx).setPrefString(SSP_URL, ssp_url);

            String dmp_url = response.optString(MFXUtils.validateName(response, DMP_URL));
            if (dmp_url != null) MFXStorage.sharedInstance(ctx).setPrefString(DMP_URL, dmp_url);

            String convoy_url = response.optString(MFXUtils.validateName(response, CONVOY_URL));
            if (convoy_url != null) MFXStorage.sharedInstance(ctx).setPrefString(CONVOY_URL, convoy_url);

            convoy_version = response.optString(MFXUtils.validateName(response, CONVOY_VERSION));
            if (convoy_version != null) MFXStorage.sharedInstance(ctx).setPrefString(CONVOY_VERSION, convoy_version);

            String reporting_server_url = response.optString(MFXUtils.validateName(response, REPORTING_SERVER_URL));
            if (reporting_server_url != null) MFXStorage.sharedInstance(ctx).setPrefString(REPORTING_SERVER_URL, reporting_server_url);

            int refreshRate = -1;
            // Unlike the other fields, refreshRate is stored only when the raw key is present, so
            // an earlier stored value survives a response without it.
            if (response.has(REFRESH_RATE)) {
                refreshRate = response.optInt(MFXUtils.validateName(response, REFRESH_RATE));
                MFXStorage.sharedInstance(ctx).setPrefInt(REFRESH_RATE, refreshRate);
            }


            // An absent TTL reads as 0 and is still stored, which overrides the one-hour default
            // in getTTLConfig. The publications and scripts TTLs fall back to this value when
            // absent or not positive. Example: TTL 1,800,000 with no PUBLICATIONS_TTL stores
            // 1,800,000 for publications.
            long ttl = response.optLong(MFXUtils.validateName(response, "TTL"));
            MFXStorage.sharedInstance(ctx).setPrefLong(TTL, ttl);

            long pubs_ttl = response.optLong(MFXUtils.validateName(response, PUBS_TTL));
            if (pubs_ttl <= 0) pubs_ttl = ttl;
            MFXStorage.sharedInstance(ctx).setPrefLong(PUBS_TTL, pubs_ttl);

            long scripts_ttl = response.optLong(MFXUtils.validateName(response, SCRIPTS_TTL));
            if (scripts_ttl <= 0) scripts_ttl = ttl;
            MFXStorage.sharedInstance(ctx).setPrefLong(SCRIPTS_TTL, scripts_ttl);


            // CONFIGURATION_TS is sent back as config_ts on the next request. PUBLICATIONS_TS is
            // compared with the local timestamp by the publications timer.
            long new_config_ts = response.optLong(MFXUtils.validateName(response, CONFIGURATION_TS));
            MFXStorage.sharedInstance(ctx).setPrefLong(CONFIGURATION_TS, new_config_ts);


            long new_pubs_ts = response.optLong(MFXUtils.validateName(response, PUBLICATIONS_TS));
            MFXStorage.sharedInstance(ctx).setPrefLong(PUBLICATIONS_TS, new_pubs_ts);


            // One server flag sets all three force flags. The publications and scripts copies are
            // cleared when their getters read them, so each forces at most one refresh.
            // FORCE_UPDATE stays set until the next response.
            boolean force_update = response.optBoolean(MFXUtils.validateName(response, FORCE_UPDATE));
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE, force_update);
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_PUBS, force_update);
            MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_SCRIPTS, force_update);


            boolean kill_switch = response.optBoolean(MFXUtils.validateName(response, KILL_SWITCH));
            MFXStorage.sharedInstance(ctx).setPrefBool(KILL_SWITCH, kill_switch);

            boolean use_dmp = response.optBoolean(MFXUtils.validateName(response, USE_DMP));
            MFXStorage.sharedInstance(ctx).setPrefBool(USE_DMP, use_dmp);

            // The previous tri-state is read before the new one is written, so the switch sees the
            // transition. UNKNOWN or NO followed by true posts analytics info and starts the
            // service. YES followed by false stops it. Any other combination does nothing.
            int last_use_dmp = MFXStorage.sharedInstance(ctx).getPrefInt(USE_DMP_OR_UNKNOWN, USE_DMP_UNKNOWN);

            MFXStorage.sharedInstance(ctx).setPrefInt(USE_DMP_OR_UNKNOWN, use_dmp ? USE_DMP_YES : USE_DMP_NO);

            switch (last_use_dmp) {
                case USE_DMP_UNKNOWN: {
                    if (use_dmp) {
                        // start the BravoTra service if it is available
                        MFXUtils.postAnalyticesInfo(ctx);
                        MFXUtils.startBravoTraServiceIfExists(ctx, true);
                    }
                }
                break;
                case USE_DMP_YES: {
                    if (!use_dmp) {
                        MFXUtils.stopBravoTraServiceIfExists(ctx);
                    }
                }
                break;
                case USE_DMP_NO: {
                    if (use_dmp) {
                        // start the BravoTra service if it is available
                        MFXUtils.postAnalyticesInfo(ctx);
                        MFXUtils.startBravoTraServiceIfExists(ctx, true);
                    }
                }
                break;
            }


        } catch (Exception e) {
        }



        // Runs only on the timer path. Scripts are fetched when the controller is missing, the
        // convoy version changed (compared ignoring case), or the scripts force flag is set. That
        // flag is read, and cleared, only when the first two tests fail.
        if (andTryScriptsIfNeeded) {
            if (getControllerScript(ctx).length() == 0 || !currConvoyVersion.equalsIgnoreCase(convoy_version) || getForceUpdateScripts(ctx)) {
                TryToGetScripts(ctx, convoy_version, null);
            }
        }

        return convoy_version;
    }



    /**
     * Stores the raw array text, which readPublicationsJson reads back in the constructor and in
     * checkPublications.
     */
    private void savePublicationsJson(Context ctx, JSONArray response) {

        DLog.d("BravotraSDK", "dbg: ### Publications resp: " + response.toString());

        try {
            MFXStorage.sharedInstance(ctx).setPrefString(PUBLICATIONS_ARRAY, response.toString());
        } catch (Exception e) {
        }

    }




    /**
     * Never returns null. A missing preference gives "[]" and unparsable text gives an empty
     * array; checkPublications treats both as no publications.
     */
    private JSONArray readPublicationsJson(Context ctx) {
        String defJsonArrStr = "[]";
        String lastArrayJSON_str = MFXStorage.sharedInstance(ctx).getPrefString(PUBLICATIONS_ARRAY, defJsonArrStr);
        JSONArray arrPubs = new JSONArray();
        try {
            arrPubs = new JSONArray(lastArrayJSON_str);
        } catch (JSONException e) {
        }
        return arrPubs;
    }



    /**
     * Clears the in-memory list before filling it. If an element is not a JSON object, parsing
     * stops there and keeps only the entries before it.
     */
    private void parsePublicationsJson(Context ctx, JSONArray arrPubs) {

        mArrPublications.clear();

        try {
            if (arrPubs != null && arrPubs.length() > 0) {
                int i = 0;
                int tot = arrPubs.length();
                for (i = 0; i < tot; i++) {
                    JSONObject jsonRec = arrPubs.getJSONObject(i);
                    mArrPublications.add(jsonRec);
                }

            }
        } catch (JSONException e) {
        }

    }



    /**
     * Matches invh ignoring case and returns openInExternal from the first matching record that
     * has a features object. Returns false when no record qualifies.
     */
    public boolean openInExternal(String in_invh) {
        if (mArrPublications != null && mArrPublications.size() > 0) {
            for (JSONObject rec : mArrPublications) {
                if (rec != null) {
                    String invh = MFXUtils.getStringFromDict(rec, "invh");
                    if (invh != null && invh.equalsIgnoreCase(in_invh)) {
                        JSONObject features = MFXUtils.getDictFromDict(rec, "features");
                        if (features != null) {
                            return MFXUtils.getBoolFromDict(features, "openInExternal");
                        }
                    }
                }
            }
        }
        return false;
    }



    /**
     * Returns the refreshRate of the first matching publication that has one, else -1.
     */
    public int getPublicationRefreshPeriod(String in_invh) {
        if (mArrPublications != null && mArrPublications.size() > 0) {
            for (JSONObject rec : mArrPublications) {
                if (rec != null) {
                    String invh = MFXUtils.getStringFromDict(rec, "invh");
                    if (invh != null && invh.equalsIgnoreCase(in_invh)) {
                        if (rec.has("refreshRate")) {
                            return MFXUtils.getIntFromDict(rec, "refreshRate");
                        }
                    }
                }
            }
        }
        return -1;
    }



    /**
     * Returns the matching record from the list itself, so changes the caller makes to it show up
     * in later lookups.
     */
    public JSONObject getPublicationForInvh(String in_invh) {
        if (mArrPublications != null && mArrPublications.size() > 0) {
            for (JSONObject rec : mArrPublications) {
                if (rec != null) {
                    String invh = MFXUtils.getStringFromDict(rec, "invh");
                    if (invh != null && invh.equalsIgnoreCase(in_invh)) {
                        return rec;
                    }
                }
            }
        }
        return null;
    }





    /**
     * Stores controller.html, tag.html and player.html from a scripts response; getVideoScript
     * reads back player.html. A key with no value is stored as "" because optString returns that.
     */
    private void saveScriptsJson(Context ctx, JSONObject response) {

        try {

            String controller_html = response.optString(MFXUtils.validateName(response, CONTROLLER_HTML));
            if (controller_html != null) {
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got controller OK");
                MFXStorage.sharedInstance(ctx).setPrefString(CONTROLLER_HTML, controller_html);
            }

            String tag_html = response.optString(MFXUtils.validateName(response, TAG_HTML));
            if (tag_html != null) {
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got tag.html OK");
                MFXStorage.sharedInstance(ctx).setPrefString(TAG_HTML, tag_html);
            }

            String video_html = response.optString(MFXUtils.validateName(response, VIDEO_HTML));
            if (video_html != null) {
                DLog.d("BravotraSDK", "dbg: ### Scripts resp: Got video.html OK");
                MFXStorage.sharedInstance(ctx).setPrefString(VIDEO_HTML, video_html);
            }

        } catch (Exception e) {
        }

    }












    /**
     * Each getter reads storage on every call and defaults to "" when nothing was saved.
     * checkScripts treats an empty controller as missing.
     */
    public String getControllerScript(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONTROLLER_HTML, "");
    }

    public String getTagScript(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(TAG_HTML, "");
    }

    public String getVideoScript(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(VIDEO_HTML, "");
    }






    protected String getUrlSSP(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(SSP_URL, "");
    }

    public String getUrlDMP(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(DMP_URL, "");
    }

    protected String getUrlConvoy(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONVOY_URL, "");
    }

    protected String getConvoyVersion(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(CONVOY_VERSION, "");
    }

    protected String getUrlReportingServer(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefString(REPORTING_SERVER_URL, "");
    }

    /**
     * TTLs are in milliseconds. The default 1 * 60 * 60 * 1000 = 3,600,000, one hour, applies only
     * until a config response has stored a value.
     */
    protected long getTTLConfig(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefLong(TTL, 1 * 60 * 60 * 1000);
    }

    protected long getPublicationsTTLConfig(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefLong(PUBS_TTL, 1 * 60 * 60 * 1000);
    }

    protected long getScriptsTTLConfig(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefLong(SCRIPTS_TTL, 1 * 60 * 60 * 1000);
    }


    /**
     * The default of 10 applies until a config response containing refreshRate has been saved.
     */
    public int getRefreshRateConfig(Context ctx){
        return MFXStorage.sharedInstance(ctx).getPrefInt(REFRESH_RATE, 10);
    }


    /**
     * Unlike the two getters below, this one does not clear its flag.
     */
    protected boolean getForceUpdate(Context ctx) {
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE, false);
        if (res) DLog.v("BravotraSDK", "dbg: ### FORCE_UPDATE ###");
        return res;
    }


    /**
     * Reading consumes the flag: it is reset to false at once, so a second call returns false
     * until the next config response sets it again.
     */
    protected boolean getForceUpdatePublications(Context ctx) {
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE_PUBS, false);
        MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_PUBS, false);
        if (res) DLog.v("BravotraSDK", "dbg: ### FORCE_UPDATE_PUBS ###");
        return res;
    }


    protected boolean getForceUpdateScripts(Context ctx) {
        boolean res = MFXStorage.sharedInstance(ctx).getPrefBool(FORCE_UPDATE_SCRIPTS, false);
        MFXStorage.sharedInstance(ctx).setPrefBool(FORCE_UPDATE_SCRIPTS, false);
        if (res) DLog.v("BravotraSDK", "dbg: ### FORCE_UPDATE_SCRIPTS ###");
        return res;
    }


    protected boolean getKillSwitch(Context ctx) {
        return MFXStorage.sharedInstance(ctx).getPrefBool(KILL_SWITCH, false);
    }




    /**
     * Returns USE_DMP_UNKNOWN until the first config response is saved; needToStartDMP is true
     * only for USE_DMP_YES.
     */
    public int getUseDMPOrUnknown(Context ctx) {

        return MFXStorage.sharedInstance(ctx).getPrefInt(USE_DMP_OR_UNKNOWN, USE_DMP_UNKNOWN);
    }

    public boolean needToStartDMP(Context ctx) {
        return getUseDMPOrUnknown(ctx) == USE_DMP_YES;
    }






    /**
     * error is null on success. value is the convoy version for config results and null otherwise.
     */
    public interface OnConfigCallback {
        void onConfigResult(String error, String value);
    }

}
