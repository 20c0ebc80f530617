/*
 * Drives a video interstitial ad whose VAST data arrives as a JSON array string. The constructor
 * matches the HTML tag: it registers as "bravotra", stores the MFXStorage parameters, and creates
 * a Moat tracker when moat is true. getAd sends the parsed array under "vastArray". Pause and
 * resume are forwarded to the page as optional window.pause and window.resume calls. Page
 * callbacks for success, close and click start Moat tracking, stop it and finish the activity, or
 * open the in-app browser.
 */
package com.bravotra.android.core.tags;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.moat.MoatManagerInterstitial;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialVideoTag extends BaseTag {
    /**
     * JSON array text. getAd parses it, and onSuccess places it unquoted as the third moat_init
     * argument.
     */
    String vastArray;

    Activity activity;

    WebAdTracker adTracker;

    public InterstitialVideoTag(
        final Activity activity,
        final String adapter,
        final String content,

        int adWidth,
        int adHeight,

        final String vastArray,
        final String guid,
        final String ssid,

        boolean moat,

        final HashMap<String, String> parameters,

        OnTagReadyCallback callback
    ) throws Exception {
        super(activity, adWidth, adHeight, content, guid, ssid, moat, callback);

        this.activity = activity;
        this.vastArray = vastArray;

        this.addJavascriptInterface(this, "bravotra");
        MFXStorage.sharedInstance(context).setBasicParams(context, adapter) ;
        MFXStorage.sharedInstance(context).setInterstitialParams(adWidth, adHeight, mInvh);
        MFXStorage.sharedInstance(context).setGDPRParams(context);

        if (moat) {
            adTracker = MoatManagerInterstitial.createTracker(this);
        }
    }

    public void load() {
    }

    public void closeTagAd() {
        onClose();
    }

    public void callTagFunc(final String fn, String params, final String cb_id) {
        final InterstitialVideoTag self = this;
        final String cbStr = String.format("%s(%s)", fn, params);
        // Logs the full call text before it runs, for example "play(1)".
        DLog.v("BravotraSDK", "dbg: ### ==> InterstitialVideoTag calls " + cbStr);
        // Runs at once on the main looper thread, otherwise posts. The "ok" callback is sent after
        // the script is issued, not after it finishes.
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            self.evaluateJavascript(cbStr, null);
            if (cb_id != null) {
                DLog.v("BravotraSDK", "dbg: ### <== InterstitialVideoTag calls callCallback for " + fn + " ###");
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }
        } else {
            mainHandler.post (new Runnable() {
                @Override
                public void run() {
                    self.evaluateJavascript(cbStr, null);
                    if (cb_id != null) {
                        DLog.v("BravotraSDK", "dbg: ### <== InterstitialVideoTag calls callCallback for " + fn + " ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }
    }

    @Override
    protected JSONObject getAd() {
        JSONObject config = new JSONObject();
        try {
            // If vastArray does not parse, the exception is caught and an empty config object is
            // returned.
            config.put("vastArray", new JSONArray(vastArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    @Override
    protected String getAdType() {
        return "Interstitial";
    }

    public void onPauseVideo() {
        // The tag's own onPause runs right away on the caller's thread. The page's pause script is
        // only queued, so it runs afterwards.
        onPause();

        final InterstitialVideoTag self = this;

        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                // The guard lets pages without a pause function ignore the call instead of
                // throwing.
                String javascriptMethod = "javascript:if(window.pause) window.pause();";
                self.loadUrl(javascriptMethod);
            }
        });
    }

    public void onResumeVideo() {
        final InterstitialVideoTag self = this;
        // The order is the reverse of pause: inside the posted task the page resumes first, then
        // onResume is called on the tag.
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                String javascriptMethod = "javascript:if(window.resume) window.resume();";
                self.loadUrl(javascriptMethod);
                self.onResume();
            }
        });
    }

    public void notifyBackPressToJS() {
        // Runs directly, not posted, so the caller must already be on the view's thread. The page
        // must define window.OnBack.
        String javascriptMethod = "javascript:window.OnBack();";
        loadUrl(javascriptMethod);
    }


    @JavascriptInterface
    public void onClose() {
        mainHandler.post (new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                // Tracking stops before finish, so Moat ends while the view still exists.
                if ( moat && adTracker != null ) {
                    adTracker.stopTracking();
                }
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void onComplete() {
        mainHandler.post (new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }

    @JavascriptInterface
    public void onFinished() {
        mainHandler.post (new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }

    @JavascriptInterface
    public void onSuccess() {
        final InterstitialVideoTag self = this;
        mainHandler.post (new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                if ( moat && adTracker != null ) {
                    adTracker.startTracking();
                    String bundle = BravotraSettings.getInstance(context).getBundleId();
                    // Produces window.moat_init('<mInvh>', '<bundle>' ,<vastArray> ); with the
                    // array passed as a literal.
                    String javascriptMethod = "javascript:window.moat_init('" + mInvh
                            + "', '" + bundle
                            + "' ," + vastArray + " );";
                    self.loadUrl(javascriptMethod);
                }
            }
        });
    }

    @JavascriptInterface
    public void onFail(final String failType) {
        mainHandler.post (new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }

    @JavascriptInterface
    public void onClick(final String clickUrl) {
        // Unlike the other page callbacks, this is not posted to mainHandler. It hands the
        // activity, the URL and mInvh straight to InAppBrowser.
        InAppBrowser.OpenBrowserWithURL(activity, clickUrl, mInvh);
    }
}
