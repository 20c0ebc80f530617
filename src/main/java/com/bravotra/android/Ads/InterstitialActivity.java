/*
 * Shows one interstitial ad full screen, HTML or video, from values passed in the launch intent.
 * onCreate reads the intent extras, takes the markup from the interstitial that ControllerEngine
 * holds under the guid, builds the matching tag, sets it as content and loads it. It then
 * registers the activity in ControllerEngine's map so the controller can reach closeTagAd and
 * callTagFunc. Pause, resume, back and destroy are forwarded to the tag, and onDestroy removes the
 * registration. A setup error goes to the internal listener held by InterstitialCommunication and
 * finishes the activity.
 */
package com.bravotra.android.Ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.tags.BaseTag;
import com.bravotra.android.core.tags.InterstitialHtmlTag;
import com.bravotra.android.core.tags.InterstitialVideoTag;

import java.util.HashMap;

public class InterstitialActivity extends Activity {

    /**
     * onCreate sets at most one of these two tags; the other stays null.
     */
    InterstitialHtmlTag interstitialHtmlTag;
    InterstitialVideoTag interstitialVideoTag;

    String mType = null;
    String mInvh = null;
    String mGuid = null;
    String mCbId = null;
    int mWidth = 0;
    int mHeight = 0;
    int mOrientation = 0;
    boolean mMoat = false;
    String mAdapterName = "core";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must run before any setContentView call, which is why it comes before the tags are
        // built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);



        BravoTraReport.register(this);

        try {
            Intent intent = getIntent();

            // Without "adResp" there is no ad to show: nothing is loaded or registered, and the
            // activity finishes.
            if (intent == null || !intent.hasExtra("adResp")) {
                finish();
                return;
            }

            mOrientation = intent.getIntExtra("orientation",Configuration.ORIENTATION_PORTRAIT);

            mType = intent.getStringExtra("adType");

            // Video ads always request landscape, whatever the "orientation" extra holds.
            if(mType.equals("video")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            mInvh = intent.getStringExtra("invh");
            mGuid = intent.getStringExtra("guid");
            mCbId = intent.getStringExtra("adCbId");
            // The size defaults to 320x480 when the extras are absent.
            mWidth = intent.getIntExtra("adWidth", 320);
            mHeight = intent.getIntExtra("adHeight", 480);
            int moat_on_int = intent.getIntExtra("moat", 0);
            // Only a "moat" extra of exactly 1 turns the flag on.
            mMoat = (moat_on_int == 1 ? true : false);
            String adResponse = intent.getStringExtra("adResp");

            mAdapterName = intent.getStringExtra("adapterName");
            // A missing or empty adapter name falls back to "core".
            if (mAdapterName == null || mAdapterName.length() == 0) {
                mAdapterName = "core";
            }

            // The markup comes from the interstitial that ControllerEngine stores under the guid,
            // not from the intent. If that lookup returns null, the resulting exception is caught
            // below and the activity finishes.
            String html = ControllerEngine.getInterstitialByGUID(mGuid).getHtml();
            hideBar();

            // A type other than "html" or "video" builds no tag, but the activity is still
            // registered.
            if(mType.equals("html")) {
                loadInterstitial(html,adResponse,null);
            }
            else if(mType.equals("video")) {
                if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    loadVideo(html,adResponse,null);
                }
                else {
                    loadVideo(html,adResponse,null);
                }
            }

            // Registration happens only after the tag is built, so a failure while loading skips
            // it.
            ControllerEngine.addInterstitialActivityToMap(this);

        } catch (Exception e) {
            // Any exception above is sent to the internal listener, with "BravotraSDK" prefixed
            // directly to the message, and then the activity finishes.
            InterstitialInner.InternalListener listener = InterstitialCommunication.getInstance().getInternalListener();
            if (listener != null) {
                listener.onError("BravotraSDK" + e.getLocalizedMessage());
            }
            finish();
        }
    }

    /**
     * Builds the HTML tag, sets it as content before calling load(), and replies "ok" for mCbId
     * once the tag reports it is ready. onCreate always passes a null payload.
     */
    private void loadInterstitial(final String html, final String response, final HashMap<String, String> payload) throws Exception {
        interstitialHtmlTag = new InterstitialHtmlTag(this, mAdapterName, html, mGuid, mInvh, response, mWidth, mHeight, true, mMoat, payload, new BaseTag.OnTagReadyCallback() {
            @Override
            public void onTagReady(BaseTag tag) {
                DLog.v("BravotraSDK", "dbg: ### <== InterstitialActivity calls callCallback(" + mCbId + ") for setHTML(html) ###");
                ControllerEngine.getInstance().callControllerCallback(mCbId, null, "ok");
            }
        });
        setContentView(interstitialHtmlTag);
        interstitialHtmlTag.load();
    }

    /**
     * Same sequence as loadInterstitial, for the video tag.
     */
    private void loadVideo(final String html, final String response, final HashMap<String, String> payload) throws Exception {

        interstitialVideoTag = new InterstitialVideoTag(this, mAdapterName, html, mWidth, mHeight, response, mGuid, mInvh, mMoat, payload, new BaseTag.OnTagReadyCallback() {
            @Override
            public void onTagReady(BaseTag tag) {
                DLog.v("BravotraSDK", "dbg: ### <== InterstitialActivity calls callCallback(" + mCbId + ") for setHTML(video) ###");

                ControllerEngine.getInstance().callControllerCallback(mCbId, null, "ok");
            }
        });
        setContentView(interstitialVideoTag);
        interstitialVideoTag.load();
    }

    /**
     * Closes the HTML tag if there is one, otherwise the video tag; the activity itself is not
     * finished here.
     */
    public void closeTagAd() {
        if(interstitialHtmlTag != null)
            interstitialHtmlTag.closeTagAd();
        else if(interstitialVideoTag != null)
            interstitialVideoTag.closeTagAd();
    }

    public void callTagFunc(String tag_name, String params, String cb_id)
    {
        if(interstitialHtmlTag != null)
            interstitialHtmlTag.callTagFunc(tag_name,params,cb_id);
        else if(interstitialVideoTag != null)
            interstitialVideoTag.callTagFunc(tag_name,params,cb_id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Doesn't call super, so Back never closes the activity by itself; it only notifies each
     * existing tag's JavaScript.
     */
    @Override
    public void onBackPressed()
    {
        if(interstitialHtmlTag != null)
            interstitialHtmlTag.notifyBackPressToJS();

        if(interstitialVideoTag != null)
            interstitialVideoTag.notifyBackPressToJS();
    }

    /**
     * Tags are paused before super.onPause.
     */
    @Override
    public void onPause() {
        if(interstitialVideoTag != null) {
            interstitialVideoTag.onPauseVideo();
        }
        if(interstitialHtmlTag != null) {
            interstitialHtmlTag.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // hideBar is applied again on each resume, so the bars are hidden once more after the user
        // returns.
        super.onResume();
        hideBar();

        if(interstitialVideoTag != null) {
            interstitialVideoTag.onResumeVideo();
        }
        if(interstitialHtmlTag != null) {
            interstitialHtmlTag.onResume();
        }
    }

    /**
     * Each tag is paused and then destroyed. The activity leaves the ControllerEngine map only
     * when a guid was read, that is, when setup got past the intent checks.
     */
    @Override
    public void onDestroy(){
        if(interstitialVideoTag != null) {
            interstitialVideoTag.onPauseVideo();
            interstitialVideoTag.destroy();
        }
        if(interstitialHtmlTag != null) {
            interstitialHtmlTag.onPause();
            interstitialHtmlTag.destroy();
        }

        if(mGuid != null)
            ControllerEngine.removeInterstitialActivityFromMap(this);

        super.onDestroy();
    }

    /**
     * Sets immersive sticky full-screen flags on the decor view so the navigation and status bars
     * stay hidden. On KITKAT and later, it also lets the window draw past the screen decorations.
     */
    void hideBar() {
        final int flags =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Let the window extend past the screen decorations
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    public String getGuid()
    {
        return mGuid;
    }
}
