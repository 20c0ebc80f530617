package com.bravotra.android.core;

import android.util.Log;

/**
 * The SDK's log calls, over android.util.Log: d debug, e error, v verbose, r the load-progress
 * messages, logged as info.
 */
public class DLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Load progress goes out at info level, one above debug.
     */
    public static void r(String tag, String msg) {
        Log.i(tag, msg);
    }
}
