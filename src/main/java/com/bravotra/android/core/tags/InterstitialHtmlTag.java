/*
 * Builds the configuration for an HTML interstitial ad and bridges calls between the native side
 * and the ad's page script. The constructor registers this object with page script as "bravotra",
 * stores basic, interstitial and GDPR parameters in the shared MFXStorage instance, and creates a
 * Moat tracker only when moat is true. Page callbacks are posted to mainHandler: onSuccess starts
 * tracking and runs window.moat_init, while onClose stops tracking and finishes the hosting
 * activity. callTagFunc runs a named page function on the main looper thread and then reports "ok"
 * to ControllerEngine under the given callback id.
 */
package com.bravotra.android.core.tags;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.moat.MoatManagerInterstitial;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialHtmlTag extends BaseTag {

    /**
     * Hosting activity; onClose finishes it to dismiss the ad.
     */
    Activity activity;
    /**
     * Raw JSON text. getAd parses it, and onSuccess places it unquoted into the moat_init script,
     * so it must be a valid JSON object literal.
     */
    String jsonResp;
    boolean moat = false;
    boolean closeOption = false;

    WebAdTracker adTracker;

    public InterstitialHtmlTag(
            final Activity activity,

            final String adapter,
            final String content,

            final String guid,
            final String ssid,

            final String jsonResp,

            int adWidth,
            int adHeight,

            final boolean closeOption,

            final boolean moat,

            final HashMap<String, String> parameters,

            OnTagReadyCallback callback
    ) throws Exception {
        super(activity, adWidth, adHeight, content, guid, ssid, moat, callback);

        this.activity = activity;
        this.jsonResp = jsonResp;

        this.closeOption = closeOption;
        this.moat = moat;

        this.addJavascriptInterface(this, "bravotra");
        MFXStorage.sharedInstance(context).setBasicParams(context, adapter) ;
        // mInvh is passed on together with the ad size.
        MFXStorage.sharedInstance(context).setInterstitialParams(adWidth, adHeight, mInvh);
        MFXStorage.sharedInstance(context).setGDPRParams(context);

        // When moat is false, adTracker stays null, which is why every tracker use checks both
        // moat and adTracker.
        if (moat) {
            adTracker = MoatManagerInterstitial.createTracker(this);
        }
    }

    public void load() {
    }

    @Override
    protected JSONObject getAd() {
        JSONObject config = new JSONObject();
        try {
            config.put("width", adWidth);
            config.put("height", adHeight);

            // If jsonResp is not valid JSON, the exception is caught, and the returned config
            // keeps width and height but lacks both "json" and "closeButton", because the put
            // calls stop at the failure.
            config.put("json", new JSONObject(jsonResp));

            config.put("closeButton", closeOption);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;        
    }

    @Override
    protected String getAdType() {
        return "Interstitial";
    }

    /**
     * Sends a native close request through the same path as a close from the page.
     */
    public void closeTagAd() {
        onClose();
    }

    public void callTagFunc(final String fn, String params, final String cb_id) {
        final InterstitialHtmlTag self = this;
        // For example, fn "show" and params "{\"a\":1}" give "show({\"a\":1})". params goes in
        // unescaped, and a null params becomes the text null.
        final String cbStr = String.format("%s(%s)", fn, params);
        // On the main looper thread the script runs at once; otherwise it is posted. In both cases
        // the controller callback follows the evaluateJavascript call without waiting for its
        // result, which the null callback discards.
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            self.evaluateJavascript(cbStr, null);
            if (cb_id != null) {
                DLog.v("BravotraSDK", "dbg: ### <== InterstitialHtmlTag calls callCallback for " + fn + " ###");
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }
        } else {
            mainHandler.post (new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(cbStr, null);
                    if (cb_id != null) {
                        DLog.v("BravotraSDK", "dbg: ### <== InterstitialHtmlTag calls callCallback for " + fn + " ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }
    }

    public void notifyBackPressToJS() {
        // The page must define window.OnBack. This is not posted to mainHandler, so the caller
        // must already be on the view's thread.
        String javascriptMethod = "javascript:window.OnBack();";
        loadUrl(javascriptMethod);
    }

    @JavascriptInterface
    public void onSuccess() {
        final InterstitialHtmlTag self = this;
        // JavaScript interface methods are not called on the UI thread, so the work is posted;
        // BravoTraRunnable reports any exception it throws.
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                if ( moat && adTracker != null ) {
                    adTracker.startTracking();
                    String bundle = BravotraSettings.getInstance(context).getBundleId();
                    // This produces window.moat_init('<mInvh>', '<bundle>' ,<jsonResp> ); so the
                    // JSON goes into the page as an object argument.
                    String javascriptMethod = "javascript:window.moat_init('" + mInvh
                            + "', '" + bundle
                            + "' ," + jsonResp + " );";
                    self.loadUrl(javascriptMethod);
                }
            }
        });
    }

    @JavascriptInterface
    public void onFail(final String failType) {
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }

    @JavascriptInterface
    public void onClose() {
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                if ( moat && adTracker != null ) {
                    // Tracking is stopped before the activity finishes, so Moat ends while the
                    // view still exists.
                    adTracker.stopTracking();
                }
                activity.finish();
            }
        });
    }
}
