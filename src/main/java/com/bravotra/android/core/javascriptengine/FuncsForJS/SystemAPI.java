package com.bravotra.android.core.javascriptengine.FuncsForJS;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;

/**
 * What the controller and the tag scripts ask of the system, as "MFXSystem": logging, and a
 * video's URL through the SDK's video cache.
 */
public class SystemAPI {

    /**
     * ctx is not kept; the bridge has no state of its own.
     */
    public SystemAPI(Context ctx) {
    }

    /**
     * The page calls this on a WebView thread, not the main thread, so keep it free of UI work.
     */
    @JavascriptInterface
    public void log(String msg) {
        DLog.d("BravotraSDK", "dbg: ### JS: " + msg);
    }

    /**
     * The URL a player should load the video from; the URL itself before the controller runs.
     */
    @JavascriptInterface
    public String cacheVideoURL(String url) {
        ControllerEngine engine = ControllerEngine.getInstance();
        return engine != null ? engine.cacheVideoURL(url) : url;
    }
}
