/*
 * Relays JavaScript calls to ControllerEngine, acting only when the script targets
 * "MFXController"; the forwarded call carries the guid fixed at construction rather than the
 * script's guid, and the function name is first adapted to the instance's type.
 */
package com.bravotra.android.core.javascriptengine.FuncsForJS;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

public class BridgeToControllerAPI {
    Context   context;
    String mGuid;
    String mType;

    public BridgeToControllerAPI(Context ctx, String guid, String type) {
        context = ctx;
        mGuid = guid;
        mType = type;
    }

    @JavascriptInterface
    public void callFunc(String guid, String name) {
        callFunc(guid, name, null);
    }
    @JavascriptInterface
    public void callFunc(String guid, String in_name, String params) {
        String name = in_name;
        // A "Banner" prefix is swapped for mType, e.g. mType "Interstitial" turns "BannerClosed"
        // into "InterstitialClosed".
        if (in_name.startsWith("Banner")) {
            name = mType + in_name.substring(6);
        }

        DLog.v("BravotraSDK", "dbg: ### TAG calls callFunc("+guid+", "+name+", "+params+") ###");

        if (guid.equalsIgnoreCase("MFXController")) {
            // JavaScript null or undefined can arrive as these literal strings, so they count as
            // having no params.
            if (params != null && !params.equalsIgnoreCase("null") && !params.equalsIgnoreCase("undefined")) {
                ControllerEngine.callControllerFunc(context, mGuid, name, params);
            } else {
                ControllerEngine.callControllerFunc(context, mGuid, name);
            }
        }
    }


}
