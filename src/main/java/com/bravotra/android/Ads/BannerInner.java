/*
 * Holds one banner ad, either an HTML tag or a video tag, inside a RelativeLayout, and runs its
 * load cycle through the controller engine. A load goes from load() to loadWhenReady(), which
 * waits for the SDK load to complete, then waits 200 ms and looks up the device id on the main
 * handler. It then calls ReallyLoad(), which puts size, inventory, consent and location params
 * into MFXStorage and asks ControllerEngine to load the banner. The controller answers through
 * setTagHTML(), which parses the ad response and builds the matching tag, and later drives the
 * banner through callTagFunc, closeTagAd and triggerRefreshIn. Each initialized instance adds
 * itself to the ControllerEngine map in its constructor, which is how those callbacks find it.
 */
package com.bravotra.android.Ads;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.moat.MoatManagerBanner;
import com.bravotra.android.core.tags.BannerHtmlTag;
import com.bravotra.android.core.tags.BannerVideoTag;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.utils.LayoutUtils;
import com.bravotra.android.core.utils.BravoTraRunnable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerInner extends RelativeLayout {
    /**
     * Handler on the context's main looper. It stays null when the view is inflated before the SDK
     * is initialized, and load() checks for that.
     */
    private Handler mainHandler;
    private static final String NAMESPACE_BRAVOTRA = "http://schemas.android.com/apk/lib/com.bravotra.android.BravotraSDK";
    /**
     * Only stored for getAppRefreshRate; it stays -1 until setAppRefreshRate is called.
     */
    private int mAppRefreshRate = -1;
    private float mFloorPrice = -1.0F;
    /**
     * mAdResponse is the "ad" part of the last ad response, as a string. It is kept when a later
     * response has no "ad", and each new tag is built from it.
     */
    private String mAdapterName = "core", mAdResponse;
    /**
     * Parent that addBannerViewTo last attached this view to, so the view can be detached before
     * it moves to another parent.
     */
    private ViewGroup mMyTargetView = null;
    /**
     * Random UUID made per instance and passed to every tag this banner builds.
     */
    private String mGuid = null;
    private String mInvh = null;
    /**
     * Banner size in dp, set by _init; ReallyLoad and each new tag read it.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Reset by _init and set from each response that yields an ad, through MFXUtils.getCPM.
     */
    private Double mCPM = null;
    private Context mContext = null;
    private boolean mLayoutReady = false;

    private BannerHtmlTag mBannerHtmlTag = null;
    private BannerVideoTag mBannerVideoTag = null;

    private BannerInnerListener mBannerListener = null;

    /**
     * No-op listener that stands in for null; setListener(null) and _init fall back to it.
     */
    private BannerInnerListener emptyListener = new BannerInnerListener() {
        @Override
        public void onBannerLoadFailed(BannerInner banner, String error) {}

        @Override
        public void onBannerLoaded(BannerInner banner) {}

        @Override
        public void onBannerShown(BannerInner bannerInner) {

        }

        @Override
        public void onBannerClosed(BannerInner bannerInner) {

        }

        @Override
        public void onBannerFinished(BannerInner bannerInner) {

        }

        @Override
        public void onBannerClicked(BannerInner bannerInner, String url) {

        }
    };

    /**
     * Banner event callbacks. This class itself only calls onBannerLoadFailed, always with null as
     * the banner, and hands the listener to ControllerEngine.callBannerLoad for the other events.
     */
    public interface BannerInnerListener {
        void onBannerLoadFailed(BannerInner banner, String error);
        void onBannerLoaded(BannerInner banner);
        void onBannerShown(BannerInner bannerInner);
        void onBannerClosed(BannerInner bannerInner);
        void onBannerFinished(BannerInner bannerInner);
        void onBannerClicked(BannerInner bannerInner, String url);
    }

    /**
     * Delegates to the two-argument constructor and ignores defStyle.
     */
    public BannerInner(final Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public BannerInner(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // mContext is set before the initialization check because load() uses it for the
        // connectivity test, even on a view that returned early here.
        mContext = context;

        // SDK is not initialized.
        if (!BravotraSDK.isInitialized()) {
            return;
        }

        mAppRefreshRate = -1;
        mBannerHtmlTag = null;
        mBannerVideoTag = null;
        mAdapterName = "core";

        // Reset my target view;
        mMyTargetView = null;

        mainHandler = new Handler(context.getMainLooper());

        // The inventory comes from the "inventory" XML attribute in the SDK namespace, and is null
        // when that attribute is absent.
        mInvh = attrs.getAttributeValue(NAMESPACE_BRAVOTRA, "inventory");
        mGuid = UUID.randomUUID().toString();

        ControllerEngine.addBannerToMap(this); // add banner to map so controller callbacks will be able to update banner instance

        // Starts an analytics session keyed by this inventory and the ad type "banner".
        ReportsQueueManager.getInstance().initAnalyticsSession(context,mInvh,"banner");
        BravoTraReport.register(context);
        ReportsQueueManager.getInstance().addEventLog("Banner constructor(1)","banner", ReportsQueueManager.getLineNumber());

        final View self = this;
        // The view's size is unknown until layout, so measuring waits for a post to the view's
        // queue; by then width and height have their laid-out values.
        self.post(new BravoTraRunnable(context) {
            @Override
            public void bravoTraRun() {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Pixels are converted to dp and rounded up. For example, 140 px at density 2.75
                // is 50.9, which becomes 51 dp.
                int newWidth = (int) Math.ceil(self.getWidth() / metrics.density);
                int newHeight = (int) Math.ceil(self.getHeight() / metrics.density);

                // Snap measured heights close to standard banner heights
                if (newHeight > 45 && newHeight < 55) {
                    newHeight = 50;
                }
                if (newHeight > 85 && newHeight < 95) {
                    newHeight = 90;
                }
                if (newHeight > 245 && newHeight < 255) {
                    newHeight = 250;
                }
                // fromLayout=true keeps the XML layout params. A null listener keeps whatever
                // listener is already set.
                _init(context, newWidth, newHeight, mInvh, true, null);
            }
        });

    }

    /**
     * Programmatic constructor with the size in dp. Unlike the XML path, it doesn't check SDK
     * initialization before setting up the handler and registering.
     */
    public BannerInner(final Context context, int width, int height,
                       String inv, BannerInnerListener listener) {
        super(context);
        mContext = context;
        mAdapterName = "core";
        mMyTargetView = null;

        mBannerListener = listener;
        mAppRefreshRate = -1;
        mBannerHtmlTag = null;
        mBannerVideoTag = null;
        mainHandler = new Handler(context.getMainLooper());
        mInvh = inv;

        mGuid = UUID.randomUUID().toString();

        ControllerEngine.addBannerToMap(this); // add banner to map so controller callbacks will be able to update banner instance

        ReportsQueueManager.getInstance().initAnalyticsSession(context,inv,"banner");
        BravoTraReport.register(context);
        ReportsQueueManager.getInstance().addEventLog("Banner constructor(2)","banner", ReportsQueueManager.getLineNumber());

        // fromLayout=false makes _init create layout params from the given size.
        _init(context, width, height, mInvh, false, listener);
    }

    /**
     * Records the size and the listener. When fromLayout is false, it also sets RelativeLayout
     * params whose dp size LayoutUtils.convertDpToPixel turns into pixels. A non-null listener
     * replaces the current one; a null listener keeps the current one, or falls back to
     * emptyListener when none is set.
     */
    private void _init(final Context context, int w, int h, String inv, boolean fromLayout, BannerInnerListener listener) {


        if (!fromLayout) {
            setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutUtils.convertDpToPixel(w, context),
                    LayoutUtils.convertDpToPixel(h, context)));
        }

        mWidth = w;
        mHeight = h;
        mContext = context;
        mLayoutReady = true;
        mCPM = null;
        // Update banner listener...
        if (listener != null) {
            mBannerListener = listener;
        } else if (mBannerListener == null) {
            // Fall back to emptyListener when no listener is set.
            mBannerListener = emptyListener;
        }
    }

    /**
     * Fails at once through the listener, with a null banner, when there is no connection or the
     * SDK isn't initialized. Otherwise the request is asynchronous, and later errors come through
     * the same listener.
     */
    public void load() {
        if (!MFXUtils.isConnected(mContext)) {
            // Inform listener...
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed(null, "No internet connection");
            }
            return;
        }

        // A banner inflated before the SDK was initialized has no handler or guid, so it can't load
        // either.
        if (!BravotraSDK.isInitialized() || mainHandler == null) {
            // Inform listener...
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }



        loadWhenReady();
    }

    /**
     * Waits for the SDK load. An error goes to the listener. On success, after 200 ms on the main
     * thread, it fetches the device id through BravotraSettings and only then calls ReallyLoad.
     */
    private void loadWhenReady() {

        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext, "BannerLoad", new BravotraSDK.OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                if(error != null)
                    DLog.d("BravotraSDK", "dbg: ### banner load when ready error: " + error);
                else
                    DLog.d("BravotraSDK", "dbg: ### banner load when ready ###");

                if( error != null ) {
                    if (mBannerListener != null) {
                        mBannerListener.onBannerLoadFailed(null, error);
                    }
                }
                else {
                    BannerInner.this.mainHandler.postDelayed(new BravoTraRunnable(mContext) {
                        @Override
                        public void bravoTraRun() {
                            DLog.r("BravotraSDK", "dbg: ### Init loading banner... ###");
                            BravotraSettings.getInstance(mContext).getAndDvId(mContext, true, new BravotraSettings.Listener() {
                                @Override
                                public void onFinish(String and_id, boolean do_not_track) {
                                    DLog.r("BravotraSDK", "dbg: ### Loading banner ###");
                                    BannerInner.this.ReallyLoad();
                                }
                            });
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Fills the shared MFXStorage with basic, banner size, GDPR and location params first, so they
     * are already stored when callBannerLoad runs.
     */
    private void ReallyLoad()
    {
        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setBannerParams(mWidth, mHeight, mInvh);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);
        ReportsQueueManager.getInstance().addEventLog("entered loadWhenReady", "banner", ReportsQueueManager.getLineNumber());

        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        ControllerEngine.getInstance().callBannerLoad(mContext, this, mBannerListener);
    }

    /**
     * Schedules a reload nextRefreshIn seconds later on the main handler; for example, 30 gives a
     * 30000 ms delay. 0 means no refresh. If the controller is ready by then it reloads directly,
     * otherwise it goes through the full SDK-ready path again. closeTagAd cancels a pending
     * refresh.
     */
    public void triggerRefreshIn(final int nextRefreshIn) {
        DLog.v("BravotraSDK", "dbg: ### trigger refresh in " + nextRefreshIn);
        if (nextRefreshIn == 0) {
            return;
        }

        this.mainHandler.postDelayed(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                if (ControllerEngine.controllerReady()) {
                    ReallyLoad();
                }
                else {
                    loadWhenReady();
                }
            }
        }, nextRefreshIn * 1000);
    }

    /**
     * Forwards the pause to whichever tag exists, and the HTML tag goes first; the context
     * argument is not used.
     */
    public void onPause(Context context) {
        if (mBannerHtmlTag != null) {
            mBannerHtmlTag.onPause();
        }
        else if (mBannerVideoTag != null) {
            mBannerVideoTag.onPauseVideo();
        }
    }

    /**
     * Same forwarding as onPause, with the same order of precedence.
     */
    public void onResume(Context context) {
        if (mBannerHtmlTag != null) {
            mBannerHtmlTag.onResume();
        }
        else if (mBannerVideoTag != null) {
            mBannerVideoTag.onResumeVideo();
        }
    }


    /**
     * Called by the controller with the ad markup and the JSON response. The work is posted to the
     * main handler because it builds and adds views. If no "ad" is found and there is no earlier
     * mAdResponse, no tag is built and cb_id gets no answer.
     */
    public void setTagHTML(final String guid,final String html,final String adResponse,final String cb_id) {
        this.mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                try {
                    JSONObject response = new JSONObject(adResponse);
                    String type = null;

                    // Flags are updated from every response before the type is checked.
                    ReportsQueueManager.getInstance().updateFlags(adResponse);

                    boolean bIsVideoBanner = false;
                    if (response.has("type")) {
                        type = response.getString("type");
                        // Only a "type" of "video", in any letter case, chooses the video tag; a
                        // missing or different type chooses the HTML tag.
                        if (type != null && type.equalsIgnoreCase("video")) {
                            bIsVideoBanner = true;
                        }
                    }

                    if (bIsVideoBanner) {
                        String moat = null;
                        if (response.has("ad")) {
                            // For video, "ad" may be any JSON value and is stored as its string
                            // form. The "moat" value defaults to "0" when absent, and stays null
                            // when "ad" itself is missing.
                            Object adRes = response.get("ad");
                            mAdResponse = adRes.toString();
                            if (response.has("moat")) {
                                moat = response.getString("moat");
                            } else {
                                moat = "0";
                            }
                        }

                        if (mAdResponse != null) {
                            mCPM = MFXUtils.getCPM(response);

                            ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded(Video)", "banner", ReportsQueueManager.getLineNumber());

                            loadVideoBannerTag(guid, html, moat, cb_id);
                        }
                    } else {
                        if (response.has("ad")) {
                            // For HTML, "ad" must be a JSON object; any other type throws
                            // JSONException, which is caught below.
                            JSONObject adRes = response.getJSONObject("ad");
                            mAdResponse = adRes.toString();
                        }
                        if (mAdResponse != null) {
                            mCPM = MFXUtils.getCPM(response);
                            ReportsQueueManager.getInstance().addEventLog("onBravoTraAdLoaded", "banner", ReportsQueueManager.getLineNumber());

                            loadHtmlBannerTag(guid, html, cb_id);
                        }
                    }
                }catch(JSONException e) {
                    // Any JSON error, including unparseable adResponse, is sent back to the
                    // controller as the error for cb_id.
                    String errorMsg = "Unknown Error";
                    if(e != null && e.getLocalizedMessage() != null)
                        errorMsg = e.getLocalizedMessage();
                    DLog.e("BravotraSDK", "dbg: ### <== Banner calls callCallback for setHTML ###");
                    ControllerEngine.getInstance().callControllerCallback(cb_id, errorMsg, null);
                }
            }
        });
    }

    /**
     * Cancels every pending runnable on the main handler, including scheduled refreshes and queued
     * setTagHTML work, then closes the current tag on the main thread: directly if already there,
     * otherwise by posting. The post comes after the cancel, so it isn't removed. Unlike
     * removeTag, this doesn't remove child views.
     */
    public void closeTagAd()
    {
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if(mBannerHtmlTag != null) {
            if (Thread.currentThread() == mainHandler.getLooper().getThread())
            {
                mBannerHtmlTag.closeTagAd();
                mBannerHtmlTag = null;
            }
            else
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BannerInner.this.mBannerHtmlTag.closeTagAd();
                        BannerInner.this.mBannerHtmlTag = null;
                    }
                });
            }
        }
        else if(mBannerVideoTag != null) {
            if (Thread.currentThread() == mainHandler.getLooper().getThread())
            {
                mBannerVideoTag.closeTagAd();
                mBannerVideoTag = null;
            }
            else
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BannerInner.this.mBannerVideoTag.closeTagAd();
                        BannerInner.this.mBannerVideoTag = null;
                    }
                });
            }
        }
    }

    /**
     * Forwards a controller call to the current tag, HTML first; nothing happens when there is no
     * tag.
     */
    public void callTagFunc(String tag_name, String params, String cb_id) {
        if (mBannerHtmlTag != null) {
            mBannerHtmlTag.callTagFunc(tag_name, params, cb_id);
        }
        else if (mBannerVideoTag != null) {
            mBannerVideoTag.callTagFunc(tag_name, params, cb_id);
        }

    }


    /**
     * Closes the tag shown now, HTML or video, removing child views before closing it, so that a
     * new tag of either kind replaces it.
     */
    private void removeTag() {
        if(mBannerHtmlTag != null) {
            this.removeAllViews();
            mBannerHtmlTag.closeTagAd();
            mBannerHtmlTag = null;
        }
        if(mBannerVideoTag != null) {
            this.removeAllViews();
            mBannerVideoTag.closeTagAd();
            mBannerVideoTag = null;
        }
    }

    /**
     * Replaces any previous tag. The controller gets "ok" only once the tag is ready; a
     * constructor exception sends the error message instead, and no tag is added.
     */
    private void loadHtmlBannerTag(final String guid,final String html,final String cb_id) {
        // Removes and closes the old tag of either kind before the new one is built, so at most
        // one tag is shown.
        removeTag();

        try {
            mBannerHtmlTag = new BannerHtmlTag(
                    mContext, mAdapterName, mWidth, mHeight,
                    html, mAdResponse, mGuid, mInvh,
                    new BaseTag.OnTagReadyCallback() {
                        @Override
                        public void onTagReady(BaseTag tag) {
                            DLog.v("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadHtmlBannerTag ###");

                            // Load banner ready!
                            ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                        }
                    });
        } catch (Exception e) {
            String errorMsg = "Unknown Error";
            if(e != null && e.getLocalizedMessage() != null)
                errorMsg = e.getLocalizedMessage();
            DLog.e("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadHtmlBannerTag ###");
            ControllerEngine.getInstance().callControllerCallback(cb_id, errorMsg, null);
            return;
        }

        // Added only when the constructor succeeded; on failure the catch has already returned.
        this.addView(mBannerHtmlTag);
    }

    /**
     * Same flow as loadHtmlBannerTag, but for a video tag. Only a moat string of exactly "1" sets
     * bMoat and starts MoatManagerBanner analytics before the tag is built; null, "0" or anything
     * else leaves it off.
     */
    private void loadVideoBannerTag(final String guid,final String html_content,final String moat_str,final String cb_id)
    {
        removeTag();

        boolean bMoat = false;
        if(moat_str != null && moat_str.equals("1"))
        {
            bMoat = true;
            MoatManagerBanner.StartMoatAnalytics(mContext);
        }

        try {
            mBannerVideoTag = new BannerVideoTag(
                    mContext, mAdapterName, html_content, mWidth, mHeight,
                    mAdResponse, mGuid, mInvh,bMoat,
                    new BaseTag.OnTagReadyCallback() {
                        @Override
                        public void onTagReady(BaseTag tag) {
                            DLog.v("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadVideoBannerTag ###");

                            // Load banner ready!
                            ControllerEngine.getInstance().callControllerCallback(cb_id, null, "ok");
                        }
                    });
        } catch (Exception e) {
            String errorMsg = "Unknown Error";
            if(e != null && e.getLocalizedMessage() != null)
                errorMsg = e.getLocalizedMessage();
            DLog.e("BravotraSDK", "dbg: ### <== Banner calls callCallback for loadVideoBannerTag ###");
            ControllerEngine.getInstance().callControllerCallback(cb_id, errorMsg, null);
            return;
        }

        this.addView(mBannerVideoTag);
    }

    /**
     * The floor price is only stored and returned here.
     */
    public void setBannerFloorPrice(float value) {
        mFloorPrice = value;
    }

    public float getBannerFloorPrice() {
        return mFloorPrice;
    }

    /**
     * The adapter name goes into the MFXStorage basic params in ReallyLoad and into each new tag,
     * so it must be set before load to take effect.
     */
    public void setBannerAdapterName(String value) {
        mAdapterName = value;
    }

    public int getAppRefreshRate() {
        return mAppRefreshRate;
    }

    public void setAppRefreshRate(int value) {
        mAppRefreshRate = value;
    }

    public String getGuid()
    {
        return mGuid;
    }

    public String getInvh() {
        return mInvh;
    }
    public int getAdWidth() {
        return mWidth;
    }
    public int getAdHeight() {
        return mHeight;
    }

    /**
     * null installs emptyListener instead of clearing the field.
     */
    public void setListener(BannerInnerListener listener) {
        if (listener != null) {
            mBannerListener = listener;
        } else {
            mBannerListener = emptyListener;
        }
    }

    public BannerInnerListener getListener() {
        return mBannerListener;
    }

    /**
     * Moves this view under targetView. It first detaches from a different earlier parent, and
     * adds the view only if it isn't already a child, so calling again with the same parent adds
     * nothing. It fails through the listener when the SDK isn't initialized.
     */
    public void addBannerViewTo(ViewGroup targetView) {
        // Is banner been used without SDK initialization?
        if (!BravotraSDK.isInitialized()) {
            if (mBannerListener != null) {
                mBannerListener.onBannerLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }

        if ((mMyTargetView != null) && (mMyTargetView != targetView)) {
            int i = mMyTargetView.indexOfChild(this);
            if (i != -1) {
                mMyTargetView.removeViewAt(i);
            }
        }

        mMyTargetView = targetView;
        int i = targetView.indexOfChild(this);
        if (i == -1) {
            targetView.addView(this);
        }
    }

}
