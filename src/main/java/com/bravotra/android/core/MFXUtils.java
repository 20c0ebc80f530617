package com.bravotra.android.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.BravoTraRequest;
import com.bravotra.android.core.services.BravoTraLocationService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK: connectivity, lenient lookups in server JSON, assets, and the DMP
 * (the location data the SDK collects and posts to the config's DMP URL).
 */
public class MFXUtils {

    public static boolean isConnected(Context ctx) {
        // A null context counts as offline.
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        // No active network also counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The json's own spelling of name, matched ignoring case, so "ttl" finds "TTL"; name itself
     * when no key matches.
     */
    public static String validateName(JSONObject json, String name) {
        // The first key in iteration order wins when keys differ only in case.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        // Returning name lets the opt lookups below simply miss.
        return name;
    }

    /**
     * "" when the key is absent.
     */
    public static String getStringFromDict(JSONObject json, String name) {
        // A number comes back as its text, for example 5 as "5".
        return json.optString(validateName(json, name), "");
    }

    /**
     * null when the key is absent or holds no object.
     */
    public static JSONObject getDictFromDict(JSONObject json, String name) {
        return json.optJSONObject(validateName(json, name));
    }

    /**
     * An empty array when the key is absent or holds no array.
     */
    public static JSONArray getArrayFromDict(JSONObject json, String name) {
        JSONArray array = json.optJSONArray(validateName(json, name));
        return array != null ? array : new JSONArray();
    }

    public static boolean getBoolFromDict(JSONObject json, String name) {
        // An absent key gives false.
        return json.optBoolean(validateName(json, name));
    }

    public static int getIntFromDict(JSONObject json, String name) {
        // An absent key gives 0. A value of 12.9 gives 12, and the string "12" gives 12.
        return json.optInt(validateName(json, name));
    }

    /**
     * The ad response's "cpm", or null when it has none.
     */
    public static Double getCPM(JSONObject response) {
        String key = validateName(response, "cpm");
        if (!response.has(key)) {
            return null;
        }
        // A value that is not a number is NaN here and so yields null. The string "2.5" gives 2.5.
        double cpm = response.optDouble(key);
        return Double.isNaN(cpm) ? null : cpm;
    }

    /**
     * The text of an asset bundled with the app, or null when there is none.
     */
    public static String readFileContentFromAssetsFolder(Context ctx, String fileName) {
        try {
            InputStream in = ctx.getAssets().open(fileName);
            try {
                // The whole asset is read into memory and decoded as UTF-8.
                return new String(readAll(in), "UTF-8");
            } finally {
                // Closed even when reading or decoding throws.
                in.close();
            }
        } catch (IOException e) {
            // A missing asset gives null rather than an exception.
            return null;
        }
    }

    /**
     * Reads in 8 KB chunks until end of stream. The caller closes the stream.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Posts the locations collected so far to the config's DMP URL, unless an ad response turned
     * DMP reporting off; what was sent is dropped once the server has it.
     */
    public static void postAnalyticesInfo(Context ctx) {
        final BravoTraLocationService service = BravoTraLocationService.getInstance();
        String dmpUrl = MFXConfiguration.sharedInstance(ctx).getUrlDMP(ctx);
        // An empty URL, no collected data, or reporting turned off means nothing is sent.
        if (dmpUrl.length() == 0 || !service.hasData()
                || !BravotraSettings.getInstance(ctx).getAnalyticsPrefReportDMPEvents(ctx)) {
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("app_identifier", ctx.getPackageName());
            data.put("adv_id", BravotraSettings.getInstance(ctx).get_oAndadvid());
            // The array is stored under the key the service names.
            data.put(service.getDataId(), service.getDataArray());
        } catch (JSONException e) {
            return;
        }

        BravoTraRequest req = new BravoTraRequest(dmpUrl);
        req.setHeader("Content-Type", "application/json");
        req.setData(data);
        req.post(new AsyncCallback() {
            @Override
            public void onComplete(int code, Object response, Map<String, List<String>> headers) {
                // Data is dropped on any completed response, whatever its status code.
                service.emptyData();
            }

            @Override
            public void onError(Exception e) {
                // On a failed post the data is kept, and the next post resends it.
                DLog.e("BravotraSDK", "dbg: ### DMP post failed: " + e.getMessage());
            }
        });
    }

    /**
     * Starts collecting locations: with passiveUpdates, every location another app asks for.
     */
    public static void startBravoTraServiceIfExists(Context ctx, boolean passiveUpdates) {
        BravoTraLocationService service = BravoTraLocationService.getInstance();
        if (passiveUpdates) {
            service.requestPassiveLocation(ctx);
        } else {
            // The service is given the application context.
            service.initManager(ctx.getApplicationContext());
        }
    }

    public static void stopBravoTraServiceIfExists(Context ctx) {
        BravoTraLocationService.getInstance().stopLocationUpdates();
    }
}
