/*
 * Shows a muted, inline VAST video ad inside a BaseTag WebView. The raw VAST array string is kept
 * and handed to the page through getAd. The object is exposed to script as "bravotra" so the
 * player can report success, failure, completion and clicks. When moat is requested, a tracker is
 * created at construction, started on onSuccess and stopped in closeTagAd. The host forwards
 * lifecycle through onPauseVideo and onResumeVideo, and the controller runs page functions through
 * callTagFunc.
 */
package com.bravotra.android.core.tags;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.moat.MoatManagerBanner;
import com.bravotra.android.core.utils.BravoTraRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerVideoTag extends BaseTag  {
    private String mAdapterName = "core";
    // moat
    String vastArray;
    /**
     * Context used for opening click-through URLs.
     */
    Context mCtx;
    WebAdTracker adTracker;


    /**
     * The moat flag goes to BaseTag, and a tracker is created only when moat is true. The tracker
     * can still be null if Moat classes are absent, so later uses check both.
     */
    public BannerVideoTag(Context c, String adapter, String html,int width, int height, String res, String guid, String hash,boolean moat, OnTagReadyCallback cb) throws Exception {
        super(c,width,height,html,guid,hash, moat, cb );
        mCtx = c;
        vastArray =  res;
        addJavascriptInterface(this, "bravotra");
        MFXStorage.sharedInstance(context).setBasicParams(context,adapter);
        // Stores interstitial parameters even though getAdType reports "Banner".
        MFXStorage.sharedInstance(context).setInterstitialParams(width, height, mInvh);
        MFXStorage.sharedInstance(context).setGDPRParams(context);
        if(moat){
            adTracker = MoatManagerBanner.createTracker(this);
        }
    }

    /**
     * Same dispatch as the HTML banner: it evaluates "name(params)" on the main thread, then
     * reports "ok" to the controller when cb_id is not null.
     */
    public void callTagFunc(final String name, final String params, final String cb_id) {
        final BannerVideoTag self = this;
        final String cbStr = String.format("%s(%s)", name, params);
        DLog.v("BravotraSDK","dbg: ### ==> BannerVideoTag calls " + cbStr );
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            self.evaluateJavascript(cbStr, null);
            if(cb_id!=null) {
                DLog.v("BravotraSDK","dbg: ### <== BannerVideoTag calls callCallback for "+name+" ###");
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }

        }
        else {
            mainHandler.post(new Runnable() {
                public void run() {
                    self.evaluateJavascript(cbStr, null);
                    if(cb_id!=null) {
                        DLog.v("BravotraSDK","dbg: ### <== BannerVideoTag calls callCallback for "+name+" ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }
    }

    /**
     * Stops tracking before destroy so the tracker does not outlive the view it measures.
     */
    public void closeTagAd() {
        if (moat && adTracker != null) {
            adTracker.stopTracking();
        }
        destroy();
    }

    public void load() {
    }


    protected JSONObject getAd() {
        JSONObject ad = new JSONObject();
        try {
            // A malformed vastArray string throws here before "muted" and "fullscreen" are added,
            // and the page then receives an empty object.
            ad.put("vastArray", new JSONArray(vastArray));
            ad.put("muted", true);
            ad.put("fullscreen",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ad;
    }

    @Override
    protected String getAdType() {
        return "Banner";
    }


    /**
     * Pauses the WebView at once, then posts the page's own pause. The guard keeps pages without
     * window.pause from erroring.
     */
    public void onPauseVideo() {
        onPause();
        final BannerVideoTag self = this;
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                String javascriptMethod = "javascript:if(window.pause) window.pause();";
                self.loadUrl(javascriptMethod);

            }
        });
    }

    /**
     * Runs the page's resume script first and then resumes the WebView, both on the main thread,
     * in the reverse order of onPauseVideo.
     */
    public void onResumeVideo() {
        final BannerVideoTag self = this;
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                String javascriptMethod = "javascript:if(window.resume) window.resume();";
                self.loadUrl(javascriptMethod);
                self.onResume();

            }
        });
    }

    /*
     * callbacks
     */

    @JavascriptInterface
    public void onComplete(){
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }

    @JavascriptInterface
    public void onFinished(){
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }
    @JavascriptInterface
    public void onSuccess(){
        final BannerVideoTag self = this;
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                if (moat && adTracker != null) {
                    adTracker.startTracking();
                    String bundle = BravotraSettings.getInstance(context).getBundleId();
                    // Inserts vastArray raw as a JS array argument, next to the invocation hash
                    // and bundle id.
                    String javascriptMethod = "javascript:window.moat_init('" + mInvh + "', '" + bundle + "' ," + vastArray + " );";
                    self.loadUrl(javascriptMethod);
                }
            }
        });
    }
    @JavascriptInterface
    public void onFail(String reason) {
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {

            }
        });
    }
    /**
     * Opens the click-through in the in-app browser directly from the script thread, without
     * posting to the main handler.
     */
    @JavascriptInterface
    public void onClick(String url){
        InAppBrowser.OpenBrowserWithURL(mCtx,url,mInvh);
    }
}
