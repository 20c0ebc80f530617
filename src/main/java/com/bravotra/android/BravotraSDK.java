/*
 * Provides the app-facing entry point of an ad SDK. It is a lazily created singleton whose
 * constructor stores the Context, resets the stored coordinates, creates the settings and
 * networking singletons, and posts info and starts a service when needToStartDMP asks for it. The
 * constructor then loads configuration and a JavaScript controller engine in that order. Load
 * requests queue their callbacks in a shared list: only a request that finds the list empty starts
 * the chain, and every queued callback receives that load's single result. Static setters persist
 * consent, demographic and location values, but only once a Context is stored. Banner,
 * interstitial and native wrappers adapt inner ad objects and their listeners; static helpers
 * forward to them, skip null ads, and release ads through the controller engine.
 */
package com.bravotra.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.android.Ads.BannerInner;
import com.bravotra.android.Ads.InterstitialInner;
import com.bravotra.android.Ads.NativeInner;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXConfiguration;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.Networking;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.JavascriptEngine;

import java.util.ArrayList;
import java.util.Map;

/**
 * SDK-wide state lives in static fields, so the static helpers and the nested ad wrappers can
 * reach the Context and the controller engine without an instance reference. The instance itself
 * only owns the queue of load callbacks.
 */
public class BravotraSDK {
    
    /**
     * It is assigned only inside the synchronized blocks of sharedInstance and init, after the
     * constructor returns. It therefore stays null while the constructor is starting its own load,
     * and isInitialized returns false during that time.
     */
    private static volatile BravotraSDK instance = null;  // volatile ==> thread-safe singleton
    /**
     * Holds the Context captured by the constructor. Every preference setter below silently does
     * nothing while this is null, that is, before the first sharedInstance or init call.
     */
    private static volatile Context mAppContext = null;
    
    /**
     * Holds the script given to the controller engine. It is first read from configuration and is
     * then replaced by the controller.html asset when that file can be read.
     */
    private static String mControllerJSScript = null;
    /**
     * Set on the main thread once the engine has been created. Until then it is null, and isReady,
     * the lifecycle forwards and every release call do nothing.
     */
    private static ControllerEngine mControllerEngine = null;
    private static CountDownTimer mScriptPollingCounter = null;
    private static Context mScriptPollingContext = null;
    
    /**
     * Returns the single SDK instance, creating it on first use.
     */
    public static BravotraSDK sharedInstance(Context ctx) {
        
        if(instance==null) { // no need to lock the object if not necessary
            synchronized (BravotraSDK.class) {
                if(instance==null) { // double-checked-locking (DCL)
                    // The constructor runs completely, including the start of the asynchronous
                    // load, before the reference is published to other threads.
                    instance = new BravotraSDK(ctx);
                }
            }
        }
        // Later calls return this first instance even when a different Context is passed, and that
        // Context is not used.
        return instance;
        
    }
    
    /**
     * Uses the same creation path as sharedInstance but returns nothing. Calling it again only
     * writes the log line again.
     */
    public static void init(Context ctx) {
        if(instance==null) { // no need to lock the object if not necessary
            synchronized (BravotraSDK.class) {
                if(instance==null) { // double-checked-locking (DCL)
                    instance = new BravotraSDK(ctx);
                }
            }
        }
        DLog.d("BravotraSDK", "dbg: ### inited SDK ###");
    }
    
    private BravotraSDK(Context ctx) {
        // Throws if an instance is already published, so a second construction never replaces the
        // stored Context or starts another load.
        if(instance != null){
            throw new RuntimeException("Use sharedInstance() method to get the single instance of this class.");
        }
        
        // This must come before the coordinate setters below, because they write nothing while the
        // Context is null.
        BravotraSDK.mAppContext = ctx;
    
        // Each new instance resets both stored coordinates to 0.0, overwriting any values stored
        // earlier.
        BravotraSDK.setLongitude(0.0d);
        BravotraSDK.setLatitude(0.0d);
        
        // Both calls are made only to create these singletons with the Context; their return
        // values are not kept.
        BravotraSettings.getInstance(ctx);
        Networking.sharedInstance(ctx);
        
        // This decides only whether the info post and the service start run; the SDK load below
        // starts in either case.
        if(MFXConfiguration.sharedInstance(ctx).needToStartDMP(ctx)) {
            // start DMP
            MFXUtils.postAnalyticesInfo(ctx);
            MFXUtils.startBravoTraServiceIfExists(ctx, true);
        }
        
        DLog.e("BravotraSDK", "dbg: ###");
        DLog.e("BravotraSDK", "dbg: ### new instance SDK ###");
        DLog.e("BravotraSDK", "dbg: ###");
        
        // Starts the asynchronous config-and-controller load. The callback here only logs, so an
        // app learns that the SDK is ready through isReady.
        performSdkLoadWithCompletion(ctx, "SDKConstructor", new OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                if(error == null) {
                    DLog.e("BravotraSDK", "dbg: ### SDK loaded OK ###");
                } else {
                    DLog.e("BravotraSDK", "dbg: ### SDK load error: " + error);
                }
            }
        });
        
    }
    
    // 2 methods for SDK initialization block
    
    /**
     * Checks whether the SDK object was created, logging a hint to call init() if not.
     * */
    public static boolean isInitialized() {
        
        // Only the existence of the instance is checked here, so this can be true while the
        // controller is still loading.
        if (instance == null) {
            DLog.e("BravotraSDK", "######################################################");
            DLog.e("BravotraSDK", "###                                                ###");
            DLog.e("BravotraSDK", "### Looks like you did not initialize BravotraSDK    ###");
            DLog.e("BravotraSDK", "###                                                ###");
            DLog.e("BravotraSDK", "### Please add a call to 'BravotraSDK.init(context)' ###");
            DLog.e("BravotraSDK", "### in your app 'Application' object, or at any    ###");
            DLog.e("BravotraSDK", "### point in your app BEFORE starting to use the   ###");
            DLog.e("BravotraSDK", "### Bravotra SDK                                     ###");
            DLog.e("BravotraSDK", "###                                                ###");
            DLog.e("BravotraSDK", "######################################################");
            return false;
        } else {
            return true;
        }
        
    }
    
    /**
     * Checks whether the SDK is fully initialized (initialized and Controller engine ready)
     * */
    public static boolean isReady() {
        // True only when the instance exists and a created engine reports itself ready. A false
        // result from isInitialized also prints the init banner.
        if(isInitialized() == false) return false;
        if(mControllerEngine == null) return false;
        return mControllerEngine.isEngineReady();
    }
    
    /**
     * Stores the flag as the string "1" or "0" under its consent key in the default shared
     * preferences; apply writes it asynchronously. A call made before init is dropped.
     */
    public static void setGDPR(boolean bConsented) {
        if(BravotraSDK.mAppContext != null) {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(BravotraSDK.mAppContext);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("IABConsent_SubjectToGDPR", bConsented ? "1" : "0");
            editor.apply();
        }
    }
    /**
     * Stores the string unchanged, including null, next to the flag written by setGDPR. A call
     * made before init is dropped.
     */
    public static void setGDPRConsentString(String consentString) {
        if(BravotraSDK.mAppContext != null) {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(BravotraSDK.mAppContext);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("IABConsent_ConsentString", consentString);
            editor.apply();
        }
    }
    
    /**
     * Each demographic value is saved through MFXStorage under its own key, with no check on its
     * format.
     */
    public static void setDemoAge(String demoAge) {
        if(BravotraSDK.mAppContext != null) {
            MFXStorage.sharedInstance(BravotraSDK.mAppContext).setPrefString("demo_age", demoAge);
        }
    }
    /**
     * Like the other setters, this is dropped while no Context is stored.
     */
    public static void setDemoGender(String demoGender) {
        if(BravotraSDK.mAppContext != null) {
            MFXStorage.sharedInstance(BravotraSDK.mAppContext).setPrefString("demo_gender", demoGender);
        }
    }
    /**
     * The keywords string is stored as given; it is not split or trimmed here.
     */
    public static void setDemoKeywords(String demoKeywords) {
        if(BravotraSDK.mAppContext != null) {
            MFXStorage.sharedInstance(BravotraSDK.mAppContext).setPrefString("demo_keywords", demoKeywords);
        }
    }
    
    /**
     * Coordinates are stored as doubles through MFXStorage. The constructor resets them to 0.0
     * each time an instance is created.
     */
    public static void setLatitude(double latitude) {
        if(BravotraSDK.mAppContext != null) {
            MFXStorage.sharedInstance(BravotraSDK.mAppContext).setPrefDouble("adapter_latitude", latitude);
        }
    }
    
    public static void setLongitude(double longitude) {
        if(BravotraSDK.mAppContext != null) {
            MFXStorage.sharedInstance(BravotraSDK.mAppContext).setPrefDouble("adapter_longitude", longitude);
        }
    }
    
    
    // helper call, forwards the pause to the controller engine
    public static void onPause(Context appCtx) {
        // Each lifecycle forward does nothing until the controller engine has been created.
        if(mControllerEngine != null) {
            mControllerEngine.onPause(appCtx);
        }
    }
    
    // helper call, forwards the resume to the controller engine
    public static void onResume(Context appCtx) {
        if(mControllerEngine != null) {
            mControllerEngine.onResume(appCtx);
        }
    }
    
    // helper call, forwards the destroy to the controller engine
    public static void onDestroy(Context appCtx) {
        if(mControllerEngine != null) {
            // This is a static call on ControllerEngine, made only once the engine field has been
            // set.
            ControllerEngine.onDestroy(appCtx);
        }
    }
    
    
    /**
     * error is null on success. Otherwise it is the message from whichever step failed.
     */
    public interface OnLoadSdkCallback {
        public void onLoadResult(String error);
    }
    /**
     * Holds the callbacks waiting for the current load and is guarded by the SDK lock. It is
     * created on first use. An empty list means no load has been started since the last results
     * were sent.
     */
    private ArrayList<OnLoadSdkCallback> mArrLoadCompletions = null;
    /**
     * The queue is copied and emptied under the lock and the callbacks run on the copy after the
     * lock is released, so a callback never holds the SDK lock. All callbacks receive the same
     * error, and null entries are skipped.
     */
    private void sendAllCompletions(String error) {
        // Nothing has ever been queued, so there is no caller to notify.
        if(mArrLoadCompletions == null) return;
        
        // Emptying the queue before the callbacks run lets the next performSdkLoadWithCompletion
        // call, even one made by a callback, find size 1 again and start a new load.
        ControllerEngine.aquireSdkLock();
        // This snapshot is taken under the lock, so callbacks queued after this point wait for the
        // next load instead of getting this result.
        final ArrayList<OnLoadSdkCallback> currCompletions = new ArrayList<>(mArrLoadCompletions);
        mArrLoadCompletions.clear();
        ControllerEngine.releaseSdkLock();
        
        // Each callback is removed from the copy after it runs, and the loop ends when the copy is
        // empty.
        while(currCompletions.size() > 0) {
            OnLoadSdkCallback completion = currCompletions.get(0);
            if(completion != null) {
                completion.onLoadResult(error);
            }
            currCompletions.remove(0);
        }
    }
    
    /**
     * Queues the completion. If it is now the only entry, this call runs the config step and then
     * startControllerJS. The first error, or null on success, goes to every queued callback.
     * Example: calls A then B arrive before the load ends. A finds size 1 and starts the chain; B
     * finds size 2 and only waits. When the chain finishes, both receive the same result.
     */
    public void performSdkLoadWithCompletion(final Context ctx, final String calledFrom, OnLoadSdkCallback completion) {
        DLog.d("BravotraSDK", "dbg: ### perform Sdk Load (" + calledFrom + ") ###");
        
        ControllerEngine.aquireSdkLock();
        if(mArrLoadCompletions == null) {
            mArrLoadCompletions = new ArrayList<>();
        }
        // A null completion is still queued; sendAllCompletions skips it when the results are
        // sent.
        mArrLoadCompletions.add(completion);
        // The size is read under the same lock as the add, so two concurrent callers cannot both
        // see 1 and start two loads.
        boolean first = mArrLoadCompletions.size() == 1;
        ControllerEngine.releaseSdkLock();
    
        if(first) { // fire only once from the 1st call
            DLog.d("BravotraSDK", "dbg: ### perform Sdk Load - initing ###");
            
            // Config loading is asynchronous, and its callback carries the chain on to the
            // controller step.
            MFXConfiguration.sharedInstance(ctx).makeSureConfigsAreLoaded(ctx, new MFXConfiguration.OnConfigCallback() {
                @Override
                public void onConfigResult(String error, String value) {
                    // A config failure ends the chain here, so the controller is not started for
                    // this load.
                    if(error != null) {
                        DLog.d("BravotraSDK", "dbg: ### make Sure Configs Loaded - error: " + error);
                        sendAllCompletions(error);
                        return;
                    }
                    DLog.d("BravotraSDK", "dbg: ### make Sure Configs Loaded - OK ###");
    
                    // Both the failure and the success path end in sendAllCompletions, which
                    // empties the queue so that a later call can start a new load.
                    startControllerJS(ctx, new OnLoadSdkCallback() {
                        @Override
                        public void onLoadResult(String error) {
                            if(error != null) {
                                DLog.d("BravotraSDK", "dbg: ### start controller js - error: " + error);
                                sendAllCompletions(error);
                                return;
                            }
                            DLog.d("BravotraSDK", "dbg: ### start controller js - OK ###");
                            sendAllCompletions(null);
                        }
                    });
                }
            });
        }
    }
    
    /**
     * The engine is created on the main thread, whatever Context the SDK was started with.
     */
    private void startControllerJS(final Context ctx, final OnLoadSdkCallback completion) {
        DLog.d("BravotraSDK", "dbg: ### start controller js... ###");
        
        // The script is kept in the static field so that the Runnable posted below can read it.
        mControllerJSScript = MFXConfiguration.sharedInstance(ctx).getControllerScript(ctx);
        // The configured script decides whether to try at all. An empty one fails before the asset
        // override is looked at, so a controller.html asset alone cannot start the engine.
        if(mControllerJSScript.length() == 0) { // can't even try
            DLog.e("BravotraSDK", "dbg: ### start controller js: no script ###");
            if (completion != null) {
                completion.onLoadResult("No controller script");
            }
            return;
        }
        
        // An engine that is already ready is reused, so a repeated load reports success without
        // creating a new engine.
        if(ControllerEngine.controllerReady()) {
            DLog.d("BravotraSDK", "dbg: ### start controller js - already loaded and ready ###");
            if (completion != null) {
                completion.onLoadResult(null);
            }
            return;
        }
        
        // A readable controller.html in the app assets replaces the configured script; a null
        // result keeps the configured one.
        String fromFile = MFXUtils.readFileContentFromAssetsFolder(ctx, "controller.html");
        if(fromFile != null) {
            mControllerJSScript = fromFile;
        }
        
        // The Runnable runs later on the main thread, so the engine's result always arrives after
        // this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success is reported from onReady, not after this assignment, so a null
                    // result means the engine itself reported ready.
                    mControllerEngine = ControllerEngine.sharedInstance(ctx, mControllerJSScript, new JavascriptEngine.OnReadyCallback() {
                        @Override
                        public void onReady(JavascriptEngine engine) {
                            if(completion != null) {
                                completion.onLoadResult(null);
                            }
                        }
                    });
                } catch (JavascriptEngine.JavascriptEngineInitException e) {
                    if(completion != null) {
                        completion.onLoadResult(e != null ? e.getMessage() : "Controller unknown error");
                    }
                }
            }
        });
    }
    
    /**
     * Only writes an error log with the given code; nothing is rethrown or stored.
     */
    protected static void ReportBannerCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXBanner crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }
        
    /**
     * Only logs the interstitial code, in the same framed format as the banner report.
     */
    protected static void ReportInterstitialCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXInterstitial crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }
        
    /**
     * Only logs the native code, in the same framed format.
     */
    protected static void ReportNativeCrash(String code) {
        DLog.e("BravotraSDK", "######################################################");
        DLog.e("BravotraSDK", "### MFXNative crashed: " + code);
        DLog.e("BravotraSDK", "######################################################");
    }
    
    /**
     * Each callback receives the public MFXBanner wrapper, never the inner banner object.
     */
    public interface MFXBannerListener {
        public void onBannerLoadFailed(MFXBanner ad, String code);
        public void onBannerLoaded(MFXBanner ad);
        public void onBannerShown(MFXBanner ad);
        public void onBannerClosed(MFXBanner ad);
        public void onBannerFinished(MFXBanner ad);
        public void onBannerClicked(MFXBanner ad, String url);
    }
    
    /**
     * Wraps a BannerInner and translates its events. Its methods are private; apps reach them
     * through the static BravotraSDK helpers, which the enclosing class is allowed to call.
     */
    public static class MFXBanner {
        private BannerInner mBannerInner;
        /**
         * A reference to this wrapper, handed to the public listener from inside the anonymous
         * adapter.
         */
        private MFXBanner mBanner;
        private MFXBannerListener mBannerListener;
        public MFXBanner(Context context, int width, int height, String invh, MFXBannerListener listener) {
            this.mBanner = this;
            this.mBannerListener = listener;
            
            // With no listener, the inner banner gets none either; setBannerListener can attach
            // the adapter later.
            if(listener == null) {
                mBannerInner = new BannerInner(context, width, height, invh, null);
            } else {
                // The adapter field is already set here, because field initializers run before the
                // constructor body.
                mBannerInner = new BannerInner(context, width, height, invh, this.mBannerInnerListener);
            }
        }
        
        /**
         * Forwards each inner event to the current public listener. It checks that listener for
         * null on every event, so a listener set or cleared later takes effect at once.
         */
        private BannerInner.BannerInnerListener mBannerInnerListener = new BannerInner.BannerInnerListener() {
            @Override
            public void onBannerLoadFailed(BannerInner banner, String code) {
                if(mBannerListener != null) mBannerListener.onBannerLoadFailed(mBanner, code);
            }
            @Override
            public void onBannerLoaded(BannerInner banner) {
                if(mBannerListener != null) mBannerListener.onBannerLoaded(mBanner);
            }
            @Override
            public void onBannerShown(BannerInner banner) {
                if(mBannerListener != null) mBannerListener.onBannerShown(mBanner);
            }
            @Override
            public void onBannerClosed(BannerInner banner) {
                if(mBannerListener != null) mBannerListener.onBannerClosed(mBanner);
            }
            @Override
            public void onBannerFinished(BannerInner banner) {
                if(mBannerListener != null) mBannerListener.onBannerFinished(mBanner);
            }
            
            @Override
            public void onBannerClicked(BannerInner banner, String url) {
                if(mBannerListener != null) mBannerListener.onBannerClicked(mBanner, url);
            }
        };
    
        
        private void loadBanner() {
            if(mBannerInner != null) {
                mBannerInner.load();
            }
        }
    
        private void addBannerViewTo(ViewGroup targetView) {
            if(mBannerInner != null) {
                mBannerInner.addBannerViewTo(targetView);
            }
        }
        
        /**
         * Does nothing, not even storing the listener, when there is no inner banner. Passing null
         * also detaches the adapter from the inner banner.
         */
        private void setBannerListener(MFXBannerListener listener) {
            if(mBannerInner != null) {
                mBannerListener = listener;
                if(listener == null) {
                    mBannerInner.setListener(null);
                } else {
                    mBannerInner.setListener(mBannerInnerListener);
                }
            }
        }
        
        private void setBannerRefresh(int intervalInSeconds) {
            if(mBannerInner != null) {
                // For example, 5 and -1 are dropped, while 0 and 30 are passed on unchanged.
                if(intervalInSeconds == 0 || intervalInSeconds >= 10) { // less than 10 secs is an error, so ignore
                    mBannerInner.setAppRefreshRate(intervalInSeconds);
                }
            }
        }
        
        private void releaseBanner() {
            // Release goes through the controller engine using the inner banner's guid; before the
            // engine exists, it does nothing.
            if (mBannerInner != null && BravotraSDK.mControllerEngine != null) {
                BravotraSDK.mControllerEngine.releaseBanner(mBannerInner.getGuid());
            }
        }
        
        /**
         * The floor price is passed straight to the inner banner, with no range check at this
         * layer.
         */
        private void setBannerFloorPrice(float floorPrice) {
            if(mBannerInner != null) {
                mBannerInner.setBannerFloorPrice(floorPrice);
            }
        }
        
        /**
         * The adapter name is forwarded as given, null included.
         */
        private void setBannerAdapterName(String adapterName) {
            if(mBannerInner != null) {
                mBannerInner.setBannerAdapterName(adapterName);
            }
        }
        
    }
    
    /**
     * Each callback receives the public MFXInterstitial wrapper, never the inner object.
     */
    public interface MFXInterstitialListener {
        public void onInterstitialLoadFailed(MFXInterstitial ad, String code);
        public void onInterstitialLoaded(MFXInterstitial ad);
        public void onInterstitialShown(MFXInterstitial ad);
        public void onInterstitialClosed(MFXInterstitial ad);
        public void onInterstitialFinished(MFXInterstitial ad);
        public void onInterstitialClicked(MFXInterstitial ad, String url);
    }
    
    /**
     * Uses the same wrapper pattern as MFXBanner, around an InterstitialInner built from the given
     * hash.
     */
    public static class MFXInterstitial {
        private InterstitialInner mInterstitialInner;
    
        private MFXInterstitial mInterstitial;
        private MFXInterstitialListener mInterstitialListener;
        public MFXInterstitial(Context context, String hash, MFXInterstitialListener listener) {
            this.mInterstitial = this;
            this.mInterstitialListener = listener;
            
            if(listener == null) {
                mInterstitialInner = new InterstitialInner(context, hash, null);
            } else {
                // As with the banner, the adapter field is initialized before this constructor
                // body runs.
                mInterstitialInner = new InterstitialInner(context, hash, this.mInterstitialInnerListener);
            }
        }
        
        /**
         * Forwards inner events to the current public listener, checking that listener for null on
         * each event.
         */
        private InterstitialInner.InterstitialInnerListener mInterstitialInnerListener = new InterstitialInner.InterstitialInnerListener() {
            @Override
            public void onInterstitialLoaded(InterstitialInner interstitial) {
                if(mInterstitialListener != null) mInterstitialListener.onInterstitialLoaded(mInterstitial);
            }
            @Override
            public void onInterstitialLoadFailed(InterstitialInner interstitial, String code) {
                if(mInterstitialListener != null) mInterstitialListener.onInterstitialLoadFailed(mInterstitial, code);
            }
            @Override
            public void onInterstitialClosed(InterstitialInner interstitial) {
                if(mInterstitialListener != null) mInterstitialListener.onInterstitialClosed(mInterstitial);
            }
            @Override
            public void onInterstitialClicked(InterstitialInner interstitial, String url) {
                if(mInterstitialListener != null) mInterstitialListener.onInterstitialClicked(mInterstitial, url);
            }
            @Override
            public void onInterstitialShown(InterstitialInner interstitial) {
                if(mInterstitialListener != null) mInterstitialListener.onInterstitialShown(mInterstitial);
            }
            @Override
            public void onInterstitialFinished(InterstitialInner interstitial) {
                if(mInterstitialListener != null) mInterstitialListener.onInterstitialFinished(mInterstitial);
            }
        };
        
        /**
         * Loading and showing are separate steps; this only starts the load.
         */
        private void loadInterstitial() {
            if(mInterstitialInner != null) mInterstitialInner.load();
        }
    
        /**
         * Forwards to the inner object without checking here whether a load has finished.
         */
        private void showInterstitial() {
            if(mInterstitialInner != null) mInterstitialInner.show();
        }
        
        /**
         * When there is no inner interstitial, the listener is not stored. Passing null detaches
         * the adapter.
         */
        private void setInterstitialListener(MFXInterstitialListener listener) {
            if(mInterstitialInner != null) {
                mInterstitialListener = listener;
                if(listener == null) {
                    mInterstitialInner.setListener(null);
                } else {
                    mInterstitialInner.setListener(mInterstitialInnerListener);
                }
            }
        }
        
        private void releaseInterstitial() {
            // Released through the controller engine by guid; before the engine exists, it does
            // nothing.
            if (mInterstitialInner != null && BravotraSDK.mControllerEngine != null) {
                BravotraSDK.mControllerEngine.releaseInterstitial(mInterstitialInner.getGuid());
            }
        }
        
        /**
         * Floor price and adapter name below are forwarded unchanged.
         */
        private void setInterstitialFloorPrice(float floorPrice) {
            if(mInterstitialInner != null) {
                mInterstitialInner.setInterstitialFloorPrice(floorPrice);
            }
        }
        
        private void setInterstitialAdapterName(String adapterName) {
            if(mInterstitialInner != null) {
                mInterstitialInner.setInterstitialAdapterName(adapterName);
            }
        }
        
    }
    
    /**
     * Unlike the inner listener, these callbacks carry no text or image maps; read them through
     * getNativeTexts and getNativeImageBitmaps.
     */
    public interface MFXNativeListener {
        public void onNativeLoaded(MFXNative ad);
        public void onNativeImagesReady(MFXNative ad);
        public void onNativeLoadFailed(MFXNative ad, String code);
        public void onNativeClicked(MFXNative ad);
    }
    
    /**
     * Wraps a NativeInner. Unlike the other wrappers, it builds the inner object the same way for
     * any listener and wires the listener through setNativeListener.
     */
    public static class MFXNative {
        private NativeInner mNativeInner;
    
        private MFXNative mNative;
        private MFXNativeListener mNativeListener;
        public MFXNative(Context context, String invh, MFXNativeListener listener) {
            this.mNative = this;
            this.mNativeInner = new NativeInner(context);
            if(mNativeInner != null) {
                mNativeInner.setInvh(invh);
                // The adapter field is already initialized here, and a null listener leaves the
                // inner object with no listener.
                setNativeListener(listener);
            }
        }
        
        /**
         * Drops the maps that the inner object passes and forwards only the wrapper to the public
         * listener.
         */
        private NativeInner.NativeInnerListener mNativeInnerListener = new NativeInner.NativeInnerListener() {
            @Override
            public void onNativeLoaded(NativeInner inner, Map<String, String> textItems) {
                if(mNativeListener != null) mNativeListener.onNativeLoaded(mNative);
            }
            
            @Override
            public void onNativeImagesReady(NativeInner inner, Map<String, String> textItems, Map<String, Bitmap> imageItems) {
                if(mNativeListener != null) mNativeListener.onNativeImagesReady(mNative);
            }
            
            @Override
            public void onNativeLoadFailed(NativeInner inner, String code) {
                if(mNativeListener != null) mNativeListener.onNativeLoadFailed(mNative, code);
            }
            
            @Override
            public void onNativeClicked(NativeInner inner) {
                if(mNativeListener != null) mNativeListener.onNativeClicked(mNative);
            }
        };
        
        /**
         * Starts the ad load; images are requested separately through loadImages.
         */
        private void loadNative() {
            if(mNativeInner != null) mNativeInner.load();
        }
    
        /**
         * Image readiness is reported through onNativeImagesReady.
         */
        private void loadImages() {
            if(mNativeInner != null) mNativeInner.loadImages();
        }
    
        /**
         * Forwards the Context and the app's layout to the inner object, which handles interaction
         * on that view.
         */
        private void registerNativeForInteraction(Context c, View layout) {
            if(mNativeInner != null) mNativeInner.registerViewForInteraction(c, layout);
        }
    
        /**
         * When there is no inner object, the listener is not stored. Passing null detaches the
         * adapter.
         */
        private void setNativeListener(MFXNativeListener listener) {
            if(mNativeInner != null) {
                mNativeListener = listener;
                if(mNativeListener == null) {
                    mNativeInner.setListener(null);
                } else {
                    mNativeInner.setListener(mNativeInnerListener);
                }
            }
        }
        
        /**
         * Lets the app report a call-to-action click that it handled itself.
         */
        private void callToActionClicked() {
            if(mNativeInner != null) mNativeInner.callToActionClicked();
        }
        
        /**
         * Each getter returns null when there is no inner object; otherwise it returns whatever
         * the inner object gives back.
         */
        private String getLink() {
            if(mNativeInner != null) return mNativeInner.getLink();
            return null;
        }
    
        private Map<String, String> getTexts() {
            if(mNativeInner != null) {
                return mNativeInner.getTexts();
            }
            return null;
        }
    
        private Map<String, String> getImageUrls() {
            if(mNativeInner != null) {
                return mNativeInner.getImageUrls();
            }
            return null;
        }
    
        private Map<String, Bitmap> getImageBitmaps() {
            if(mNativeInner != null) {
                return mNativeInner.getImageBitmaps();
            }
            return null;
        }
    
        /**
         * Passed unchanged to the inner object through setNativeAdContext.
         */
        public static enum NativeAdContext {
            CONTENT,
            SOCIAL,
            PRODUCT
        }
    
        public static enum NativeAdPlacementType {
            IN_FEED, // Like Facebook timeline
            ATOMIC, // Like Facebook newsfeed, when stretched to full screen
            OUTSIDE, // Anywhere outside the ongoing context
            RECOMMENDATION // Recommendation widgets, eg. "You may also like..."
        }
    
        /**
         * A plain mutable pair of tracker type and URL, with no validation on either field.
         */
        public static class Tracker {
            private String type, url;
            public Tracker(String type, String url) {
                this.type = type;
                this.url = url;
            }
        
            public String getType() {
                return type;
            }
        
            public void setType(String type) {
                this.type = type;
            }
        
            public String getUrl() {
                return url;
            }
        
            public void setUrl(String url) {
                this.url = url;
            }
        }
        
        /**
         * Context and placement type are forwarded unchanged to the inner object.
         */
        private void setNativeAdContext(NativeAdContext context){
            if(mNativeInner != null) {
                mNativeInner.setNativeAdContext(context);
            }
        }
    
        private void setNativeAdPlacementType(NativeAdPlacementType type){
            if(mNativeInner != null) {
                mNativeInner.setNativeAdPlacementType(type);
            }
        }
    
        /**
         * Each asset requirement setter forwards a required flag and a size or length to the inner
         * object, with no range checks here.
         */
        private void setNativeAdIconImage(boolean bRequired, int size){
            if(mNativeInner != null) {
                mNativeInner.setNativeAdIconImage(bRequired, size);
            }
        }
    
        private void setNativeAdMainImage(boolean bRequired, int width, int height){
            if(mNativeInner != null) {
                mNativeInner.setNativeAdMainImage(bRequired, width, height);
            }
        }
    
        private void setNativeAdTitle(boolean bRequired, int length){
            if(mNativeInner != null) {
                mNativeInner.setNativeAdTitle(bRequired, length);
            }
        }
    
        private void setNativeAdDesc(boolean bRequired, int length){
            if(mNativeInner != null) {
                mNativeInner.setNativeAdDesc(bRequired, length);
            }
        }
        
        /**
         * Released through the controller engine by the inner object's guid; before the engine
         * exists, it does nothing.
         */
        private void releaseNative() {
            if (mNativeInner != null && BravotraSDK.mControllerEngine != null) {
                BravotraSDK.mControllerEngine.releaseNative(mNativeInner.getGuid());
            }
        }
        
        /**
         * Floor price and adapter name are forwarded without checks.
         */
        private void setNativeFloorPrice(float floorPrice) {
            if(mNativeInner != null) {
                mNativeInner.setNativeFloorPrice(floorPrice);
            }
        }
    
        private void setNativeAdapterName(String adapterName) {
            if(mNativeInner != null) {
                mNativeInner.setNativeAdapterName(adapterName);
            }
        }
        
    }
    
    
    
    // MFXBanner static calls
    public static MFXBanner createBanner(Context ctx, int width, int height, String invh, MFXBannerListener listener) {
        // Builds the wrapper directly; no isInitialized or isReady check happens here.
        return new MFXBanner(ctx, width, height, invh, listener);
    }
    /**
     * Each helper below does nothing when given a null ad.
     */
    public static void loadBanner(MFXBanner mAd) {
        if(mAd!=null) mAd.loadBanner();
    }
    public static void addBannerViewTo(MFXBanner mAd, ViewGroup targetView) {
        if(mAd!=null) mAd.addBannerViewTo(targetView);
    }
    public static void setBannerListener(MFXBanner mAd, MFXBannerListener listener) {
        if(mAd!=null) mAd.setBannerListener(listener);
    }
    public static void setBannerRefresh(MFXBanner mAd, int intervalInSeconds) {
        // The 0-or-at-least-10 rule is applied inside the wrapper, so values like 5 are silently
        // ignored.
        if(mAd!=null) mAd.setBannerRefresh(intervalInSeconds);
    }
    /**
     * Has no effect until the controller engine has been created.
     */
    public static void releaseBanner(MFXBanner mAd) {
        if(mAd!=null) mAd.releaseBanner();
    }
    public static void setBannerFloorPrice(MFXBanner mAd, float floorPrice) {
        if(mAd!=null) mAd.setBannerFloorPrice(floorPrice);
    }
    public static void setBannerAdapterName(MFXBanner mAd, String adapterName) {
        if(mAd!=null) mAd.setBannerAdapterName(adapterName);
    }
    
    
    
    // MFXInterstitial static calls
    public static MFXInterstitial createInterstitial(Context ctx, String invh, MFXInterstitialListener listener) {
        // The invh argument becomes the interstitial's hash.
        return new MFXInterstitial(ctx, invh, listener);
    }
    public static void loadInterstitial(MFXInterstitial mAd) {
        if(mAd!=null) mAd.loadInterstitial();
    }
    /**
     * Call this after the load callback reports success; the helper itself does not check.
     */
    public static void showInterstitial(MFXInterstitial mAd) {
        if(mAd!=null) mAd.showInterstitial();
    }
    public static void setInterstitialListener(MFXInterstitial mAd, MFXInterstitialListener listener) {
        if(mAd!=null) mAd.setInterstitialListener(listener);
    }
    public static void releaseInterstitial(MFXInterstitial mAd) {
        if(mAd!=null) mAd.releaseInterstitial();
    }
    public static void setInterstitialFloorPrice(MFXInterstitial mAd, float floorPrice) {
        if(mAd!=null) mAd.setInterstitialFloorPrice(floorPrice);
    }
    public static void setInterstitialAdapterName(MFXInterstitial mAd, String adapterName) {
        if(mAd!=null) mAd.setInterstitialAdapterName(adapterName);
    }
    
    
    
    // MFXNative static calls
    public static MFXNative createNative(Context ctx, String invh, MFXNativeListener listener) {
        // The inner native object is created immediately, and the listener is attached through
        // setNativeListener.
        return new MFXNative(ctx, invh, listener);
    }
    public static void loadNative(MFXNative mAd) {
        if(mAd!=null) mAd.loadNative();
    }
    public static void loadNativeImages(MFXNative mAd) {
        // Images load separately from the ad; completion arrives through onNativeImagesReady.
        if(mAd!=null) mAd.loadImages();
    }
    public static void registerNativeForInteraction(Context c, MFXNative mAd, View layout) {
        if(mAd!=null) mAd.registerNativeForInteraction(c, layout);
    }
    public static void setNativeListener(MFXNative mAd, MFXNativeListener listener) {
        if(mAd!=null) mAd.setNativeListener(listener);
    }
    public static void callToActionClicked(MFXNative mAd) {
        if(mAd!=null) mAd.callToActionClicked();
    }
    /**
     * A null ad gives null here, the same value as an ad with no inner object.
     */
    public static String getNativeLink(MFXNative mAd) {
        if(mAd!=null) return mAd.getLink();
        return null;
    }
    /**
     * These are the text items that the native listener does not receive directly.
     */
    public static Map<String, String> getNativeTexts(MFXNative mAd) {
        if(mAd!=null) return mAd.getTexts();
        return null;
    }
    public static Map<String, String> getNativeImageUrls(MFXNative mAd) {
        if(mAd!=null) return mAd.getImageUrls();
        return null;
    }
    /**
     * The bitmaps are available here once onNativeImagesReady has fired.
     */
    public static Map<String, Bitmap> getNativeImageBitmaps(MFXNative mAd) {
        if(mAd!=null) return mAd.getImageBitmaps();
        return null;
    }
    public static void setNativeAdContext(MFXNative mAd, MFXNative.NativeAdContext context){
        if(mAd!=null) mAd.setNativeAdContext(context);
    }
    public static void setNativeAdPlacementType(MFXNative mAd, MFXNative.NativeAdPlacementType type){
        if(mAd!=null) mAd.setNativeAdPlacementType(type);
    }
    /**
     * Icon size and main-image dimensions are forwarded unchanged together with the required flag.
     */
    public static void setNativeAdIconImage(MFXNative mAd, boolean bRequired, int size){
        if(mAd!=null) mAd.setNativeAdIconImage(bRequired, size);
    }
    public static void setNativeAdMainImage(MFXNative mAd, boolean bRequired, int width, int height){
        if(mAd!=null) mAd.setNativeAdMainImage(bRequired, width, height);
    }
    /**
     * Title and description lengths are forwarded as given; no limits are applied at this layer.
     */
    public static void setNativeAdTitle(MFXNative mAd, boolean bRequired, int length){
        if(mAd!=null) mAd.setNativeAdTitle(bRequired, length);
    }
    public static void setNativeAdDesc(MFXNative mAd, boolean bRequired, int length){
        if(mAd!=null) mAd.setNativeAdDesc(bRequired, length);
    }
    /**
     * Goes through the controller engine, so before the engine exists nothing is released.
     */
    public static void releaseNative(MFXNative mAd) {
        if(mAd!=null) mAd.releaseNative();
    }
    public static void setNativeFloorPrice(MFXNative mAd, float floorPrice) {
        if(mAd!=null) mAd.setNativeFloorPrice(floorPrice);
    }
    public static void setNativeAdapterName(MFXNative mAd, String adapterName) {
        if(mAd!=null) mAd.setNativeAdapterName(adapterName);
    }
    
}
