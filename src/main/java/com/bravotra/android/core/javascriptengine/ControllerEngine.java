/*
 * Bridges native ad objects (banners, interstitials and natives) to a JavaScript controller that
 * runs in this engine's web view. Java calls into the script by evaluating strings such as
 * BannerLoad({...}) or DeallocatedNative('guid','invh'). The script calls back through the
 * ControllerAPI and ListenerAPI objects, exposed as MFXController and MFXListener. Ads are found
 * by GUID in four static maps that the add/remove methods maintain, and a GUID with no registered
 * ad is ignored. A single engine lives in a static field set by sharedInstance, and most entry
 * points do nothing unless controllerReady reports it ready. Below KitKat no script is evaluated,
 * so loads fail at once with "No fill" and other calls skip the script.
 */
package com.bravotra.android.core.javascriptengine;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialActivity;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.javascriptengine.FuncsForJS.StorageAPI;
import com.bravotra.android.core.javascriptengine.FuncsForJS.SystemAPI;
import com.bravotra.android.core.javascriptengine.proxies.ProxyFactory;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on JavascriptEngine for evaluate, addJSInterface, mainHandler, isEngineReady and
 * callCallbackWithTwoStrings. The inner API classes are non-static so they can reach those members
 * as well as the static ad maps.
 */
public class ControllerEngine extends JavascriptEngine {
    public interface Listener {
        void onBravoTraControllerLoaded();

        void onError(Exception ex);
    }
    /**
     * Static and shared by every caller of aquireSdkLock/releaseSdkLock. Each constructor call
     * installs a fresh fair semaphore with one permit, and aquireSdkLock creates one lazily if no
     * engine was built.
     */
    private static Semaphore sdkMutex = null;

    private Listener listener;
    private final Context context;

    /**
     * The only engine the static helpers use; sharedInstance sets it on first use and nothing
     * shown clears it.
     */
    private static ControllerEngine instance;
    /**
     * On the first call this builds the engine and hands cb to the constructor. On later calls ctx
     * and htmlToLoad are ignored, and cb, if non-null, is called synchronously with the existing
     * instance whether or not the engine is ready yet.
     */
    public static ControllerEngine sharedInstance(Context ctx, String htmlToLoad, OnReadyCallback cb) throws JavascriptEngineInitException
    {
        if (instance == null) {
            instance = new ControllerEngine(ctx, htmlToLoad, cb);
        }else {
            if (cb != null) {
                cb.onReady(instance);
            }
        }

        return instance;
    }

    /**
     * Returns null until sharedInstance has created the engine. callControllerFunc checks for that
     * null, but onDestroy does not.
     */
    public static ControllerEngine getInstance() {
        return instance;
    }

    /**
     * True only when an engine exists and its JavascriptEngine reports ready; otherwise it logs an
     * error and returns false. Callers use it as a guard and return silently on false.
     */
    public static boolean controllerReady() {
         if (instance != null && instance.isEngineReady())
             return true;

        DLog.e("BravotraSDK", "### Looks like you BravotraSDK is not ready yet ###");
        return false;
    }
    /**
     * Looked up once per construction and may be null, in which case cacheVideoURL hands URLs back
     * unchanged.
     */
    ProxyFactory proxy;
    /**
     * super(...) runs first, so the web view exists before the four objects are registered under
     * the names the script uses to reach them. After construction, script calls to MFXController
     * and MFXListener land in the inner classes below.
     */
    public ControllerEngine(Context ctx, String htmlToLoad, OnReadyCallback cb) throws JavascriptEngineInitException {
        super(ctx, htmlToLoad, cb);

        context = ctx;
        sdkMutex = new Semaphore(1, true);

        proxy = ProxyFactory.getOurProxy(context);

        addJSInterface(new SystemAPI(context), "MFXSystem");
        addJSInterface(new StorageAPI(context), "MFXStorage");
        addJSInterface(new ControllerAPI(context), "MFXController");
        addJSInterface(new ListenerAPI(context), "MFXListener");
    }

    /**
     * Returns the proxy's rewritten URL for the video (the false flag is passed through as is), or
     * the input URL itself when no proxy was found.
     */
    @JavascriptInterface
    public String cacheVideoURL(String url){
        if(proxy != null){
            return proxy.getOurProxyUrl(url, false);
        }
        return url;
    }

    /**
     * Blocks until the single permit is free. Returns false only if the waiting thread is
     * interrupted; in that case no permit is held, so the caller must not call releaseSdkLock for
     * this attempt.
     */
    public static boolean aquireSdkLock() {
        if (sdkMutex == null)
            sdkMutex = new Semaphore(1, true);
        try {
            sdkMutex.acquire();
            return true;
        }
        catch (InterruptedException e)
        {
            return false;
        }
    }

    /**
     * Pair this with a successful aquireSdkLock: Semaphore.release without a matching acquire adds
     * a second permit and lets two holders in. It does nothing when no semaphore exists, and it
     * always returns true.
     */
    public static boolean releaseSdkLock() {
        if (sdkMutex != null)
            sdkMutex.release();
        return true;
    }

    /**
     * Starts a banner load in the controller script. The outcome is not returned here; it reaches
     * the banner's listener later through ListenerAPI methods that look the banner up by GUID.
     */
    public void callBannerLoad(final Context ctx, final BannerInner bannerAd, final BannerInner.BannerInnerListener listener) {
        final String guid = bannerAd.getGuid();
        final String invh = bannerAd.getInvh();

        final int adWidth = bannerAd.getAdWidth();
        final int adHeight = bannerAd.getAdHeight();

        // Below KitKat the script is never called. A non-null listener is told "No fill" on
        // mainHandler's thread, and a null listener means the request just ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onBannerLoadFailed(bannerAd, "No fill");
                    }
                });
            }
            return;
        }

        // When the engine is not ready the method returns without telling the listener; only
        // controllerReady's error log records it.
        if (!controllerReady())
            return;

        final ControllerEngine self = this;
        String function = String.format("init();");
        // init() is evaluated first, and BannerLoad is evaluated only from its callback, so the
        // two script calls always run in that order. The value init() returns is ignored.
        self.evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject jsParams = new JSONObject();

                try {
                    jsParams.put("guid", guid);
                    jsParams.put("invh", invh);

                    jsParams.put("adspace_width", adWidth);
                    jsParams.put("adspace_height", adHeight);

                    float floorPrice = bannerAd.getBannerFloorPrice();
                    // A negative floor means "none" and leaves r_floor out; for example -1 is
                    // omitted and 0.5 is sent as r_floor 0.5. NaN also fails the >= test and is
                    // omitted.
                    if (floorPrice >= 0.0f)
                        jsParams.put("r_floor", floorPrice);

                    // JSONObject.toString yields a JS object literal, so the script receives
                    // something like
                    // BannerLoad({"guid":"g1","invh":"i1","adspace_width":320,"adspace_height":50}).
                    String function = String.format("BannerLoad(%s);", jsParams);
                    // The return value of BannerLoad is discarded.
                    self.evaluate(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    // JSONObject.put(String, double) rejects infinite values, so a floor of
                    // Float.POSITIVE_INFINITY ends here. The listener then gets onBannerLoadFailed
                    // with the exception message instead of a script call.
                    if (listener != null) {
                        mainHandler.post(new BravoTraRunnable(ctx) {
                            @Override
                            public void bravoTraRun() {
                                listener.onBannerLoadFailed(bannerAd, e.getLocalizedMessage());
                            }
                        });
                    }
                }
            }

        });

    }

    /**
     * Acts only for GUIDs still in mBannersMap. The banner itself stays in the map; CloseAd is
     * what removes it.
     */
    public void releaseBanner(String guid) {
        BannerInner bannerAd = getBannerByGUID(guid);
        if (bannerAd != null) {
            callNewBannerDeallocated(bannerAd);
        }
    }

    /**
     * Passes the GUID and invh inside single-quoted JS string literals. Unlike
     * callNewNativeDeallocated, it leaves the banner in mBannersMap, which is why onDestroy can
     * walk that map directly.
     */
    public void callNewBannerDeallocated(final BannerInner bannerAd) {
        if (!controllerReady())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("DeallocatedBanner('%s','%s');", bannerAd.getGuid(), bannerAd.getInvh());
            evaluate(function);
        }
    }

    /**
     * Follows the same order and guards as callBannerLoad, but uses InterstitialLoad, the
     * interstitial's floor price and onInterstitialLoadFailed. ListenerAPI.interstitialLoaded
     * later stores the returned response on the ad.
     */
    public void callInterstitialLoad(final Context ctx, final InterstitialInner interstitialAd, final InterstitialInner.InterstitialInnerListener listener) {
        final String guid = interstitialAd.getGuid();
        final String invh = interstitialAd.getInvh();

        final int adWidth = interstitialAd.getAdWidth();
        final int adHeight = interstitialAd.getAdHeight();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onInterstitialLoadFailed(interstitialAd, "No fill");
                    }
                });
            }
            return;
        }

        if (!controllerReady())
            return;

        final ControllerEngine self = this;

        String function = String.format("init();");
        self.evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                JSONObject jsParams = new JSONObject();

                try {
                    jsParams.put("guid", guid);
                    jsParams.put("invh", invh);

                    jsParams.put("adspace_width", adWidth);
                    jsParams.put("adspace_height", adHeight);

                    float floorPrice = interstitialAd.getInterstitialFloorPrice();
                    // As for banners, a negative or NaN floor leaves r_floor out.
                    if (floorPrice >= 0.0f)
                        jsParams.put("r_floor", floorPrice);

                    String function = String.format("InterstitialLoad(%s);", jsParams);

                    self.evaluate(function, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                } catch (JSONException e) {
                    if (listener != null) {
                        mainHandler.post(new BravoTraRunnable(ctx) {
                            @Override
                            public void bravoTraRun() {
                                listener.onInterstitialLoadFailed(interstitialAd, e.getLocalizedMessage());
                            }
                        });
                    }
                }
            }

        });

    }

    /**
     * Only for registered interstitials. The interstitial stays in mIntersMap afterwards.
     */
    public void releaseInterstitial(String guid) {
        InterstitialInner interAd = getInterstitialByGUID(guid);
        if (interAd != null) {
            callNewInterstitialDeallocated(interAd);
        }
    }

    /**
     * Does nothing when the engine is not ready or below KitKat. The map entry is never removed
     * here.
     */
    public void callNewInterstitialDeallocated(final InterstitialInner interstitialAd) {
        if (!controllerReady())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("DeallocatedInterstitial('%s','%s');", interstitialAd.getGuid(), interstitialAd.getInvh());
            evaluate(function);
        }
    }

    /**
     * Asks the script to show an interstitial, sending the caller's adResponse as resp. No init()
     * call comes first. Below KitKat, or when the engine is not ready, the method returns without
     * any listener callback.
     */
    public void callShowInterstitial(final Context ctx, final InterstitialInner interstitialAd, String adResponse, final InterstitialInner.InterstitialInnerListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String guid = interstitialAd.getGuid();

            if (!controllerReady())
                return;

            final ControllerEngine self = this;
            JSONObject jsParams = new JSONObject();

            try {
                jsParams.put("guid", guid);
                // resp goes in as a JSON string value, so any quotes or markup in the response are
                // escaped inside the literal instead of breaking the script.
                jsParams.put("resp", adResponse);

                String function = String.format("ShowInterstitial(%s);", jsParams);
                self.evaluate(function, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } catch (JSONException e) {
                // A JSON failure here is reported through onInterstitialLoadFailed, since the
                // listener has no separate show-failure callback.
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(ctx) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialLoadFailed(interstitialAd, e.getLocalizedMessage());
                        }
                    });
                }
            }
        }
    }

    /**
     * The caller builds the whole parameter object, so unlike banner and interstitial loads there
     * is no JSON step here and no JSONException path. Results come back through nativeReady or
     * nativeError.
     */
    public void callNativeLoad(final Context ctx, final NativeInner nativeAd, final JSONObject jsParams, final NativeInner.NativeInnerListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (listener != null) {
                mainHandler.post(new BravoTraRunnable(ctx) {
                    @Override
                    public void bravoTraRun() {
                        listener.onNativeLoadFailed(nativeAd, "No fill");
                    }
                });
            }
            return;
        }

        if (!controllerReady())
            return;

        final ControllerEngine self = this;
        String function = String.format("init();");
        self.evaluate(function, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // jsParams is inserted through its toString as a JS object literal, after init()
                // has completed.
                String function = String.format("NativeLoad(%s);", jsParams);
                self.evaluate(function, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Only for GUIDs still in mNativesMap.
     */
    public void releaseNative(String guid) {
        NativeInner nativeAd = getNativeByGUID(guid);
        if (nativeAd != null) {
            callNewNativeDeallocated(nativeAd);
        }
    }

    /**
     * The script is told only when the engine is ready and on KitKat or newer. The native is
     * removed from mNativesMap in every case, so after this call getNativeByGUID returns null for
     * it.
     */
    public void callNewNativeDeallocated(final NativeInner nativeAd) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && controllerReady()) {
            String function = String.format("DeallocatedNative('%s','%s');", nativeAd.getGuid(), nativeAd.getInvh());
            evaluate(function);
        }

        removeNativeFromMap(nativeAd);
    }

    /**
     * Hands the controller's callback id, error and result to JavascriptEngine's two-string
     * callback mechanism unchanged.
     */
    public void callControllerCallback(String cb_id, String error, String result)
    {
        callCallbackWithTwoStrings(cb_id, error, result);
    }

    /**
     * With no JSON the script receives only the GUID, for example {"guid":"g1"}.
     */
    public static void callControllerFunc(Context ctx, String guid, String name) {
        callControllerFunc(ctx, guid, name, null);
    }

    /**
     * Wraps a single field before sending; fieldName "state" with fieldValue "open" becomes
     * {"state":"open"}, and then guid is added. A null fieldName makes put throw, which is
     * swallowed, so nothing is sent.
     */
    public static void callControllerFunc(Context ctx, String guid, String name, String fieldName, String fieldValue) {
        JSONObject json = new JSONObject();
        try {
            json.put(fieldName, fieldValue);
            callControllerFunc(ctx, guid, name, json.toString());
        } catch (JSONException ignore) {
        }
    }

    /**
     * Each step returns silently on null: no context, no SDK, no engine or no API object means no
     * call. Malformed strJson throws JSONException, which is swallowed, so the script is not
     * called.
     */
    public static void callControllerFunc(Context context, String guid, String name, String strJson) {
        if (context != null) {
            BravotraSDK sdk = BravotraSDK.sharedInstance(context);
            if (sdk != null) {
                ControllerEngine ctrlEngine = ControllerEngine.getInstance();
                if (ctrlEngine != null) {
                    ControllerAPI ctrlAPI = ctrlEngine.getControllerAPI(context);
                    if (ctrlAPI != null) {
                        try {
                            JSONObject jsParams = new JSONObject();
                            // The literal strings "null" and "undefined" (any case) come from JS
                            // values and are treated like a null argument, giving an empty object.
                            if ((strJson != null) && !strJson.equalsIgnoreCase("null") && !strJson.equalsIgnoreCase("undefined"))
                                jsParams = new JSONObject(strJson);
                            // guid is written last, so it replaces any "guid" key already in
                            // strJson. A null guid leaves the object as parsed.
                            if (guid != null)
                                jsParams.put("guid", guid);
                            // Goes through callFunc's MFXController branch. For example, name
                            // "Refresh", guid "g1" and null strJson evaluate
                            // Refresh({"guid":"g1"}) on mainHandler's thread.
                            ctrlAPI.callFunc("MFXController", name, jsParams.toString());
                        }
                        catch (JSONException ignore) {}
                    }
                }
            }
        }
    }

    /**
     * Builds a new ControllerAPI on each call instead of reusing the registered one. That works
     * because the object holds only a context and reads the static maps.
     */
    public ControllerAPI getControllerAPI(Context ctx) {
        return new ControllerAPI(ctx);
    }

    public class ControllerAPI {
        Context mContext;

        public ControllerAPI(Context context) {
            mContext = context;
        }

        @android.webkit.JavascriptInterface
        public String readPublication(String invh) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls readPublication(" + invh + ") ###");

            JSONObject res = null;

            if (mContext != null) {
                res = MFXConfiguration.sharedInstance(mContext).getPublicationForInvh(invh);
            }

            if (res == null)
                res = new JSONObject();

            return res.toString();
        }

        @android.webkit.JavascriptInterface
        public void setHTML(String guid, String html, String params, String cb_id) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls setHTML(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                bannerAd.setTagHTML(guid, html, params, cb_id);
                return;
            }
            InterstitialInner interAd = getInterstitialByGUID(guid);
            if (interAd != null) {
                interAd.setTagHTML(guid, html, params, cb_id);
                return;
            }
        }

        @android.webkit.JavascriptInterface
        public void callFunc(String guid, String name, String params) {
            callFunc(guid, name, params, null);
        }
        @android.webkit.JavascriptInterface
        public void callFunc(String guid, String name, String params, String cb_id) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls callFunc(" + guid + ", " + name + ") ###");

            // "MFXController" matches in any letter case. params is pasted into the call text as
            // is, so it must be a valid JS expression, normally JSON text.
            if (guid.equalsIgnoreCase("MFXController")) { // if we call controller itself
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    final String cbStr = String.format("%s(%s)", name, params);
                    DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls " + cbStr + " ###");

                    // The call is evaluated directly when already on mainHandler's looper thread
                    // and is posted there otherwise, for example when invoked from the script's
                    // bridge thread. Both paths discard the result.
                    if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
                        evaluate(cbStr, null);
                    }
                    else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                evaluate(cbStr, null);
                            }
                        });
                    }
                }
                return;
            }

            // Banners are checked first, then the interstitial's activity; an interstitial with no
            // activity registered gets nothing. cb_id is forwarded so the tag can answer.
            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                bannerAd.callTagFunc(name, params, cb_id);
                return;
            }
            InterstitialActivity interActivity = getInterstitialActivityByGUID(guid);
            if (interActivity != null) {
                interActivity.callTagFunc(name, params, cb_id);
                return;
            }
        }

        @android.webkit.JavascriptInterface
        public void SetRefreshTimeout(String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls SetRefreshTimeout(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                int refreshRateFromCfg = MFXConfiguration.sharedInstance(mContext).getRefreshRateConfig(mContext);
                int refreshRateFromApp = bannerAd.getAppRefreshRate();
                int refreshRateFromPub = MFXConfiguration.sharedInstance(mContext).getPublicationRefreshPeriod(bannerAd.getInvh());
                // Worked cases: cfg 30, app -1, pub 60 gives 60 and refreshes; cfg 30, app 45, pub
                // -1 gives 45; cfg 30, app 0, pub 60 gives 60 but app 0 blocks the refresh.
                int nextRefreshIn = refreshRateFromCfg;
                if (refreshRateFromApp != -1) {
                    nextRefreshIn = refreshRateFromApp;
                }
                if (refreshRateFromPub != -1) {
                    nextRefreshIn = refreshRateFromPub;
                }

                if ((nextRefreshIn != 0) && (refreshRateFromApp != 0)) {
                    bannerAd.triggerRefreshIn(nextRefreshIn);
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void CloseAd(String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls CloseAd(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                bannerAd.closeTagAd();
                removeBannerFromMap(bannerAd);
                return;
            }

            InterstitialActivity interActivity = getInterstitialActivityByGUID(guid);
            if (interActivity != null) {
                interActivity.closeTagAd();
                removeInterstitialActivityFromMap(interActivity);
                return;
            }

            // When no activity is registered, the interstitial ad is only removed from mIntersMap;
            // no close call happens.
            InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                removeInterstitialFromMap(interstitialAd);
            }
        }

        @android.webkit.JavascriptInterface
        public void KillWV(String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls KillWV(" + guid + ") ###");

            BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                return;
            }

            InterstitialActivity interActivity = getInterstitialActivityByGUID(guid);
            if (interActivity != null) {
                return;
            }
        }
    };

    /**
     * Event sink the script calls as MFXListener. Most methods log the event, look the ad up by
     * GUID and post the matching listener callback to mainHandler, so apps never get called on the
     * bridge thread. An unknown GUID or a null listener means no callback.
     */
    public class ListenerAPI {
        Context mContext;

        public ListenerAPI(Context context) {
            mContext = context;
        }

        @android.webkit.JavascriptInterface
        public void bannerFailed(final String guid, final String reason) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFailed(" + guid + ", " + reason + ") ###");

            // The event is queued before the lookup, so failures for GUIDs that are no longer
            // registered are still reported.
            ReportsQueueManager.getInstance().addEventLog("onBannerError: " + reason, "banner", ReportsQueueManager.getLineNumber());
            final BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                // The listener is read now, on the bridge thread, and captured. A listener swapped
                // before the post runs is not the one called.
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerLoadFailed(bannerAd, reason);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void bannerLoaded(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerLoaded(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerLoaded", "banner", ReportsQueueManager.getLineNumber());
            final BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerLoaded(bannerAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void bannerShown(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerShown(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerShown", "banner", ReportsQueueManager.getLineNumber());
            final BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerShown(bannerAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void bannerClicked(final String guid, final String url) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClicked(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerClicked", "banner", ReportsQueueManager.getLineNumber());
            final BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerClicked(bannerAd, url);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void bannerFinished(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerFinished(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerFinished", "banner", ReportsQueueManager.getLineNumber());
            final BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerFinished(bannerAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void bannerClosed(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls bannerClosed(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onBannerClosed", "banner", ReportsQueueManager.getLineNumber());
            final BannerInner bannerAd = getBannerByGUID(guid);
            if (bannerAd != null) {
                final BannerInner.BannerInnerListener listener = bannerAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onBannerClosed(bannerAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void interstitialFailed(final String guid, final String reason) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFailed(" + guid + ", " + reason + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialError: " + reason, "interstitial", ReportsQueueManager.getLineNumber());
            final InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialLoadFailed(interstitialAd, reason);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void interstitialLoaded(final String guid, final String response) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialLoaded(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialLoaded", "interstitial", ReportsQueueManager.getLineNumber());
            final InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                interstitialAd.setAdResponse(response);
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialLoaded(interstitialAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void interstitialShown(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialShown(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialShown", "interstitial", ReportsQueueManager.getLineNumber());
            final InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialShown(interstitialAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void interstitialClicked(final String guid, final String url) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClicked(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialClicked", "interstitial", ReportsQueueManager.getLineNumber());
            final InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialClicked(interstitialAd, url);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void interstitialFinished(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialFinished(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialFinished", "interstitial", ReportsQueueManager.getLineNumber());
            final InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialFinished(interstitialAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void interstitialClosed(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls interstitialClosed(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onInterstitialClosed", "interstitial", ReportsQueueManager.getLineNumber());
            final InterstitialInner interstitialAd = getInterstitialByGUID(guid);
            if (interstitialAd != null) {
                final InterstitialInner.InterstitialInnerListener listener = interstitialAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onInterstitialClosed(interstitialAd);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void nativeError(final String guid, final String reason) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeError(" + guid + ", " + reason + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onNativeError: " + reason, "native", ReportsQueueManager.getLineNumber());
            final NativeInner nativeAd = getNativeByGUID(guid);
            if (nativeAd != null) {
                final NativeInner.NativeInnerListener listener = nativeAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onNativeLoadFailed(nativeAd, reason);
                        }
                    });
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void nativeReady(final String guid, final String resp) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeReady(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onNativeLoaded", "native", ReportsQueueManager.getLineNumber());
            final NativeInner nativeAd = getNativeByGUID(guid);
            if (nativeAd != null) {
                nativeAd.handleAdResponse(resp);
            }
        }

        @android.webkit.JavascriptInterface
        public void nativeClick(final String guid) {
            DLog.v("BravotraSDK", "dbg: ### CONTROLLER calls nativeClick(" + guid + ") ###");

            ReportsQueueManager.getInstance().addEventLog("onNativeClick", "native", ReportsQueueManager.getLineNumber());
            final NativeInner nativeAd = getNativeByGUID(guid);
            if (nativeAd != null) {
                final NativeInner.NativeInnerListener listener = nativeAd.getListener();
                if (listener != null) {
                    mainHandler.post(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            listener.onNativeClicked(nativeAd);
                        }
                    });
                }
            }
        }
    };

    /**
     * Pauses every registered banner and interstitial, then tells the script their GUIDs. Natives
     * are neither paused nor listed.
     */
    public void onPause(Context appCtx) {
        JSONArray arrGUIDs = new JSONArray();
        Iterator iterator = mBannersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            BannerInner banner = (BannerInner) pair.getValue();
            banner.onPause(appCtx);
            arrGUIDs.put(banner.getGuid());
        }

        iterator = mIntersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            InterstitialInner inter = (InterstitialInner) pair.getValue();
            inter.onPause(appCtx);
            arrGUIDs.put(inter.getGuid());
        }

        // Local pausing has already happened at this point, so when the engine is not ready only
        // the script notification is skipped.
        if (!controllerReady())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The GUID array is sent as a JSON string inside single quotes, for example
            // OnPause('["g1","g2"]');. The order follows HashMap iteration and is not fixed.
            String function = String.format("OnPause('%s');", arrGUIDs.toString());
            evaluate(function);
        }
    }

    /**
     * Mirrors onPause: resumes banners and interstitials locally first, then sends OnResume with
     * their GUIDs if the engine is ready and on KitKat or newer.
     */
    public void onResume(Context appCtx) {
        JSONArray arrGUIDs = new JSONArray();
        Iterator iterator = mBannersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            BannerInner banner = (BannerInner) pair.getValue();
            banner.onResume(appCtx);
            arrGUIDs.put(banner.getGuid());
        }

        iterator = mIntersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            InterstitialInner inter = (InterstitialInner) pair.getValue();
            inter.onResume(appCtx);
            arrGUIDs.put(inter.getGuid());
        }

        if (!controllerReady())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String function = String.format("OnResume('%s');", arrGUIDs.toString());
            evaluate(function);
        }
    }

    /**
     * Static, but it needs getInstance() to be non-null whenever any map has entries. Each
     * deallocation call checks readiness itself, and the banners and interstitials stay in their
     * maps afterwards.
     */
    public static void onDestroy(Context appCtx)
    {
        Iterator iterator = mBannersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            BannerInner bannerAd = (BannerInner) pair.getValue();
            ControllerEngine.getInstance().callNewBannerDeallocated(bannerAd);
        }

        iterator = mIntersMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            InterstitialInner interAd = (InterstitialInner) pair.getValue();
            ControllerEngine.getInstance().callNewInterstitialDeallocated(interAd);
        }

        // A copy: callNewNativeDeallocated removes each native from the map.
        iterator = new HashMap<>(mNativesMap).entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();
            NativeInner nativeAd = (NativeInner) pair.getValue();
            ControllerEngine.getInstance().callNewNativeDeallocated(nativeAd);
        }
    }

    /**
     * All four registries are static, so they are shared by every engine and outlive it. They are
     * keyed by getGuid(), and adding a second ad with the same GUID replaces the first.
     */
    private static HashMap<String, BannerInner> mBannersMap = new HashMap<>();

    /**
     * Returns null for a GUID that was never added or has been removed; every script callback
     * treats that as "ignore".
     */
    public static BannerInner getBannerByGUID(String guid)
    {
        return mBannersMap.get(guid);
    }
    public static void addBannerToMap(BannerInner bannerAd)
    {
        mBannersMap.put(bannerAd.getGuid(), bannerAd);
    }
    public static void removeBannerFromMap(BannerInner bannerAd)
    {
        mBannersMap.remove(bannerAd.getGuid());
    }

    private static HashMap<String, InterstitialInner> mIntersMap = new HashMap<>();

    public static InterstitialInner getInterstitialByGUID(String guid)
    {
        return mIntersMap.get(guid);
    }
    public static void addInterstitialToMap(InterstitialInner interstitialAd)
    {
        mIntersMap.put(interstitialAd.getGuid(), interstitialAd);
    }
    public static void removeInterstitialFromMap(InterstitialInner interstitialAd)
    {
        mIntersMap.remove(interstitialAd.getGuid());
    }

    /**
     * Holds the activities showing interstitials, separate from the interstitial ads. callFunc and
     * CloseAd look here, while setHTML and the listener events use mIntersMap.
     */
    private static HashMap<String, InterstitialActivity> mInterActsMap = new HashMap<>();

    public static InterstitialActivity getInterstitialActivityByGUID(String guid)
    {
        return mInterActsMap.get(guid);
    }
    public static void addInterstitialActivityToMap(InterstitialActivity interstitialActivity)
    {
        mInterActsMap.put(interstitialActivity.getGuid(), interstitialActivity);
    }
    public static void removeInterstitialActivityFromMap(InterstitialActivity interstitialActivity)
    {
        mInterActsMap.remove(interstitialActivity.getGuid());
    }

    /**
     * Entries leave this map through CloseAd-independent paths only: callNewNativeDeallocated
     * always removes the native.
     */
    private static HashMap<String, NativeInner> mNativesMap = new HashMap<>();

    public static NativeInner getNativeByGUID(String guid)
    {
        return mNativesMap.get(guid);
    }
    public static void addNativeToMap(NativeInner nativeAd)
    {
        mNativesMap.put(nativeAd.getGuid(), nativeAd);
    }
    public static void removeNativeFromMap(NativeInner nativeAd)
    {
        mNativesMap.remove(nativeAd.getGuid());
    }
}
