package com.bravotra.android.core.logging;

import android.content.Context;
import android.webkit.WebSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reporting: exceptions the SDK catches, and uncaught ones once registered, are recorded in
 * the analytics session (when the server turned crash reports on) and sent later by
 * ReportsQueueManager.
 */
public class BravoTraReport {

    private static boolean sRegistered = false;

    /**
     * Installs, once, a handler for uncaught exceptions that records the crash and then hands it
     * on to the handler that was there before.
     */
    public static synchronized void register(final Context ctx) {
        // Only once per process: a second call would wrap this handler in another, and record each
        // crash twice.
        if (sRegistered) {
            return;
        }
        sRegistered = true;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                // The crash is recorded first, because the handler it is passed to may end the
                // process.
                postException(ctx, t, null);
                // With no earlier handler the crash is only recorded.
                if (previous != null) {
                    previous.uncaughtException(thread, t);
                }
            }
        });
    }

    /**
     * Records one exception; message, when given, replaces the exception's own.
     */
    public static void postException(Context ctx, Throwable t, String message) {
        try {
            JSONObject crash = new JSONObject();
            crash.put("cause", t.getClass().getName());
            // String.valueOf turns a null message into the text "null"; a null put would drop the
            // key instead.
            crash.put("error_message", message != null ? message : String.valueOf(t.getMessage()));
            JSONArray stack = new JSONArray();
            for (StackTraceElement element : t.getStackTrace()) {
                stack.put(element.toString());
            }
            crash.put("stack", stack);
            ReportsQueueManager.getInstance().addCrashLog(crash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getUserAgent(Context ctx) {
        try {
            // If http.agent is unset as well, the fallback returns null.
            return WebSettings.getDefaultUserAgent(ctx);
        } catch (RuntimeException e) {
            // No WebView on this device: the system's HTTP agent instead.
            return System.getProperty("http.agent");
        }
    }
}
