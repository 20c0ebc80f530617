/*
 * Defines the WebView base shared by ad tags. It sets up analytics, sizing, WebView settings and
 * script bridges, then loads the tag's HTML. Subclasses supply the ad payload through getAd and
 * the type name through getAdType. The page reads the payload through adJSONString. onPageFinished
 * fires the ready callback once. Navigation is blocked until the user has touched the view; after
 * that, links open in the in-app browser and the controller gets a "<type>Listener.Clicked" call.
 * Dialogs raised by page script are cancelled.
 */
package com.bravotra.android.core.tags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.android.core.DLog;
import com.bravotra.android.core.InAppBrowser;
import com.bravotra.android.core.javascriptengine.ControllerEngine;
import com.bravotra.android.core.javascriptengine.FuncsForJS.BridgeToControllerAPI;
import com.bravotra.android.core.javascriptengine.FuncsForJS.StorageAPI;
import com.bravotra.android.core.javascriptengine.FuncsForJS.SystemAPI;
import com.bravotra.android.core.logging.BravoTraReport;
import com.bravotra.android.core.logging.ReportsQueueManager;
import com.bravotra.android.core.utils.LayoutUtils;

import org.json.JSONObject;

public abstract class BaseTag extends WebView {
    /**
     * Exposed to page script under the "Android" name. It serialises whatever the subclass's getAd
     * builds at call time.
     */
    @JavascriptInterface public String adJSONString() {return getAd().toString(); }
    @JavascriptInterface public void log(String msg) { DLog.d("BravotraSDK",msg); }
    Context context;
    String mGuid;
    String mHtml;
    String mInvh;
    int adWidth = 0;
    int adHeight = 0;
    Handler mainHandler;
    /**
     * Guards the ready callback so it fires for the first finished page load only.
     */
    boolean ready;
    OnTagReadyCallback readyCB;
    /**
     * Set by any touch and never reset, so after the first touch every later navigation counts as
     * a click.
     */
    boolean userInteraction = false;
    boolean moat;
    public interface OnTagReadyCallback {
        void onTagReady(BaseTag tag);
    }

    public BaseTag(Context c,
                   int width, int height,
                   String html,
                   String guid,
                   String inv,
                   boolean moatSupported,
                   OnTagReadyCallback cb) throws Exception {
        super(c);

        // Analytics are started before any view setup so reports from this tag belong to the
        // session for this invocation hash.
        ReportsQueueManager.getInstance().initAnalyticsSession(c, inv, null);
        BravoTraReport.register(c);

        ready = false;
        mGuid = guid;
        mHtml = html;
        mInvh = inv;
        context = c;
        adWidth = width;
        adHeight = height;
        mainHandler = new Handler(context.getMainLooper());
        moat = moatSupported;
        // All fields must be assigned before init, because init reads the sizes, guid and html and
        // starts loading.
        readyCB = cb;
        init();
    }

    protected void init() {
        // The ad width and height are in dp and converted to pixels. For example, 50 dp becomes
        // 150 px at density 3.
        setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutUtils.convertDpToPixel(adWidth, context),
                LayoutUtils.convertDpToPixel(adHeight, context)
        ));
        setWebViewSettings(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setWebViewSettings(final BaseTag self) {
        self.setBackgroundColor(Color.TRANSPARENT);
        // Remote content debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            setWebContentsDebuggingEnabled(true);
        }
        self.getSettings().setJavaScriptEnabled(true);
        self.getSettings().setAppCacheEnabled(true);
        self.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP resources inside HTTPS pages on Lollipop and later.
            self.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets video autoplay without a tap, which muted video banners rely on.
            self.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        addJavascriptInterface(this, "Android");
        // Calls the subclass's getAdType during construction, before subclass fields are set, so
        // overrides must not depend on them.
        addJavascriptInterface(new BridgeToControllerAPI(context, mGuid, getAdType() ), "MFXController");
        addJavascriptInterface(new SystemAPI(context), "MFXSystem");
        addJavascriptInterface(new StorageAPI(context), "MFXStorage");

        self.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!ready) {
                    ready = true;
                    if (readyCB != null) {
                        readyCB.onTagReady(self);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Before any touch, navigation is treated as a redirect and cancelled.
                if (!BaseTag.this.userInteraction) {
                    // on redirect do nothing, stay in current page
                    return true;
                }
                InAppBrowser.OpenBrowserWithURL(self.context,url,mInvh);
                // Builds the controller function name from the ad type, e.g.
                // "BannerListener.Clicked".
                ControllerEngine.callControllerFunc(context, mGuid, getAdType()+"Listener.Clicked");
                // Both branches return true, so the WebView never navigates away from the ad
                // itself.
                return true;
            }

        });
        self.setWebChromeClient(new WebChromeClient() {
            // Cancels script alerts, confirms and prompts so the ad cannot open dialogs; confirm
            // and prompt resolve as cancelled.
            @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) { result.cancel(); return true; }
            @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { result.cancel(); return true; }
            @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { result.cancel(); return true; }
        });
        self.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                self.userInteraction = true;
                // Returns false so the touch still reaches the WebView for normal clicking and
                // scrolling.
                return false;
            }
        });
        doLoadHtml(mHtml);
    }


    /**
     * With null HTML a minimal empty page is loaded, so onPageFinished still fires. A null base
     * URL gives the page no origin of its own.
     */
    public void doLoadHtml(String in_html) {
        mHtml = in_html;
        String loadHtml = "<html><body></body></html";
        if(mHtml!=null) {
            loadHtml = mHtml;
        }
        loadDataWithBaseURL(null, loadHtml, "text/html", "UTF-8", null);
    }


    protected abstract JSONObject getAd();
    protected abstract String getAdType();
}
