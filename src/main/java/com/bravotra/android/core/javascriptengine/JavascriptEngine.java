package com.bravotra.android.core.javascriptengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Runs a script page in a WebView that is never shown. Subclasses add their Java bridges in their
 * constructor; the page loads after that, and the engine is ready, and onReady is called, once the
 * page has finished loading. Must be created on the main thread.
 */
public class JavascriptEngine {

    public interface OnReadyCallback {
        void onReady(JavascriptEngine engine);
    }

    public static class JavascriptEngineInitException extends Exception {
        public JavascriptEngineInitException(String message) {
            super(message);
        }
    }

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final WebView mWebView;
    private boolean mReady = false;

    @SuppressLint("SetJavaScriptEnabled")
    public JavascriptEngine(Context ctx, final String html, final OnReadyCallback cb) throws JavascriptEngineInitException {
        try {
            mWebView = new WebView(ctx);
        } catch (RuntimeException e) {
            // Thrown when the device has no usable WebView, e.g. while it is being updated.
            throw new JavascriptEngineInitException("Controller engine unavailable: " + e.getMessage());
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once for one page; the flag keeps onReady to a
                // single call.
                if (!mReady) {
                    mReady = true;
                    if (cb != null) {
                        cb.onReady(JavascriptEngine.this);
                    }
                }
            }
        });

        // Posted, so that the subclass constructor has added its bridges before the page loads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * An object added after the page has loaded is seen by the script only after the next load.
     */
    public void addJSInterface(Object bridge, String name) {
        mWebView.addJavascriptInterface(bridge, name);
    }

    public boolean isEngineReady() {
        return mReady;
    }

    public void evaluate(String script) {
        evaluate(script, null);
    }

    /**
     * The result reaches cb on the main thread, as JSON text.
     */
    public void evaluate(final String script, final ValueCallback<String> cb) {
        // A WebView must be used on the thread that created it, the main thread here, so calls
        // from other threads are posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mWebView.evaluateJavascript(script, cb);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript(script, cb);
                }
            });
        }
    }

    /**
     * Answers a call the script made with a callback id: the script's callCallback(id, a, b).
     */
    public void callCallbackWithTwoStrings(String cbId, String a, String b) {
        // Each argument is JSON-quoted, so quotes, backslashes or newlines in it can't break the
        // statement. For example a"b becomes "a\"b", null becomes the bare literal null, and the
        // id reaches the script as a string.
        evaluate(String.format("callCallback(%s, %s, %s);", quote(cbId), quote(a), quote(b)));
    }

    private static String quote(String s) {
        return s == null ? "null" : JSONObject.quote(s);
    }
}
