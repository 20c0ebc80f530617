/*
 * Requests a native ad, parses the JSON reply into text items, image URLs, a click link and
 * impression and click trackers, and reports results to a listener on the main thread. Setters
 * adjust the request parameters before load(). load() checks connectivity and SDK state, waits for
 * the SDK load, then after a 200 ms delay and a device-id lookup builds the JSON request and hands
 * it to ControllerEngine. handleAdResponse fills the shared maps and tracker lists, posts
 * onNativeLoaded and fires the impression trackers. loadImages then downloads the image URLs into
 * bitmaps, and a click fires the click trackers, opens the link and notifies the controller.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.networking.AsyncCallback;
import com.bravotra.android.core.networking.AsyncCallbackBitmap;
import com.bravotra.android.core.networking.BravoTraRequest;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInner {


    /**
     * Stays null if the constructor returns early because the SDK is not initialized, which is
     * what the null checks in load() and handleAdResponse guard against; otherwise setListener
     * keeps it non-null.
     */
    private NativeInnerListener mNativeInnerListener = null;
    /**
     * Random per instance; sent as "guid" with each request and used to name this ad in the
     * controller click call.
     */
    private String              mGuid = null;
    private String              mInvh = null;
    /**
     * Cleared at the start of each ReallyLoad and set only when the response headers carry
     * X-Pricing-CPM.
     */
    private Double              mCPM = null;

    private Context             mContext = null;
    /**
     * Points to this instance so the anonymous runnables and listeners can pass it to callbacks.
     */
    private NativeInner         self;
    /**
     * Impression trackers, cleared and refilled from "imptrackers" on each response that has a
     * "native" object.
     */
    private ArrayList<BravotraSDK.MFXNative.Tracker> mTrackerList;
    private ArrayList<BravotraSDK.MFXNative.Tracker> mClickTrackerList;
    /**
     * Keyed by asset type: "title", "desc", "rating", "ctatext" or "sponsored".
     */
    private HashMap<String, String>     mTexts;
    /**
     * Keyed by "icon" or "main"; loadImages fetches one bitmap per entry into mImageBitmaps under
     * the same key.
     */
    private HashMap<String, String>     mImageURLs;
    private HashMap<String, Bitmap>     mImageBitmaps;
    /**
     * Set only when a response has a "link" object, so a response without one keeps the previous
     * value.
     */
    private String mLink;

    /**
     * Shared by all instances and filled at most once by determineUserAgent.
     */
    private static String userAgent = null;

    /**
     * The fields from here to mDescLength are given defaults in the constructor and sent as the
     * n_* request parameters.
     */
    private String mAdContext;
    private String mAdType;
    private boolean mIconRequired;
    private int mIconSize;
    private boolean mMainRequired;
    private int mMainWidth;
    private int mMainHeight;
    private boolean mTitleRequired;
    private int mTitlelength;
    private boolean mDescRequired;
    private int mDescLength;
    /**
     * A negative value means no floor; only values of 0 or more are sent as "r_floor".
     */
    private float mFloorPrice = -1;
    private String mAdapterName = "core";

    /**
     * No-op listener put in place of null, so callbacks can be invoked without a check.
     */
    private NativeInnerListener emptyListener = new NativeInnerListener() {
        @Override
        public void onNativeLoaded(NativeInner aNative, Map<String, String> textItems) {

        }

        @Override
        public void onNativeImagesReady(NativeInner aNative, Map<String, String>textItems, Map<String, Bitmap> imageItems) {

        }

        @Override
        public void onNativeLoadFailed(NativeInner aNative, String code) {

        }

        @Override
        public void onNativeClicked(NativeInner aNative) {

        }
    };

    /**
     * The setters below take the like-named enums from BravotraSDK.MFXNative, not this one.
     */
    public enum NativeAdContext {
        CONTENT,
        SOCIAL,
        PRODUCT
    }

    public enum NativeAdPlacementType {
        IN_FEED,        /* the ad appears as part of the main content of the page */
        ATOMIC,         /* the ad appears as single/atomic unit */
        OUTSIDE,        /* the ad appears outside the content of the page (e.g. in sidebar) */
        RECOMMENDATION  /* the ad appears as part of recommended content block */
    }



    /**
     * If the SDK is not initialized, the constructor returns with context, handler, maps and
     * listener all left null.
     */
    public NativeInner(Context context) {

        if (BravotraSDK.isInitialized() == false) {
            mContext = null;
            return;
        }

        mContext = context;

        /* initialize default params for NativeAd */

        mAdContext = "content";
        mAdType = "atomic";
        mIconRequired = true;
        mIconSize = 80;
        mMainRequired = true;
        mMainWidth = 1200;
        mMainHeight = 627;
        mTitleRequired = true;
        mTitlelength = 100;
        mDescRequired = true;
        mDescLength = 200;
        mAdapterName = "core";

        // The guid is assigned before addNativeToMap so it is already set when the instance is
        // registered.
        mGuid = UUID.randomUUID().toString();
        ControllerEngine.addNativeToMap(this);
        BravoTraReport.register(context);
        ReportsQueueManager.getInstance().addEventLog("Native constructor(1)", "native", ReportsQueueManager.getLineNumber());


        determineUserAgent(context);
        // Bound to the main looper, so posted callbacks and the delayed load run on the UI thread.
        mainHandler = new Handler(context.getMainLooper());

        self                   = this;
        mNativeInnerListener         = emptyListener;
        mTrackerList           = new ArrayList<BravotraSDK.MFXNative.Tracker>();
        mClickTrackerList      = new ArrayList<BravotraSDK.MFXNative.Tracker>();
        mTexts                 = new HashMap<String, String>();
        mImageURLs             = new HashMap<String, String>();
        mImageBitmaps          = new HashMap<String, Bitmap>();

    }


    /**
     * Takes the same path as a tap on the view given to registerViewForInteraction.
     */
    public void callToActionClicked() {
        handleClickOnNative();
    }

    /**
     * Maps the enum to the lowercase string sent as "n_context"; a null argument throws
     * NullPointerException at the switch.
     */
    public void setNativeAdContext(BravotraSDK.MFXNative.NativeAdContext contextEnum) {
        switch(contextEnum) {
            case CONTENT:
                mAdContext = "content";
                break;
            case SOCIAL:
                mAdContext = "social";
                break;
            case PRODUCT:
                mAdContext = "product";
                break;
        }
    }

    /**
     * Maps the enum to the string sent as "n_plcmttype", e.g. IN_FEED becomes "in_feed".
     */
    public void setNativeAdPlacementType(BravotraSDK.MFXNative.NativeAdPlacementType typeEnum) {
        switch(typeEnum) {
            case IN_FEED:
            mAdType = "in_feed";
                break;
            case ATOMIC:
                mAdType = "atomic";
                break;
            case OUTSIDE:
                mAdType = "outside";
                break;
            case RECOMMENDATION:
                mAdType = "recommendation";
                break;
        }
    }

    /**
     * Sent as "n_img_icon_req" ("1" or "0") and "n_img_icon_size".
     */
    public void setNativeAdIconImage(boolean bRequired, int size) {
        mIconRequired = bRequired;
        mIconSize = size;
    }

    /**
     * Sent as "n_img_large_req", "n_img_large_w" and "n_img_large_h"; the defaults give 1200 by
     * 627.
     */
    public void setNativeAdMainImage(boolean bRequired, int width, int height) {
        mMainRequired = bRequired;
        mMainWidth = width;
        mMainHeight = height;
    }

    /**
     * Sent as "n_title_req" and "n_title_len"; setNativeAdDesc below does the same for
     * "n_desc_req" and "n_desc_len".
     */
    public void setNativeAdTitle(boolean bRequired, int length) {
        mTitleRequired = bRequired;
        mTitlelength = length;
    }

    public void setNativeAdDesc(boolean bRequired, int length) {
        mDescRequired = bRequired;
        mDescLength = length;
    }

    /**
     * A null listener is replaced by the no-op one rather than stored.
     */
    public void setListener(NativeInnerListener nativeListener) {
        if (nativeListener != null) {
            mNativeInnerListener = nativeListener;
        }else {
            mNativeInnerListener = emptyListener;
        }
    }


    /**
     * Takes effect on the next load(); a request already handed to the engine keeps the invh it
     * was built with.
     */
    public void setInvh(String invh) {
        mInvh = invh;
    }


    /**
     * Loads a new ad with the provided invh.
     */

    public void load(String invh) {
        mInvh = invh;
        load();
    }


    /**
     * Loads a new ad with a previously provided invh.
     */

    public void load() {

        // Connectivity is checked before SDK state; either failure reports a null ad with a
        // message and no request is made.
        if (MFXUtils.isConnected(mContext) == false) {
            if (mNativeInnerListener != null) {
                mNativeInnerListener.onNativeLoadFailed(null, "No internet connection");
            }
            return;
        }

        if (BravotraSDK.isInitialized() == false) {
            if (mNativeInnerListener != null) {
                mNativeInnerListener.onNativeLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }

        loadWhenReady();
    }

    private Handler mainHandler;
    /**
     * Runs ReallyLoad only after the SDK load completes without error, then a 200 ms delay on the
     * main thread, then the device-id lookup; an SDK load error goes to onNativeLoadFailed with a
     * null ad.
     */
    private void loadWhenReady() {

        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext,"NativeLoad", new BravotraSDK.OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {

                if (error != null) {
                    DLog.d("BravotraSDK", "dbg: ### native load when ready error: " + error);
                } else {
                    DLog.d("BravotraSDK", "dbg: ### native load when ready ###");
                }


                if (error != null) {
                    if (mNativeInnerListener != null) {
                        mNativeInnerListener.onNativeLoadFailed(null, error);
                    }
                    return;
                }

                mainHandler.postDelayed(new BravoTraRunnable(mContext){
                    @Override
                    public void bravoTraRun() {
                        DLog.r("BravotraSDK", "dbg: ### Init loading native... ###");

                        BravotraSettings.getInstance(mContext).getAndDvId(mContext, true, new BravotraSettings.Listener() {
                            @Override
                            public void onFinish(String and_id, boolean do_not_track) {
                                DLog.r("BravotraSDK", "dbg: ### Loading native ###");
                                // The id and do-not-track values passed to onFinish are not read
                                // here; the lookup only has to finish before the request is built.
                                ReallyLoad();
                            }
                        });
                    }
                }, 200);


            }
        });
    }


    /**
     * Storage parameters (basic, location, GDPR) are set before the request is handed off, and
     * mCPM is cleared so a price from an earlier ad does not remain.
     */
    private void ReallyLoad() {
        ReportsQueueManager.getInstance().initAnalyticsSession(mContext, mInvh, "native");



        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        mCPM = null;
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);

        JSONObject jsParams = new JSONObject();
        try {
            jsParams.put("guid", mGuid);
            jsParams.put("invh", mInvh);
            jsParams.put("n_context", mAdContext);
            jsParams.put("n_plcmttype", mAdType);
            // Required flags go out as the strings "1" or "0", sizes and lengths as numbers.
            jsParams.put("n_img_icon_req", mIconRequired ? "1" : "0");
            jsParams.put("n_img_icon_size", mIconSize);
            jsParams.put("n_img_large_req", mMainRequired ? "1" : "0");
            jsParams.put("n_img_large_w", mMainWidth);
            jsParams.put("n_img_large_h", mMainHeight);
            jsParams.put("n_title_req", mTitleRequired ? "1" : "0");
            jsParams.put("n_title_len", mTitlelength);
            jsParams.put("n_desc_req", mDescRequired ? "1" : "0");
            jsParams.put("n_desc_len", mDescLength);
            if ( mFloorPrice >= 0 ) {
				jsParams.put("r_floor", mFloorPrice);
            }
        } catch (JSONException e) {
            /* ignore */
        }

        // The current listener is passed along with the parameters, so a later setListener does
        // not change this call's listener.
        ControllerEngine.getInstance().callNativeLoad(mContext, this, jsParams, mNativeInnerListener);

    }


    /**
     * Replaces any click listener already on the view; a null view is ignored.
     */
    public void registerViewForInteraction(Context c, View layout) {
        if (layout != null) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickOnNative();
                }
            });
        }
    }


    /**
     * Each click tracker is requested with no callback, then the link is opened in the in-app
     * browser and the controller is told of the click. Any Throwable ends the sequence where it
     * occurs and is only logged, so a browser failure skips the controller call.
     */
    private void handleClickOnNative() {

        try {
            final List<BravotraSDK.MFXNative.Tracker> clickTrackerList = getClickTrackerList();
            if (clickTrackerList != null) {
                for (BravotraSDK.MFXNative.Tracker t: clickTrackerList) {
                    BravoTraRequest req = new BravoTraRequest(t.getUrl());
                    req.get(null);
                }
            }

            String click_url = self.getLink();
            if ( click_url != null ) {
                InAppBrowser.OpenBrowserWithURL(mContext, click_url, mInvh);
            }
            ControllerEngine.callControllerFunc(mContext, mGuid, "NativeListener.Click");
        } catch (Throwable e) {
            DLog.d("BravotraSDK", "browser activity failed");
        }

    }




    /**
     * An empty "error" string means success. The CPM header, link, trackers and assets are read in
     * turn, and any JSONException turns into the error message reported to the listener.
     */
    public void handleAdResponse(String adResponse) {

        String error = null ;

        try {
            JSONObject jsonResponse = new JSONObject(adResponse);

            error = MFXUtils.getStringFromDict(jsonResponse, "error");

            if ( error.length() == 0) {

                JSONObject headers = MFXUtils.getDictFromDict(jsonResponse, "headers");
                if ( headers != null && headers.length() > 0 ) {

                    // The key returned by validateName is checked with has() before the price is
                    // read as a double.
                    String x_pricing_cpm = MFXUtils.validateName(headers, "X-Pricing-CPM");
                    if ( headers.has(x_pricing_cpm) ) {
                        mCPM = headers.getDouble(x_pricing_cpm);
                    }
                }

                // With no "native" object, success is still reported and texts, links and trackers
                // keep their earlier values.
                JSONObject aNative = MFXUtils.getDictFromDict(jsonResponse, "native");
                if (aNative != null) {

                    final String type_click = "type_click";
                    final String type_imp = "type_imp";

                    // The trackers of an earlier ad are dropped, so only this ad's fire.
                    mTrackerList.clear();
                    mClickTrackerList.clear();

                    // top level
                    JSONObject link = MFXUtils.getDictFromDict(aNative, "link");
                    if ( link != null ) {
                        mLink = MFXUtils.getStringFromDict(link, "url");
                        JSONArray clicktrackers = MFXUtils.getArrayFromDict(link, "clicktrackers");
                        // A click tracker that cannot be read is skipped while the others are
                        // kept.
                        for (int i=0; i<clicktrackers.length(); i++) {
                            try {
                                BravotraSDK.MFXNative.Tracker tracker = new BravotraSDK.MFXNative.Tracker(type_click,clicktrackers.getString(i));
                                mClickTrackerList.add(tracker);
                            } catch (org.json.JSONException e){
                                /* swallow invalid/unsupported tracker */
                            }
                        }
                    }
                    // getJSONArray throws when "imptrackers" or "assets" is missing, so such a
                    // response is reported as a failure after the tracker lists were already
                    // changed.
                    JSONArray imptrackers = aNative.getJSONArray("imptrackers");
                    for (int i=0; i<imptrackers.length(); i++) {
                        try {
                            BravotraSDK.MFXNative.Tracker tracker = new BravotraSDK.MFXNative.Tracker(type_imp,imptrackers.getString(i));
                            mTrackerList.add(tracker);
                        } catch (org.json.JSONException e){
                            /* swallow invalid tracker */
                        }
                    }

                    JSONArray assets = aNative.getJSONArray("assets");
                    if ( assets != null ) {

                        // Texts and images are cleared for each response, so a reload replaces
                        // them, as it replaces the trackers above.
                        mTexts.clear();
                        mImageURLs.clear();
                        mImageBitmaps.clear();

                        for (int i=0; i<assets.length(); i++) {
                            JSONObject asset = assets.getJSONObject(i);
                            // Assets without a "type" are skipped.
                            if ( asset.has("type") == false ) {
                                continue;
                            }
                            String type = asset.getString("type");

                            // handle images
                            if (  type.equals("icon") || type.equals("main") ) {
                                try {
                                    JSONObject img = asset.getJSONObject("img");
                                    String url = img.getString("url");
                                    mImageURLs.put(type, url);
                                } catch (org.json.JSONException e1) {
                                    // swallow it
                                }
                            }

                            // handle text
                            if (  type.equals("title") || type.equals("desc") || type.equals("rating")|| type.equals("ctatext") || type.equals("sponsored")) {
                                try {
                                    String value;
                                    if ( type.equals("title") ) {
                                        value = asset.getJSONObject("title").getString("text");
                                    } else {
                                        value = asset.getJSONObject("data").getString("value");
                                    }
                                    mTexts.put(type,value);
                                } catch (JSONException e1) {
                                    // swallow it
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // The parser's message becomes the error passed to onNativeLoadFailed.
            error = e.getMessage();
        }

        final String theError = error;


        /* callbacks on the main thread */
        if (mNativeInnerListener != null) {
            // On success onNativeLoaded runs first and impression trackers fire after it returns,
            // both on the main thread; failures pass this instance, unlike the null ad from
            // load().
            mainHandler.post(new BravoTraRunnable(mContext){
                @Override
                public void bravoTraRun() {
                    if (theError != null && theError.length() > 0) {
                        mNativeInnerListener.onNativeLoadFailed(self, theError);
                    } else {
                        mNativeInnerListener.onNativeLoaded(self, mTexts);
                        fireTrackers(mContext);
                    }
                }
            });
        }
    }


    /**
     * Starts one GET per impression tracker; each completion or error counts the latch down once.
     */
    private void fireTrackers(Context c) {

        CountDownLatch trackersLeft = new CountDownLatch( mTrackerList.size());

        // fire trackers (in background)
        for (final BravotraSDK.MFXNative.Tracker t: mTrackerList) {

            BravoTraRequest req = new BravoTraRequest(t.getUrl());
            req.get(new AsyncCallback() {
                @Override
                public void onComplete(int code, Object response,
                                       Map<String, List<String>> headers) {
                    DLog.d("BravotraSDK", "fired tracker: " + t.getUrl());
                    trackersLeft.countDown();
                }

                @Override
                public void onError(Exception e) {
                    // ignore
                    trackersLeft.countDown();
                }
            });
        }
    }


    /**
     * Counters shared with checkImagesDone and reset at each loadImages call; listener is the one
     * for the latest call.
     */
    private int imagesLoaded = 0;
    private int imagedFailed = 0;
    private ImagesLoadedInnerListener listener;


    /**
     * Forwards the texts and whatever bitmaps arrived to onNativeImagesReady once every download
     * has settled.
     */
    public void loadImages() {

        loadImages(mContext, new ImagesLoadedInnerListener() {
            @Override
            public void onImagesLoaded(NativeInner ad) {
                 mNativeInnerListener.onNativeImagesReady(self,mTexts, mImageBitmaps);
            }
        });
    }

    /**
     * Fires when successes plus failures equal the URL count, e.g. icon and main with one success
     * and one failure give 1 + 1 = 2, so the callback fires with only one bitmap in the map.
     */
    private void checkImagesDone() {
        if ( imagesLoaded + imagedFailed == mImageURLs.size() ) {
            listener.onImagesLoaded(this);
        }
    }

    /**
     * With no image URLs this returns without calling the listener, so onImagesLoaded and
     * onNativeImagesReady never fire in that case.
     */
    public void loadImages(Context c, final ImagesLoadedInnerListener listener) {

        this.listener = listener;
        imagesLoaded = 0;
        imagedFailed = 0;

        if ( mImageURLs.size() == 0) {
            return;
        }

        for (final HashMap.Entry<String, String> entry : mImageURLs.entrySet()) {
            BravoTraRequest req = new BravoTraRequest(entry.getValue());
            req.getBitmap(new AsyncCallbackBitmap() {
                @Override
                public void onComplete(int code, Bitmap bitmap,
                                       Map<String, List<String>> headers) {
                    // The bitmap is stored under the asset type, so mImageBitmaps uses the same
                    // keys as mImageURLs.
                    mImageBitmaps.put(entry.getKey(),bitmap);
                    imagesLoaded++;
                    checkImagesDone();
                }

                @Override
                public void onError(Exception e) {
                    DLog.d("BravotraSDK", "load bitmap failed");
                    imagedFailed++;
                    checkImagesDone();
                }
            });


        }
    }

    /**
     * A negative value leaves "r_floor" out of the next request.
     */
    public void setNativeFloorPrice(float floorPrice) {
        mFloorPrice = floorPrice;
    }

    /**
     * Passed to MFXStorage.setBasicParams on the next load.
     */
    public void setNativeAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    /**
     * Interface definition for callbacks to be invoked by an {@link NativeInner}
     */
    public interface NativeInnerListener {
        public void onNativeLoaded(NativeInner aNative, Map<String, String> textItems);
        public void onNativeImagesReady(NativeInner aNative,Map<String, String> textItems, Map<String, Bitmap> imageItems);
        public void onNativeLoadFailed(NativeInner aNative, String code);
        public void onNativeClicked(NativeInner aNative);
    }

    /**
     * Synchronized and static, so concurrent constructors fetch the user agent once; an exception
     * leaves it null and a later construction tries again.
     */
    private static synchronized void determineUserAgent(Context ctx) {
        if (userAgent == null) {
            try {
                userAgent = BravoTraReport.getUserAgent(ctx);
            } catch (Exception exception) {}
        }
    }


    public String getGuid() {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }

    public NativeInnerListener getListener() {
        return mNativeInnerListener;
    }

    /**
     * Returns the list field itself; the next response clears and refills it.
     */
    public List<BravotraSDK.MFXNative.Tracker> getTrackerList() {
        return mTrackerList;
    }

    public List<BravotraSDK.MFXNative.Tracker> getClickTrackerList() {
        return mClickTrackerList;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * Returns the map field itself, which the next response clears and refills.
     */
    public Map<String,String> getTexts()  {
        return mTexts;
    }

    public Map<String,String> getImageUrls()  {
        return mImageURLs;
    }

    public Map<String,Bitmap> getImageBitmaps()  {
        return mImageBitmaps;
    }

    /**
     * Called once per loadImages call that has at least one image URL, after all its downloads
     * have succeeded or failed.
     */
    public interface ImagesLoadedInnerListener {

        void onImagesLoaded(NativeInner ad);
    }

}
