/*
 * Shows an HTML banner ad in a WebView built on BaseTag, with optional Moat viewability tracking.
 * Construction stores the raw ad JSON, exposes the object to page script as "bravotra", starts
 * Moat analytics and writes banner parameters to MFXStorage. The page reads getAd through
 * BaseTag's adJSONString and later calls onSuccess or onFail. On onSuccess, if moat was switched
 * on by setMoatSupported, a tracker is started and window.moat_init is injected. The controller
 * drives the page through callTagFunc and closes it with closeTagAd.
 */
package com.bravotra.android.core.tags;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.moat.analytics.mobile.mat.MoatAnalytics;
import com.moat.analytics.mobile.mat.MoatFactory;
import com.moat.analytics.mobile.mat.MoatOptions;
import com.moat.analytics.mobile.mat.TrackerListener;
import com.moat.analytics.mobile.mat.WebAdTracker;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.utils.BravoTraRunnable;
import com.bravotra.android.core.utils.SizeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerHtmlTag extends BaseTag  {
    private String mAdapterName = "core";
    // moat
    WebAdTracker adTracker = null;
    /**
     * Raw ad JSON text; getAd parses it and onSuccess embeds it as a script literal, so it must be
     * valid JSON.
     */
    private String jsonResp;


    public BannerHtmlTag(Context c,
                         String adapter,
                         int width, int height,
                         String html,
                         String jsonResp,
                         String guid,
                         String inHash,
                         OnTagReadyCallback cb) throws Exception {
        // moat is passed as false; it becomes true only through setMoatSupported. BaseTag starts
        // loading the page during this call, before jsonResp below is assigned.
        super(c,width,height,html,guid,inHash, false, cb );
        this.jsonResp = jsonResp;
        BravotraSettings.getInstance(context);
        addJavascriptInterface(this, "bravotra");
        mHtml = html;

        startMoatAnalytics();


        setDefaultParams(adapter);
    }

    protected void startMoatAnalytics() { StartMoatAnalytics(context); }

    /**
     * Turns moat on only when the JSON has "moat" equal to 1. For example {"moat":1} sets it,
     * while {"moat":0} or a missing key leaves it unchanged. It never turns moat off.
     */
    void setMoatSupported(String json){
        try {
            final JSONObject j = new JSONObject(json);
            if(j.has("moat")&&j.getInt("moat")==1) {
                moat = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void setDefaultParams(String adapter) {
        // Snaps the requested dp size to a supported banner size before storing it. For example, a
        // 320x50 request is stored as whatever getNearestFitSupported returns for that point.
        Point p = SizeUtils.getNearestFitSupported(new Point(adWidth, adHeight), false);
        MFXStorage.sharedInstance(context).setBasicParams(context, adapter);
        MFXStorage.sharedInstance(context).setPrefString("useMoat", "true");
        MFXStorage.sharedInstance(context).setBannerParams(p.x, p.y, mInvh);
        MFXStorage.sharedInstance(context).setGDPRParams(context);
    }

    public void closeTagAd() {
        destroy();
    }

    /**
     * Builds a call string "name(params)"; for name "play" and params "1" it runs "play(1)". The
     * string is evaluated on the main thread, directly when already there and otherwise by
     * posting. "ok" is reported for cb_id right after the evaluation is issued, without waiting
     * for the script's result.
     */
    public void callTagFunc(final String name, final String params, final String cb_id) {
        final BannerHtmlTag self = this;
        final String cbStr = String.format("%s(%s)", name, params);
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            self.evaluateJavascript(cbStr, null);
            if(cb_id!=null){
                ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
            }
        }
        else {
            mainHandler.post(new Runnable() {
                public void run() {
                    self.evaluateJavascript(cbStr, null);
                    if(cb_id!=null){
                        DLog.v("BravotraSDK","dbg: ### <== BannerHtmlTag calls callCallback for "+name+" ###");
                        ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                    }
                }
            });
        }
    }


    /**
     * If jsonResp is not valid JSON, parsing throws after width and height were added, so the page
     * gets only those two keys.
     */
    protected JSONObject getAd() {
        JSONObject ad = new JSONObject();
        try {
            ad.put("width", adWidth);
            ad.put("height", adHeight);
            ad.put("json", new JSONObject(jsonResp));
            ad.put("closeButton", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ad;
    }


    @Override
    protected String getAdType() {
        return "Banner";
    }



    /*
     * MOAT
     */
    void startMoat(){
        adTracker = createTracker(this);
        if(adTracker!=null) {
            adTracker.startTracking();
        }
    }

    /**
     * Returns null when the Moat classes are not on the classpath, which lets the SDK run without
     * that library. Callers must check for null.
     */
    public static WebAdTracker createTracker(WebView viewForTracking) {
        try {
            MoatFactory moatFactory = MoatFactory.create();
            WebAdTracker moatAdTracker = moatFactory.createWebAdTracker(viewForTracking);
            moatAdTracker.setListener(new TrackerListener() {
                @Override
                public void onTrackingStarted(String s) {
                    DLog.d("MoatTracker", "onTrackingStarted");
                }

                @Override
                public void onTrackingFailedToStart(String s) {
                    DLog.d("MoatTracker", "onTrackingFailedToStart");
                }

                @Override
                public void onTrackingStopped(String s) {
                    DLog.d("MoatTracker", "onTrackingStopped");
                }
            });
            return moatAdTracker;
        } catch (NoClassDefFoundError ex) {
            return null;
        }
    }

    /**
     * Starts analytics only for an Activity context, because it needs the Application. Ad-id and
     * location collection are disabled in the options.
     */
    public static void StartMoatAnalytics(Context context) {
        if(context instanceof Activity) {
            try {
                MoatOptions options = new MoatOptions();
                options.disableAdIdCollection = true;
                options.disableLocationServices = true;

                MoatAnalytics.getInstance().start(options, ((Activity) context).getApplication());
                DLog.d("startMoat", "Starting MoatAnalytics");
            } catch (NoClassDefFoundError ex) {
                DLog.v("startMoat","NO MOAT!!!");
            }
        }
    }

    /*
     * callbacks
     */
    @JavascriptInterface
    public void onSuccess(){
        final BannerHtmlTag self = this;
        mainHandler.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                if (moat) {
                    startMoat();
                    String bundle = BravotraSettings.getInstance(context).getBundleId();
                    // Passes the invocation hash, the bundle id and jsonResp, inserted raw as a JS
                    // object, to window.moat_init.
                    String javascriptMethod = "javascript:window.moat_init('" + mInvh + "', '" + bundle + "' ," + jsonResp + " );";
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
}
