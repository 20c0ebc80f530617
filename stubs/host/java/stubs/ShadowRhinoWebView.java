package stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's JavaScript engine, which Robolectric's WebView does not have: a
 * shadow of android.webkit.WebView that runs a page's inline scripts, evaluateJavascript and
 * javascript: URLs with Mozilla Rhino. Each page gets a fresh global scope holding the objects
 * added with addJavascriptInterface under their names. As in a WebView, loading and evaluating
 * happen later on the main looper, results reach their ValueCallback as JSON text, and the
 * client's onPageFinished follows each load. A page that sets location.href or calls window.open
 * navigates, which the client's shouldOverrideUrlLoading may take over. There is no DOM. Whether
 * remote debugging of WebViews was turned on is recorded.
 */
@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {

    private static final String TAG = "RhinoWebView";
    private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String PRELUDE = "var window = this;"
            + "var location = {};"
            + "Object.defineProperty(location, 'href', {"
            + "  get: function () { return String(__page.url()); },"
            + "  set: function (u) { __page.navigate(String(u)); } });"
            + "window.open = function (u) { __page.navigate(String(u)); };";

    @RealObject
    private WebView realView;

    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScriptableObject scope = null;
    private String pageUrl = "about:blank";
    private boolean destroyed = false;
    private static boolean webContentsDebugging = false;

    /**
     * What a page's scripts reach as __page.
     */
    public class Page {
        public String url() {
            return pageUrl;
        }

        public void navigate(final String url) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    WebViewClient client = getWebViewClient();
                    // Only the String overload is called; a WebView calls the WebResourceRequest
                    // one, whose default hands on to this.
                    if (client == null || !client.shouldOverrideUrlLoading(realView, url)) {
                        load(url, "");
                    }
                }
            });
        }
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object bridge, String name) {
        super.addJavascriptInterface(bridge, name);
        bridges.put(name, bridge);
    }

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        webContentsDebugging = enabled;
    }

    public static boolean isWebContentsDebuggingEnabled() {
        return webContentsDebugging;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        loadLater(baseUrl != null ? baseUrl : "about:blank", data);
    }

    /**
     * A javascript: URL runs in the current page; any other URL loads an empty page, as nothing
     * is fetched.
     */
    @Implementation
    @Override
    protected void loadUrl(final String url) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length()), null);
            return;
        }
        super.loadUrl(url);
        loadLater(url, "");
    }

    @Implementation
    @Override
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        main.post(new Runnable() {
            @Override
            public void run() {
                String result = execute(script);
                if (callback != null) {
                    callback.onReceiveValue(result);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        destroyed = true;
        scope = null;
    }

    private void loadLater(final String url, final String html) {
        main.post(new Runnable() {
            @Override
            public void run() {
                load(url, html);
            }
        });
    }

    private void load(String url, String html) {
        if (destroyed) {
            return;
        }
        pageUrl = url;
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "__page", Context.javaToJS(new Page(), scope));
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                // Every public method of a bridge is reachable here; a WebView exposes only
                // methods annotated @JavascriptInterface.
                ScriptableObject.putProperty(scope, bridge.getKey(), Context.javaToJS(bridge.getValue(), scope));
            }
            cx.evaluateString(scope, PRELUDE, "prelude", 1, null);
        } finally {
            Context.exit();
        }
        // A script's src is never fetched, so only inline code runs, unlike a WebView.
        Matcher scripts = SCRIPT.matcher(html);
        while (scripts.find()) {
            execute(scripts.group(1));
        }
        WebViewClient client = getWebViewClient();
        if (client != null && !destroyed) {
            client.onPageFinished(realView, url);
        }
    }

    /**
     * Runs script in the current page and gives its value as JSON text, "null" when it has none
     * or fails; errors are logged, as a WebView's console does.
     */
    private String execute(String script) {
        if (destroyed) {
            return "null";
        }
        if (scope == null) {
            load(pageUrl, "");
        }
        Context cx = enter();
        try {
            Object value = cx.evaluateString(scope, script, pageUrl, 1, null);
            if (value instanceof Wrapper) {
                value = ((Wrapper) value).unwrap();
            }
            if (value == null || value instanceof Undefined) {
                return "null";
            }
            Object json = NativeJSON.stringify(cx, scope, value instanceof Scriptable ? value : Context.javaToJS(value, scope), null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            Log.e(TAG, e.details() + " at " + e.sourceName() + ":" + e.lineNumber() + "\n" + e.getScriptStackTrace());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }
}
