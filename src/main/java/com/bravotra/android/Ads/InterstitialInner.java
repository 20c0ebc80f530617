package com.bravotra.android.Ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.bravotra.android.BravotraSDK;
import com.bravotra.android.core.DLog;
import com.bravotra.android.core.MFXStorage;
import com.bravotra.android.core.MFXUtils;
import com.bravotra.android.core.BravotraSettings;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.BravoTraRunnable;
import com.bravotra.android.core.utils.SizeUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One full-screen ad. Loading asks the controller for an ad and keeps its response; showing hands
 * the response back to the controller, whose setHTML starts InterstitialActivity with the tag.
 * Each instance adds itself to ControllerEngine's map so controller callbacks can reach it.
 */
public class InterstitialInner {

    /**
     * The first four calls before the load passes its checks get a null interstitial. Later calls
     * get this instance.
     */
    public interface InterstitialInnerListener {
        void onInterstitialLoaded(InterstitialInner interstitial);
        void onInterstitialLoadFailed(InterstitialInner interstitial, String code);
        void onInterstitialClosed(InterstitialInner interstitial);
        void onInterstitialClicked(InterstitialInner interstitial, String url);
        void onInterstitialShown(InterstitialInner interstitial);
        void onInterstitialFinished(InterstitialInner interstitial);
    }

    /**
     * How InterstitialActivity reports an ad it could not show.
     */
    public interface InternalListener {
        void onError(String error);
    }

    private final Context mContext;
    private final Handler mainHandler;
    private final String mGuid;
    private final String mInvh;
    private final int mWidth;
    private final int mHeight;
    private InterstitialInnerListener mListener;
    private float mFloorPrice = -1.0F;
    /**
     * Sent both with the basic params and in the activity's intent.
     */
    private String mAdapterName = "core";
    private String mAdResponse = null;
    private String mHtml = null;

    private final InternalListener mInternalListener = new InternalListener() {
        @Override
        public void onError(String error) {
            // An error from the activity counts as a load failure of this instance. mListener is
            // read at that moment, so setListener takes effect.
            if (mListener != null) {
                mListener.onInterstitialLoadFailed(InterstitialInner.this, error);
            }
        }
    };

    public InterstitialInner(Context context, String invh, InterstitialInnerListener listener) {
        mContext = context;
        mInvh = invh;
        mListener = listener;
        // Posts run on the main thread whatever thread load or setTagHTML is called on.
        mainHandler = new Handler(context.getMainLooper());
        // New for each instance. It goes in the intent and is used to find the shown activity
        // again.
        mGuid = UUID.randomUUID().toString();

        // The standard interstitial size nearest to the screen's, in dp.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Point size = SizeUtils.getNearestFitSupported(new Point(
                Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density)), true);
        // For 1080x1920 px at density 3.0 the input is 360x640 dp. The size is fixed here and does
        // not follow later rotations.
        mWidth = size.x;
        mHeight = size.y;

        ControllerEngine.addInterstitialToMap(this); // so controller callbacks can reach this interstitial

        ReportsQueueManager.getInstance().initAnalyticsSession(context, invh, "interstitial");
        BravoTraReport.register(context);
        ReportsQueueManager.getInstance().addEventLog("Interstitial constructor", "interstitial", ReportsQueueManager.getLineNumber());
    }

    /**
     * The same checks and wait as BannerInner.load; failures before the load pass a null
     * interstitial.
     */
    public void load() {
        // The order is connection, then init, then the SDK load. None of these failures reaches
        // the controller.
        if (!MFXUtils.isConnected(mContext)) {
            if (mListener != null) {
                mListener.onInterstitialLoadFailed(null, "No internet connection");
            }
            return;
        }

        if (!BravotraSDK.isInitialized()) {
            if (mListener != null) {
                mListener.onInterstitialLoadFailed(null, "Bravotra SDK not initialized");
            }
            return;
        }

        BravotraSDK.sharedInstance(mContext).performSdkLoadWithCompletion(mContext, "InterstitialLoad", new BravotraSDK.OnLoadSdkCallback() {
            @Override
            public void onLoadResult(String error) {
                if (error != null) {
                    DLog.d("BravotraSDK", "dbg: ### interstitial load when ready error: " + error);
                    if (mListener != null) {
                        mListener.onInterstitialLoadFailed(null, error);
                    }
                    return;
                }
                // After the SDK load succeeds, this waits 200 ms on the main thread before going
                // on.
                mainHandler.postDelayed(new BravoTraRunnable(mContext) {
                    @Override
                    public void bravoTraRun() {
                        // The id and do-not-track value are fetched first, so setBasicParams
                        // stores the current ones.
                        BravotraSettings.getInstance(mContext).getAndDvId(mContext, true, new BravotraSettings.Listener() {
                            @Override
                            public void onFinish(String and_id, boolean do_not_track) {
                                DLog.r("BravotraSDK", "dbg: ### Loading interstitial ###");
                                ReallyLoad();
                            }
                        });
                    }
                }, 200);
            }
        });
    }

    private void ReallyLoad() {
        // All params go into the shared store before the controller call, because the controller
        // reads them from there.
        MFXStorage.sharedInstance(mContext).setBasicParams(mContext, mAdapterName);
        MFXStorage.sharedInstance(mContext).setInterstitialParams(mWidth, mHeight, mInvh);
        MFXStorage.sharedInstance(mContext).setGDPRParams(mContext);
        MFXStorage.sharedInstance(mContext).setLocationParams(mContext);
        ControllerEngine.getInstance().callInterstitialLoad(mContext, this, mListener);
    }

    /**
     * Hands the loaded response to the controller, which answers with setHTML.
     */
    public void show() {
        ControllerEngine engine = ControllerEngine.getInstance();
        if (engine != null) {
            // With no engine nothing happens and no callback fires. mAdResponse is null until
            // setAdResponse is called.
            engine.callShowInterstitial(mContext, this, mAdResponse, mListener);
        }
    }

    /**
     * Keeps the tag's html for getHtml and starts InterstitialActivity with the ad; an ad the
     * activity can't show comes back through InterstitialCommunication as a load failure.
     */
    public void setTagHTML(final String guid, final String html, final String params, final String cb_id) {
        // Kept before parsing, so getHtml returns the html even when params turn out to be bad.
        mHtml = html;
        mainHandler.post(new BravoTraRunnable(mContext) {
            @Override
            public void bravoTraRun() {
                try {
                    // A missing "ad" makes get throw as well. Parse errors go back to the
                    // controller through cb_id, not to mListener.
                    JSONObject response = new JSONObject(params);
                    ReportsQueueManager.getInstance().updateFlags(params);

                    Intent intent = new Intent(mContext, InterstitialActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("adResp", response.get("ad").toString());
                    // Any type other than "video", in any case, including a missing one, is sent
                    // as html.
                    intent.putExtra("adType", "video".equalsIgnoreCase(response.optString("type")) ? "video" : "html");
                    intent.putExtra("invh", mInvh);
                    intent.putExtra("guid", guid);
                    intent.putExtra("adCbId", cb_id);
                    intent.putExtra("adWidth", mWidth);
                    intent.putExtra("adHeight", mHeight);
                    // Only "1" gives 1. A missing or other value gives 0.
                    intent.putExtra("moat", "1".equals(response.optString("moat")) ? 1 : 0);
                    intent.putExtra("adapterName", mAdapterName);
                    // The orientation at the moment the ad is shown.
                    intent.putExtra("orientation", mContext.getResources().getConfiguration().orientation);

                    // Registered before the activity starts, so an error the activity reports
                    // reaches mInternalListener.
                    InterstitialCommunication.getInstance().registerInternalListener(mInternalListener);
                    mContext.startActivity(intent);
                } catch (JSONException e) {
                    ControllerEngine.getInstance().callControllerCallback(cb_id, e.getLocalizedMessage(), null);
                }
            }
        });
    }

    /**
     * Pauses the shown ad's tag, as BannerInner does its own.
     */
    public void onPause(Context context) {
        // With no activity for this guid, as before the show or after a close, nothing is paused.
        InterstitialActivity activity = ControllerEngine.getInterstitialActivityByGUID(mGuid);
        if (activity == null) {
            return;
        }
        // The html tag takes precedence. The video tag is paused only when there is no html tag.
        if (activity.interstitialHtmlTag != null) {
            activity.interstitialHtmlTag.onPause();
        } else if (activity.interstitialVideoTag != null) {
            activity.interstitialVideoTag.onPauseVideo();
        }
    }

    public void onResume(Context context) {
        InterstitialActivity activity = ControllerEngine.getInterstitialActivityByGUID(mGuid);
        if (activity == null) {
            return;
        }
        if (activity.interstitialHtmlTag != null) {
            activity.interstitialHtmlTag.onResume();
        } else if (activity.interstitialVideoTag != null) {
            activity.interstitialVideoTag.onResumeVideo();
        }
    }

    public void setAdResponse(String response) {
        mAdResponse = response;
    }

    /**
     * Null until setTagHTML runs.
     */
    public String getHtml() {
        return mHtml;
    }

    public InterstitialInnerListener getListener() {
        return mListener;
    }

    public void setListener(InterstitialInnerListener listener) {
        mListener = listener;
    }

    public String getGuid() {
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

    public float getInterstitialFloorPrice() {
        return mFloorPrice;
    }

    public void setInterstitialFloorPrice(float value) {
        mFloorPrice = value;
    }

    public void setInterstitialAdapterName(String value) {
        mAdapterName = value;
    }
}
